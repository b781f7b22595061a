/*
 * An account shared to the application: a string account id, its resource id, user name and
 * password. Only the password can change after construction, through setPassword.
 */
package com.me.cp.pojo;

public class PAMAccount {

    /**
     * The test deletes an account by this id, and the server keys its password table by it.
     */
    private String accountId;
    private Long resourceId;
    private String userName;
    private String password;

    public PAMAccount(String accountId, Long resourceId, String userName, String password) {
        this.accountId = accountId;
        this.resourceId = resourceId;
        this.userName = userName;
        this.password = password;
    }

    public String getAccountId() {
        return accountId;
    }

    public Long getResourceId() {
        return resourceId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
