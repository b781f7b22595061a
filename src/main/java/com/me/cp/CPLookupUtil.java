package com.me.cp;

import com.me.cp.pojo.CPSettings;

/**
 * Hands out the database handler, the password manager client and the application's PAMHelper
 */
public class CPLookupUtil {

    private static CPLookupUtil instance = null;

    private CPDBHandler cp_db_handler = null;

    private PAMHelper pam_helper = null;

    public static synchronized CPLookupUtil getInstance() {
        if (instance == null) {
            instance = new CPLookupUtil();
        }
        return instance;
    }

    /**
     * The database handler on the JDBC URL of system property cp.db.url (default jdbc:h2:./cpdb)
     */
    public synchronized CPDBHandler getDBHandler() throws Exception {
        if (cp_db_handler == null) {
            cp_db_handler = new CPDBHandler(System.getProperty("cp.db.url", "jdbc:h2:./cpdb"));
        }
        return cp_db_handler;
    }

    /**
     * A client of the configured password manager, or null when it is not configured
     */
    public PasswordManager getPasswordManager() throws Exception {
        CPSettings cp_settings = getDBHandler().getCPSettings(true);
        return cp_settings == null ? null : new PasswordManager(cp_settings);
    }

    public PAMHelper getPAMHelper() {
        return pam_helper;
    }

    public void setPAMHelper(PAMHelper pam_helper) {
        this.pam_helper = pam_helper;
    }
}
