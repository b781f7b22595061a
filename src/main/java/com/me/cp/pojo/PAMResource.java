/*
 * Resource with the password manager's id, the application's moid, a name, a DNS name and its
 * accounts; only moid has a setter.
 */
package com.me.cp.pojo;

import java.util.List;

/**
 * A resource shared to the application; moid is the application's id of it
 */
public class PAMResource {

    private Long id;
    private Long moid;
    private String name;
    private String dnsName;
    private List<PAMAccount> pamAccounts;

    public PAMResource(Long id, Long moid, String name, String dnsName, List<PAMAccount> pamAccounts) {
        this.id = id;
        this.moid = moid;
        this.name = name;
        this.dnsName = dnsName;
        // The list passed in is stored as given, so getPamAccounts returns that same list.
        this.pamAccounts = pamAccounts;
    }

    public Long getId() {
        return id;
    }

    public Long getMoid() {
        return moid;
    }

    public void setMoid(Long moid) {
        this.moid = moid;
    }

    public String getName() {
        return name;
    }

    public String getDnsName() {
        return dnsName;
    }

    public List<PAMAccount> getPamAccounts() {
        return pamAccounts;
    }
}
