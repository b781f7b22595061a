/*
 * Read-only row of the sync history: task id, the user who started it, sync type, description,
 * status, and start and end times.
 */
package com.me.cp.pojo;

/**
 * A sync task of the history; times in milliseconds
 */
public class PAMSyncTaskInfo {

    private Long id;
    /**
     * The test expects System here when syncAllResources is given a blank user or when the queue
     * starts the task.
     */
    private String userName;
    private String syncType;
    private String description;
    /**
     * The test sees In Progress while a task runs, then Completed, "Failed: " followed by the
     * server message, or Interrupted after updateInterrupedTasks.
     */
    private String status;
    private Long startTime;
    private Long endTime;

    public PAMSyncTaskInfo(Long id, String userName, String syncType, String description, String status, Long startTime, Long endTime) {
        this.id = id;
        this.userName = userName;
        this.syncType = syncType;
        this.description = description;
        this.status = status;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public Long getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getSyncType() {
        return syncType;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public Long getStartTime() {
        return startTime;
    }

    public Long getEndTime() {
        return endTime;
    }
}
