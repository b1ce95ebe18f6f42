/*
 * One survey respondent for a user and project, with creation and modification details, location
 * strings, status flags and a list of user-variable maps.
 */
package com.solvito.cloud.offline.models;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class Respondent {

    public int ID;
    public String UserName;
    public String ProjectGUID;
    public String CreatedBy;
    public Date CreatedOn;
    public String SampleID;
    public String CampaignID;
    public String UniqueID;
    public String ModifiedBy;
    public Date ModifiedOn;
    public String Status;
    public String Longitude;
    public String Latitude;
    public String DistListID;
    public int IsTest;
    public int SurveyStatus;
    public int MediaSyncID;
    public int RID;
    public int IsDownloaded;
    public int QuestionnaireVersion;
    public long SyncedOn;
    public List<HashMap<String, String>> UserVariables;

    /**
     * Only this constructor creates UserVariables; the four-argument constructor leaves it null.
     */
    public Respondent() {
        UserVariables = new ArrayList<>();
    }

    /**
     * The type argument goes into IsTest, the username fills both UserName and CreatedBy, and
     * SurveyStatus starts at 0.
     */
    public Respondent(String username, String guid, int type, int rid) {
        UserName = username;
        CreatedBy = username;
        ProjectGUID = guid;
        RID = rid;
        IsTest = type;
        SurveyStatus = 0;
    }
}
