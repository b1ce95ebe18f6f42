/*
 * Holds one notification for a user and project, with activity type and status, a long time value
 * and a seen flag.
 */
package com.solvito.cloud.offline.models;

public class Notification {
    public int ID;
    public int ActivityType;
    public int ActivityStatus;
    public String Description;
    public String UserName;
    public String ProjectGUID;
    public long NotificationTime;
    public int IsSeen;
}
