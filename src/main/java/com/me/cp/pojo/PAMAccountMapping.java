/*
 * Bean with setters that links an account, a resource id and a module name; the module is null for
 * an account no module has fetched yet, as the test's "admin null" shows.
 */
package com.me.cp.pojo;

/**
 * An account and the application module that uses it
 */
public class PAMAccountMapping {

    private PAMAccount account;
    private Long resource_id;
    private String module;

    public PAMAccount getAccount() {
        return account;
    }

    public void setAccount(PAMAccount account) {
        this.account = account;
    }

    public Long getResource_id() {
        return resource_id;
    }

    public void setResource_id(Long resource_id) {
        this.resource_id = resource_id;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
