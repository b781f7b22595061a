/*
 * Records a sync task, fetches every resource shared to the application from the password manager,
 * looks up each one's moid through the embedding application's PAMHelper, and stores it with its
 * accounts, adding one sync-account row per account. A null moid list syncs all resources;
 * otherwise resources whose moid is not listed are skipped. The task ends as Completed, or as
 * Failed with the exception's message, and resources stored before a failure stay stored.
 */
package com.me.cp;

import com.me.cp.pojo.PAMAccount;
import com.me.cp.pojo.PAMResource;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Syncs the resources shared to the application (all, or those of the given moids) into the database, and records the task
 */
public class PAMSyncTask implements Runnable {

    private static Logger logger = Logger.getLogger(PAMSyncTask.class.getName());

    private List<Long> moids = null;
    private String user_name = null;
    private String sync_type = null;
    private String description = null;

    public PAMSyncTask(List<Long> moids, String user_name, String sync_type, String description) {
        this.moids = moids;
        this.user_name = user_name;
        this.sync_type = sync_type;
        this.description = description;
    }

    @Override
    public void run() {
        // Null until the task row exists, so a failure before that point records no status.
        Long task_id = null;
        try {
            CPDBHandler cp_db_handler = CPLookupUtil.getInstance().getDBHandler();
            task_id = cp_db_handler.addSyncTask(user_name, sync_type, description);
            PAMHelper pam_helper = CPLookupUtil.getInstance().getPAMHelper();
            // getPasswordManager answers null when no settings exist, which throws here and ends
            // the task as Failed.
            for (PAMResource pam_resource : CPLookupUtil.getInstance().getPasswordManager().getSharedResources()) {
                // The moid has to be set before the filter and before addPAMResource stores it; a
                // resource the application does not know gets a null moid and is skipped unless
                // the list contains null.
                pam_resource.setMoid(pam_helper.getMOID(pam_resource.getDnsName()));
                if (moids != null && !moids.contains(pam_resource.getMoid())) {
                    continue;
                }
                cp_db_handler.addPAMResource(pam_resource);
                for (PAMAccount pam_account : pam_resource.getPamAccounts()) {
                    cp_db_handler.addSyncAccount(task_id, pam_resource.getName(), pam_account.getUserName(), "Synced");
                }
            }
            cp_db_handler.updateSyncTask(task_id, "Completed");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while syncing resources", e);
            try {
                if (task_id != null) {
                    CPLookupUtil.getInstance().getDBHandler().updateSyncTask(task_id, "Failed: " + e.getMessage());
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while recording the failed sync", ex);
            }
        }
    }
}
