/*
 * Decides on each run whether a scheduled full sync is due and starts it through
 * CredentialProvider. Every exception is caught and logged, so a periodic executor running this
 * task is not stopped by one failed run.
 */
package com.me.cp;

import com.me.cp.pojo.CPSchedule;
import com.me.cp.pojo.PAMSyncTaskInfo;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Run every minute: syncs all resources when the schedule is enabled and no sync started within its interval
 */
public class PAMScheduleTask implements Runnable {

    private static Logger logger = Logger.getLogger(PAMScheduleTask.class.getName());

    @Override
    public void run() {
        try {
            CredentialProvider credential_provider = CredentialProvider.getInstance();
            if (!credential_provider.isPAMConfigured() || !credential_provider.isPAMEnabled()) {
                return;
            }
            CPSchedule schedule = credential_provider.getSchedule();
            List<PAMSyncTaskInfo> sync_tasks = credential_provider.getSyncTasks();
            // The interval is in minutes; for example, an interval of 60 puts the cutoff 3,600,000
            // ms before now.
            long interval_start = System.currentTimeMillis() - schedule.getInterval() * 60000L;
            // The first task in the list is taken as the newest one; with no recorded tasks at
            // all, the first sync runs at once.
            if (schedule.isEnabled() && (sync_tasks.isEmpty() || sync_tasks.get(0).getStartTime() < interval_start)) {
                credential_provider.syncAllResources("System", "Scheduled", "Scheduled sync of all resources");
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while running the sync schedule", e);
        }
    }
}
