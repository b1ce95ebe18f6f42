/*
 * Holds one project's record for a user: ids, name and description, many last-done timestamps, int
 * flags such as active, archived, kiosk and anonymous access, and the kiosk password.
 */
package com.solvito.cloud.offline.models;

import java.util.Date;

public class Project {
    public int ID;
    public String Username;
    public int ProjectID;
    public String ProjectGUID;
    public String ProjectName;
    public String CustomerID;
    public Date LastDataCollectedOn;
    public Date LastSampleListCheckedOn;
    public Date LastSampleListDownloadedOn;
    public Date LastExportedOn;
    public Date LastReviewedOn;
    public Date LastReviewListCheckedOn;
    public Date LastReviewListDownloadedOn;
    public Date LastReviewSyncedOn;
    public int AllowedAccess;
    public Date LastQreCheckedOn;
    public String LastDataCollectionSyncedOn;
    public String QreDownloadedOn;
    public Date ProjectFetchedOn;
    public int Color;
    public int IsActive;
    /**
     * Sent as the version extra when the settings sheet launches a kiosk survey, alongside
     * CustomerID as sid and ProjectGUID as pid.
     */
    public int CurrentQreVersion;
    public String Context;
    public String Language;
    public String ProjectDescription;
    public int AllowAnonymous;
    public int IsArchived;
    public int EnableKiosk;
    /**
     * The settings sheet compares this value with the typed input, both lowercased.
     */
    public String KioskPassword;

}
