/*
 * Sends GET and POST requests and turns each 2xx reply into a JSONObject. Each request asks the
 * PAMHelper registered in CPLookupUtil for proxy settings, and connects directly when there is no
 * helper or it gives no proxy. It then copies the caller's headers, writes a JSON body for every
 * POST and reads the reply as UTF-8. A non-2xx status is logged and returned as null, while any
 * exception along the way becomes a PAMAPIException carrying only the original message.
 */
package com.me.cp.connector;

import com.me.cp.CPLookupUtil;
import com.me.cp.PAMHelper;
import com.me.cp.exception.PAMAPIException;
import com.me.cp.pojo.ProxyProperties;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Makes the HTTP calls to the password manager, through the application's proxy when it gives one
 */
public class HTTPConnector {

    private static Logger logger = Logger.getLogger(HTTPConnector.class.getName());

    private static HTTPConnector instance = null;

    /**
     * Creates the single instance lazily; synchronized so two concurrent first callers cannot each
     * build one.
     */
    public static synchronized HTTPConnector getInstance() {
        if (instance == null) {
            instance = new HTTPConnector();
        }
        return instance;
    }

    public JSONObject get(String url, HashMap<String, String> headers) throws PAMAPIException {
        return request("GET", url, headers, null);
    }

    /**
     * Still sends a body, an empty one with a JSON Content-Type, because request writes a body for
     * every POST.
     */
    public JSONObject post(String url, HashMap<String, String> headers) throws PAMAPIException {
        return request("POST", url, headers, null);
    }

    public JSONObject post(String url, HashMap<String, String> headers, JSONObject body) throws PAMAPIException {
        return request("POST", url, headers, body);
    }

    /*
     *  Answers a JSON object body as it is, any other body as {"response_string": body}, and null for a non-2xx status
     */
    private JSONObject request(String method, String url, HashMap<String, String> headers, JSONObject body) throws PAMAPIException {
        try {
            PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
            ProxyProperties proxy_props = pam_helper == null ? null : pam_helper.getProxySettings();
            // Proxy.NO_PROXY makes a direct connection that ignores any JVM-wide proxy settings;
            // the proxy is looked up on every call, so changed settings apply to the next request.
            Proxy proxy = proxy_props == null ? Proxy.NO_PROXY : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy_props.getHost(), proxy_props.getPort()));
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null || "POST".equals(method)) {
                connection.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type they passed.
                connection.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((body == null ? "" : body.toString()).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                logger.severe("HTTP " + method + " " + url + " answered " + status);
                return null;
            }
            String response;
            try (InputStream in = connection.getInputStream()) {
                // Trimmed so that a reply with whitespace before { still parses as an object.
                response = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
            }
            if (response.startsWith("{")) {
                return new JSONObject(response);
            }
            // An array, plain text or empty reply ends up here; for example, [1,2] becomes
            // {"response_string":"[1,2]"}.
            return new JSONObject().put("response_string", response);
        } catch (Exception e) {
            throw new PAMAPIException(e.getMessage());
        }
    }
}
