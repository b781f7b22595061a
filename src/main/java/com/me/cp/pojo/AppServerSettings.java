/*
 * Read-only holder of protocol, host name and port, all set in the constructor; the test's
 * PAMHelper returns one from getServerSettings.
 */
package com.me.cp.pojo;

/**
 * Where the password manager reaches the application
 */
public class AppServerSettings {

    private String protocol;
    private String hostName;
    private int port;

    public AppServerSettings(String protocol, String hostName, int port) {
        this.protocol = protocol;
        this.hostName = hostName;
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getHostName() {
        return hostName;
    }

    public int getPort() {
        return port;
    }
}
