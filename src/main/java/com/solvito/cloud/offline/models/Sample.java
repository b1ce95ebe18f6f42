/*
 * Links a user's project to sample, campaign, distribution list and subscription ids and a
 * respondent id.
 */
package com.solvito.cloud.offline.models;

public class Sample {
    public String ProjectGUID;
    public String Username;
    public String SampleID;
    public String CampaignID;
    public String DistributionListID;
    public String SubscriptionID;
    public int RespondentID;
}
