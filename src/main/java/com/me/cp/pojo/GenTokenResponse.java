package com.me.cp.pojo;

/**
 * The regenerated app auth token and whether the password manager took it
 */
public class GenTokenResponse {

    private String token;
    private boolean updated;
    private String message;

    public GenTokenResponse(String token, boolean updated, String message) {
        this.token = token;
        this.updated = updated;
        this.message = message;
    }

    public String getToken() {
        return token;
    }

    public boolean isUpdated() {
        return updated;
    }

    public String getMessage() {
        return message;
    }
}
