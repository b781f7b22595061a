package com.me.cp.pojo;

/**
 * The proxy for calls to the password manager
 */
public class ProxyProperties {

    private String host;
    private int port;

    public ProxyProperties(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
