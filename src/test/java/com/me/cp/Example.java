package com.me.cp;

import com.me.cp.pojo.AppServerSettings;
import com.me.cp.pojo.CPSettings;
import com.me.cp.pojo.ProxyProperties;

/**
 * The README's example: plays the application that embeds the library. Arguments: the password manager's port on
 * localhost and the auth token that it issued to the application.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        CPLookupUtil.getInstance().setPAMHelper(new PAMHelper() {
            public void trustCertificate(String url) {
                // the stand-in's certificate, trusted before the first HTTPS call
                System.setProperty("javax.net.ssl.trustStore", "stubs/pam.p12");
                System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            }

            public AppServerSettings getServerSettings() {
                return new AppServerSettings("https", "localhost", 8443);
            }

            public ProxyProperties getProxySettings() {
                return null;
            }

            public Long getMOID(String dnsName) {
                return dnsName.equals("web01.example.com") ? 101L : dnsName.equals("db01.example.com") ? 102L : null;
            }
        });
        CredentialProvider credential_provider = CredentialProvider.getInstance();
        CPSettings cp_settings = new CPSettings();
        cp_settings.setServerName("localhost");
        cp_settings.setServerPort(Integer.parseInt(args[0]));
        cp_settings.getAdditionalDetails().put("auth_token", args[1]);
        credential_provider.configurePAMSettings(cp_settings);
        credential_provider.syncResourceSynchronously(101L, "admin", "Manual", "Example sync");
        System.out.println("User names of moid 101: " + credential_provider.getUserNames(101L));
        System.out.println("Password of root on moid 101: " + credential_provider.getPassword(101L, "root", "example"));
        System.exit(0);
    }
}
