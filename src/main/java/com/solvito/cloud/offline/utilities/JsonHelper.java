/*
 * Converts between org.json trees and plain Java maps and lists, and builds the app's Project,
 * Sample and Review models from server JSON. toMap, toList and fromJson call one another, so
 * nested objects and arrays become nested maps and lists, with JSON null turned into Java null.
 * toJSON goes the other way for maps. The get...FromJSON methods copy named fields into fresh
 * models and throw JSONException when a required key is missing or has the wrong type.
 */
package com.solvito.cloud.offline.utilities;

import com.google.gson.Gson;
import com.solvito.cloud.offline.dto.ReviewHistory;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Review;
import com.solvito.cloud.offline.models.Sample;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    public static Object toJSON(Object object) throws JSONException {
        Object json = null;
        if (object instanceof Map) {
            JSONObject jsonObject = new JSONObject();
            Map map = (Map) object;
            for (Object key : map.keySet()) {
                // Keys are stringified, so a map keyed by Integer 1 yields the JSON name "1";
                // values recurse, so nested maps become nested JSONObjects.
                jsonObject.put(key.toString(), toJSON(map.get(key)));
            }
            json = jsonObject;
        } else if (object instanceof Iterable) {
            JSONArray arr = new JSONArray();
            // Elements go into the array as they are, without the recursive conversion applied to
            // map values.
            for (Object val : ((Iterable) object)) {
                arr.put(val);
            }
            json = arr;
        } else {
            json = object;
        }
        return json;
    }

    public static boolean isEmptyObject(JSONObject object) {
        // names() returns null rather than an empty array when the object has no keys.
        return object.names() == null;
    }

    public static Map<String, Object> getMap(JSONObject object, String key) throws JSONException {
        // getJSONObject throws if the key is absent or not an object, so callers get an exception
        // rather than an empty map.
        return toMap(object.getJSONObject(key));
    }

    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap();

        Iterator keys = object.keys();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static List toList(JSONArray array) throws JSONException {
        List list = new ArrayList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object json) throws JSONException {
        // JSONObject.NULL is a sentinel object compared by identity; without this check it would
        // reach callers as a non-null value.
        if (json == JSONObject.NULL) {
            return null;
        } else if (json instanceof JSONObject) {
            return toMap((JSONObject) json);
        } else if (json instanceof JSONArray) {
            return toList((JSONArray) json);
        } else {
            return json;
        }
    }

    public static Project getProjectObjectFromJSON(JSONObject objProject) throws JSONException {
        Project p = new Project();


                    p.ProjectID = objProject.getInt("ID");
                    p.ProjectGUID = objProject.getString("ProjectGuid");
                    p.ProjectDescription = objProject.getString("Description");
                    p.ProjectName = objProject.getString("Name");
                    p.CustomerID=objProject.getString("CustomerID");
                    // Read with getInt, so the server must send a number or numeric string here; a
                    // boolean value makes getInt throw.
                    p.AllowAnonymous=objProject.getInt("AllowAnonymousOfflineDataCollection");

                    // Stamped with the device clock at parse time, while every download, sync and
                    // check time below starts null.
                    p.ProjectFetchedOn = new Date();
                    p.CurrentQreVersion = objProject.getInt("ActiveQuestionnaireVersion");
                    p.QreDownloadedOn = null;

                    p.LastQreCheckedOn = null;
                    p.LastDataCollectedOn = null;
                    p.LastDataCollectionSyncedOn = null;

                    p.LastReviewedOn = null;
                    p.LastReviewSyncedOn = null;
                    p.LastReviewListDownloadedOn = null;
                    p.LastReviewListCheckedOn = null;
                    p.LastSampleListDownloadedOn = null;
                    p.LastSampleListCheckedOn = null;

                    p.LastExportedOn = null;
                    p.IsActive = objProject.getInt("IsActive");
                    // New projects start unarchived, with access allowed and the "Default"
                    // context, whatever the server sent.
                    p.IsArchived = 0;
                    p.Context = "Default";
                    p.AllowedAccess = 1;


        return p;

    }

    public static Sample getSampleFromJSON(JSONObject objSample) throws JSONException {

        Sample sample = new Sample();
        sample.Username=objSample.getString("Username");
        sample.SubscriptionID=objSample.getString("SubscriptionID");
        sample.ProjectGUID=objSample.getString("ProjectGUID");
        sample.CampaignID=objSample.getString("CampaignID");
        sample.DistributionListID=objSample.getString("DistributionListID");
        sample.SampleID=objSample.getString("SampleID");
        sample.RespondentID=objSample.getInt("RespondentID");

        return sample;
    }

    public static Review getReviewFromJSON(String jsonReview) throws JSONException {

        Gson gson = new Gson();
        // Parsed with Gson instead of org.json, matching JSON names to ReviewHistory fields, then
        // copied field by field; RespondentID becomes the Review's RID.
        ReviewHistory reviewHistory = gson.fromJson(jsonReview, ReviewHistory.class);

        Review review = new Review();
        review.UserName = reviewHistory.Username;
        review.RID = reviewHistory.RespondentID;
        review.TabReviewStatus = reviewHistory.TabReviewStatus;
        review.FetchedOn = reviewHistory.FetchedOn;
        review.AssignedOn = reviewHistory.AssignedOn;
        review.CancelledOn = reviewHistory.CancelledOn;
        review.SynchronizedOn = reviewHistory.SynchronizedOn;

        return review;
    }
}
