/*
 * One queued activity for a project, built by addQueue with its type, priority and status.
 */
package com.solvito.cloud.offline.models;

import java.util.Calendar;
import java.util.Date;

public class Queue {
    public int ID;
    public String Username;
    public String ProjectGUID;
    public String ProjectName;
    public int ProjectID;
    public Date StartedOn;
    public Date CompletedOn;
    public long RequestedOn;
    public int Status;
    public int Priority;
    public int ActivityType;
    public int QuerVersion;

    /**
     * Sets RequestedOn to the current time in epoch milliseconds and maps QueueType to
     * ActivityType, QueueStatus to Status and QuestionnaireVersion to QuerVersion. ID, StartedOn
     * and CompletedOn stay at their defaults of 0 and null.
     */
    public static Queue addQueue(String Username, String ProjectGUID, String ProjectName, int ProjectID, int QuestionnaireVersion,
                                 int QueueType, int Priority, int QueueStatus) {
        Queue queue = new Queue();
        queue.Username = Username;
        queue.ProjectGUID = ProjectGUID;
        queue.ActivityType = QueueType;
        queue.Status = QueueStatus;
        queue.Priority = Priority;
        queue.RequestedOn = Calendar.getInstance().getTimeInMillis();
        queue.ProjectName = ProjectName;
        queue.QuerVersion = QuestionnaireVersion;
        queue.ProjectID = ProjectID;
        return queue;
    }
}
