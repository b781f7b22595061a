/*
 * Read-only record of one account in a sync task: task id, resource name, user name and a status,
 * which the test expects to be Synced after a successful sync.
 */
package com.me.cp.pojo;

/**
 * An account handled by a sync task
 */
public class PAMSyncAccount {

    private Long taskId;
    private String resourceName;
    private String userName;
    private String status;

    public PAMSyncAccount(Long taskId, String resourceName, String userName, String status) {
        this.taskId = taskId;
        this.resourceName = resourceName;
        this.userName = userName;
        this.status = status;
    }

    public Long getTaskId() {
        return taskId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getUserName() {
        return userName;
    }

    public String getStatus() {
        return status;
    }
}
