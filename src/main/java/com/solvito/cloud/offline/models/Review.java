/*
 * One review record for a user and project, holding status codes, several timestamps stored as
 * strings, and a list of user-variable maps.
 */
package com.solvito.cloud.offline.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Review {
    public int ID;
    public String UserName;
    public String ProjectGUID;
    public String CreatedBy;
    public long CreatedOn;
    public String AssignedOn;
    public String CancelledOn;
    public String FetchedOn;
    public String SynchronizedOn;
    public int BackCheckStatus;
    public int TabReviewStatus;
    public String SurveyStatus;
    public int RID;
    public int QuestionnaireVersion;
    /**
     * Created at declaration, so every Review starts with an empty list rather than null.
     */
    public List<HashMap<String, String>> UserVariables = new ArrayList<>();
    public long SyncedOn;
    public int MediaSyncID;
}
