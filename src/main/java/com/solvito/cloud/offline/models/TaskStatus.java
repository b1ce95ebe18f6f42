/*
 * Reports a task's type, whether it completed, a status code and a message.
 */
package com.solvito.cloud.offline.models;

public class TaskStatus {
    public int TaskType;
    public boolean isCompleted;
    public int Status;
    public String Message;
}
