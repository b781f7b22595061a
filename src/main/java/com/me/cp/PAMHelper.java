package com.me.cp;

import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.ProxyProperties;

/**
 * Implemented by the embedding application and registered with CPLookupUtil.getInstance().setPAMHelper
 */
public interface PAMHelper {

    /**
     * Makes the application trust the certificate of the server at the given url
     */
    void trustCertificate(String url) throws Exception;

    /**
     * Where the password manager calls the application back; null for none
     */
    AppServerSettings getServerSettings() throws Exception;

    /**
     * The proxy for calls to the password manager; null for none
     */
    ProxyProperties getProxySettings() throws Exception;

    /**
     * The application's managed-object id of the resource with this DNS name, or null
     */
    Long getMOID(String dnsName) throws Exception;
}
