package com.me.cp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Collects moids to sync; 30 seconds after the first, syncs all that were collected in one task
 */
public class PAMSyncResourceQueue {

    private static PAMSyncResourceQueue instance = null;

    private final List<Long> queued_moids = new ArrayList<>();

    public static synchronized PAMSyncResourceQueue getInstance() {
        if (instance == null) {
            instance = new PAMSyncResourceQueue();
        }
        return instance;
    }

    /**
     * Adds the moids to the queue, and schedules its sync when the queue was empty
     */
    public synchronized void addResourceToQueue(List<Long> moids) throws Exception {
        boolean first = queued_moids.isEmpty();
        queued_moids.addAll(moids);
        if (first) {
            CredentialProvider.getInstance().getScheduler().schedule(this::syncQueue, 30, TimeUnit.SECONDS);
        }
    }

    private void syncQueue() {
        List<Long> moids;
        synchronized (this) {
            moids = new ArrayList<>(queued_moids);
            queued_moids.clear();
        }
        new PAMSyncTask(moids, "System", "Queued", "Sync of the queued resources").run();
    }
}
