package com.solvito.cloud.offline.repos;

import android.content.Context;

import com.google.gson.Gson;
import com.solvito.cloud.offline.dto.ReviewHistory;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Review;
import com.solvito.cloud.offline.models.Sample;
import com.solvito.cloud.offline.utilities.JsonHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's client for its server. Calls go to the address in the Configuration table and, after
 * login, carry the token kept in the "CanvasApp" preferences. The project calls need
 * setProjectDetails first.
 */
public class WebRepo
{
    private Context context;
    private String projectGUID;

    public WebRepo(Context context)
    {
        this.context = context;
    }

    public void setProjectDetails(String userName, String projectName, String projectGUID, String customerID, int userID)
    {
        this.projectGUID = projectGUID;
    }

    /**
     * Returns the token (a JWT), or "" when the server refuses the name or password.
     */
    public String validateUser(String userName, String password) throws IOException
    {
        String form = "username=" + URLEncoder.encode(userName, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        HttpURLConnection connection = send("/api/login", "application/x-www-form-urlencoded", form);
        if (connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            return "";
        }
        return read(connection);
    }

    /**
     * The user's projects, each with its kiosk settings.
     */
    public List<Project> getProjects() throws IOException, JSONException
    {
        JSONArray array = new JSONArray(read(open("/api/projects")));
        List<Project> projects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            JSONObject object = array.getJSONObject(i);
            Project project = JsonHelper.getProjectObjectFromJSON(object);
            project.EnableKiosk = object.getInt("EnableKiosk");
            project.KioskPassword = object.getString("KioskPassword");
            projects.add(project);
        }
        return projects;
    }

    public List<Sample> downloadSampleList() throws IOException, JSONException
    {
        JSONArray array = new JSONArray(read(open(projectPath("samples"))));
        List<Sample> samples = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            samples.add(JsonHelper.getSampleFromJSON(array.getJSONObject(i)));
        }
        return samples;
    }

    /**
     * The sample's answers as one line of JSON; a reply that is not a JSON object throws.
     */
    public String getSampleData(String sampleID, String campaignID, String distributionListID) throws IOException, JSONException
    {
        String path = projectPath("sampledata") + "?sampleId=" + URLEncoder.encode(sampleID, "UTF-8")
                + "&campaignId=" + URLEncoder.encode(campaignID, "UTF-8")
                + "&distributionListId=" + URLEncoder.encode(distributionListID, "UTF-8");
        return new JSONObject(read(open(path))).toString();
    }

    /**
     * A zip archive whose root holds the engine's index.html.
     */
    public InputStream getEngine() throws IOException
    {
        return open("/api/engine").getInputStream();
    }

    /**
     * A zip archive of the project's questionnaire at that version.
     */
    public InputStream getQuestionnaire(int version) throws IOException
    {
        return open(projectPath("questionnaire/" + version)).getInputStream();
    }

    /**
     * Uploads a respondent's data; type is the project's AllowAnonymous, or 2 for a review.
     * Returns the id the server gives the respondent.
     */
    public int syncRespondent(String data, int rid, int type) throws IOException
    {
        HttpURLConnection connection = send(projectPath("respondents") + "?rid=" + rid + "&type=" + type, "application/json", data);
        return Integer.parseInt(read(connection).trim());
    }

    public void syncMedia(String filePath, String fileName, int syncedID) throws IOException
    {
        String path = projectPath("media/" + syncedID + "/" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
        read(send(path, "application/octet-stream", new FileInputStream(filePath)));
    }

    /**
     * The respondents the server has for this user to review.
     */
    public List<Review> downloadReviewCollection(String userName) throws IOException, JSONException
    {
        JSONArray array = new JSONArray(read(open(projectPath("reviews"))));
        List<Review> reviews = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
        {
            reviews.add(JsonHelper.getReviewFromJSON(array.getJSONObject(i).toString()));
        }
        return reviews;
    }

    /**
     * The respondent's data, or "null" when the server has none.
     */
    public String getRespondent(int rid) throws IOException
    {
        return read(open(projectPath("respondents/" + rid)));
    }

    /**
     * Sends the review's state and returns the FetchedOn time the server holds for it.
     */
    public String updateReviewHistory(Review review) throws IOException, JSONException
    {
        ReviewHistory history = new ReviewHistory();
        history.RespondentID = review.RID;
        history.TabReviewStatus = review.TabReviewStatus;
        history.FetchedOn = review.FetchedOn;
        history.SynchronizedOn = review.SynchronizedOn;
        history.AssignedOn = review.AssignedOn;
        history.CancelledOn = review.CancelledOn;
        history.Username = review.UserName;
        HttpURLConnection connection = send(projectPath("reviews/" + review.RID + "/history"), "application/json", new Gson().toJson(history));
        return new JSONObject(read(connection)).getString("FetchedOn");
    }

    /**
     * Writes the respondent's media archive to PATH_TEMP/media.zip; FileNotFoundException when the
     * server has no media for it.
     */
    public void downloadMedia(int rid) throws IOException
    {
        InputStream stream = open(projectPath("media/" + rid)).getInputStream();
        new FileRepo(context).saveFile(stream, FileRepo.PATH_TEMP, "media");
    }

    private String projectPath(String call)
    {
        return "/api/projects/" + projectGUID + "/" + call;
    }

    private HttpURLConnection open(String path) throws IOException
    {
        String base = DBRepo.getInstance(context).getURL();
        if (base.endsWith("/"))
        {
            base = base.substring(0, base.length() - 1);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        String token = context.getSharedPreferences("CanvasApp", Context.MODE_PRIVATE).getString("User_Token", "");
        if (!token.isEmpty())
        {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        return connection;
    }

    private HttpURLConnection send(String path, String contentType, String body) throws IOException
    {
        return send(path, contentType, new ByteArrayInputStream(body.getBytes("UTF-8")));
    }

    private HttpURLConnection send(String path, String contentType, InputStream body) throws IOException
    {
        HttpURLConnection connection = open(path);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", contentType);
        connection.setDoOutput(true);
        OutputStream output = connection.getOutputStream();
        try
        {
            copy(body, output);
        }
        finally
        {
            body.close();
            output.close();
        }
        return connection;
    }

    /**
     * The reply as text; an error status throws (FileNotFoundException for 404).
     */
    private String read(HttpURLConnection connection) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream input = connection.getInputStream();
        try
        {
            copy(input, bytes);
        }
        finally
        {
            input.close();
        }
        return bytes.toString("UTF-8");
    }

    private static void copy(InputStream input, OutputStream output) throws IOException
    {
        byte[] buffer = new byte[4096];
        int count;
        while ((count = input.read(buffer)) != -1)
        {
            output.write(buffer, 0, count);
        }
    }
}
