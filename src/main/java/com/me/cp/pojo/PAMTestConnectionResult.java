/*
 * Outcome of a connection test; the one-argument constructor leaves message null, while a failed
 * test carries the server's message.
 */
package com.me.cp.pojo;

public class PAMTestConnectionResult {

    private boolean connected;
    private String message;

    public PAMTestConnectionResult(boolean connected) {
        this.connected = connected;
    }

    public PAMTestConnectionResult(boolean connected, String message) {
        this.connected = connected;
        this.message = message;
    }

    public boolean isConnected() {
        return connected;
    }

    public String getMessage() {
        return message;
    }
}
