/*
 * Read-only triple of the application's moid, user name and password; the test reads one from a
 * CPNotification to check a rotated password.
 */
package com.me.cp.pojo;

public class Credential {

    private Long moid;
    private String userName;
    private String password;

    public Credential(Long moid, String userName, String password) {
        this.moid = moid;
        this.userName = userName;
        this.password = password;
    }

    public Long getMoid() {
        return moid;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
