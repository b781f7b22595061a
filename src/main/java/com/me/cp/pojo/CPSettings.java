/*
 * Mutable bean for the server name and port, a free-form details map, and the outcome of
 * registering the app. The test stores the auth token and a password in the map, and
 * getPAMSettings returns them masked.
 */
package com.me.cp.pojo;

import java.util.HashMap;

/**
 * The password manager connection settings
 */
public class CPSettings {

    private String serverName;
    private Integer serverPort;
    /**
     * Starts empty, and the getter returns this same map, so callers put entries into it directly.
     */
    private HashMap<String, Object> additionalDetails = new HashMap<>();
    /**
     * Null until set; the test sees false, with the server's message in appMessage, after
     * configuring with a bad token.
     */
    private Boolean appConnected;
    private String appMessage;

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public HashMap<String, Object> getAdditionalDetails() {
        return additionalDetails;
    }

    public void setAdditionalDetails(HashMap<String, Object> additionalDetails) {
        this.additionalDetails = additionalDetails;
    }

    public Boolean getAppConnected() {
        return appConnected;
    }

    public void setAppConnected(Boolean appConnected) {
        this.appConnected = appConnected;
    }

    public String getAppMessage() {
        return appMessage;
    }

    public void setAppMessage(String appMessage) {
        this.appMessage = appMessage;
    }
}
