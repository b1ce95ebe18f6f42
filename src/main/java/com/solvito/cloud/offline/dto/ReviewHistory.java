/*
 * Serializable record of one respondent's review status value, user name and timestamps kept as
 * strings.
 */
package com.solvito.cloud.offline.dto;

import java.io.Serializable;

public class ReviewHistory implements Serializable {
    public int RespondentID;
    public int TabReviewStatus;
    public String FetchedOn;
    public String SynchronizedOn;
    public String AssignedOn;
    public String CancelledOn;
    public String Username;
}
