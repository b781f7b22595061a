/*
 * Read-only carrier of a change type, a module name and a credential; in the test, a listener
 * registered under that module receives one, carrying the new password, after
 * notifyPasswordChange.
 */
package com.me.cp.pojo;

/**
 * A change of a credential, handed to the module that uses it
 */
public class CPNotification {

    /**
     * UPDATE is the only type.
     */
    public enum CPNotificationType { UPDATE }

    private CPNotificationType type;
    private String module;
    private Credential credential;

    public CPNotification(CPNotificationType type, String module, Credential credential) {
        this.type = type;
        this.module = module;
        this.credential = credential;
    }

    public CPNotificationType getType() {
        return type;
    }

    public String getModule() {
        return module;
    }

    public Credential getCredential() {
        return credential;
    }
}
