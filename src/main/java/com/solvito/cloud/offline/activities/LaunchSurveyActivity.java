package com.solvito.cloud.offline.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.dto.GsonRespondent;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Respondent;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.utilities.AudioRecorder;
import com.solvito.cloud.offline.utilities.DateTimeHelper;
import com.solvito.cloud.offline.utilities.Logger;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * The survey screen: hosts the downloaded engine in a WebView and hands it a SurveyBridge, named
 * "Android" in JavaScript, to read the launch and save the answers. Mode 3 is a review.
 */
public class LaunchSurveyActivity extends AppCompatActivity
{
    private static final int REVIEW_MODE = 3;

    private WebView webView;
    private FileRepo fileRepo;
    private DBRepo dbRepo;
    private Project project;
    private Intent launch;
    private String userName;
    private int rid, test, mode, version;
    private boolean isKiosk;
    private AudioRecorder audioRecorder;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_survey);

        launch = getIntent();
        fileRepo = new FileRepo(this);
        dbRepo = DBRepo.getInstance(this);
        userName = launch.getStringExtra("userName");
        test = launch.getIntExtra("test", 1);
        mode = launch.getIntExtra("mode", test);
        version = launch.getIntExtra("version", 0);
        isKiosk = launch.getBooleanExtra("isKiosk", false);
        project = dbRepo.getProject(launch.getStringExtra("pid"), userName);

        if (launch.getStringExtra("rid") == null)
        {
            newAnonymousRespondent();
        }
        else
        {
            rid = Integer.parseInt(launch.getStringExtra("rid"));
            if (mode != REVIEW_MODE && isNewSample())
            {
                // The launch list shows the row from now on, so it needs its date and version.
                dbRepo.updateRespondentStringField("CreatedOn", DateTimeHelper.dateToString(new Date()), project.ProjectGUID, userName, rid, test);
                dbRepo.updateRespondentByRID("QuestionnaireVersion", version, project.ProjectGUID, userName, rid, test);
                dbRepo.updateRespondentByRID("SurveyStatus", 1, project.ProjectGUID, userName, rid, test);
            }
        }

        // Both a save and leaving with back return 106, so the caller reloads its list.
        setResult(106);

        webView = (WebView) findViewById(R.id.survey_web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        // The engine page reads the questionnaire files with file:// requests.
        settings.setAllowFileAccessFromFileURLs(true);
        webView.addJavascriptInterface(new SurveyBridge(), "Android");
        webView.loadUrl("file://" + FileRepo.PATH_ENGINE + "/index.html");
    }

    @Override
    protected void onDestroy()
    {
        stopAudio();
        super.onDestroy();
    }

    private void newAnonymousRespondent()
    {
        rid = dbRepo.getRespondentID(test, project.ProjectGUID);
        dbRepo.createAndInsertRespondent(userName, project, test, rid);
    }

    /**
     * A sample not yet started is still in the sample list (SurveyStatus 0).
     */
    private boolean isNewSample()
    {
        List<Respondent> samples = dbRepo.getSampleList(userName, project.ProjectGUID, test);
        for (Respondent sample : samples)
        {
            if (sample.RID == rid)
            {
                return true;
            }
        }
        return false;
    }

    private String dataPath()
    {
        String folder = mode == REVIEW_MODE ? FileRepo.PATH_REVIEW : test == 1 ? FileRepo.PATH_DATA_LIVE : FileRepo.PATH_DATA_TEST;
        return folder + File.separator + rid + ".json";
    }

    private String mediaPath()
    {
        String folder = mode == REVIEW_MODE ? FileRepo.PATH_MEDIA_REVIEW : test == 1 ? FileRepo.PATH_MEDIA_LIVE : FileRepo.PATH_MEDIA_TEST;
        return folder + File.separator + rid;
    }

    private void stopAudio()
    {
        if (audioRecorder != null)
        {
            try
            {
                audioRecorder.stop();
            }
            catch (Exception e)
            {
                Logger.e(this, "Recording", e.toString());
            }
            audioRecorder = null;
        }
    }

    /**
     * What the engine calls. The methods run on the WebView's bridge thread.
     */
    public class SurveyBridge
    {
        /**
         * The launch as JSON text: questionnaire (folder of the version), language, rid, mode
         * (1 live, 2 test, 3 review), test, the caller's ids, and answers (the saved GsonRespondent
         * when resuming, absent otherwise).
         */
        @JavascriptInterface
        public String getLaunch()
        {
            HashMap<String, Object> data = new HashMap<>();
            data.put("questionnaire", FileRepo.PATH_QUESTIONNAIRE + File.separator + version);
            data.put("language", getSharedPreferences("CanvasApp", Context.MODE_PRIVATE).getString("Language", "en-us"));
            data.put("rid", rid);
            data.put("mode", mode);
            data.put("test", test);
            data.put("sid", launch.getStringExtra("sid"));
            data.put("pid", launch.getStringExtra("pid"));
            data.put("cid", launch.getStringExtra("cid"));
            data.put("dlid", launch.getStringExtra("dlid"));
            data.put("smpid", launch.getStringExtra("smpid"));
            if (fileRepo.isFileExists(dataPath()))
            {
                data.put("answers", new Gson().fromJson(fileRepo.readFile(dataPath()), GsonRespondent.class));
            }
            return new Gson().toJson(data);
        }

        /**
         * answersJson is a GsonRespondent (FlowList, Answers keyed by variable name). status is the
         * SurveyStatus (1 partial, 2 complete, 3 terminated), or in a review the BackCheckStatus
         * (2 accepted, 3 rejected).
         */
        @JavascriptInterface
        public void save(String answersJson, int status)
        {
            stopAudio();
            GsonRespondent respondent = new Gson().fromJson(answersJson, GsonRespondent.class);
            fileRepo.writeToFile(dataPath(), new Gson().toJson(respondent));
            String now = DateTimeHelper.dateToString(new Date());
            if (mode == REVIEW_MODE)
            {
                dbRepo.updateReviewField("BackCheckStatus", status, project.ProjectGUID, userName, rid);
                dbRepo.updateStringField("LastReviewedOn", now, project.ProjectGUID, userName);
            }
            else
            {
                dbRepo.updateRespondentByRID("SurveyStatus", status, project.ProjectGUID, userName, rid, test);
                dbRepo.updateStringField("LastDataCollectedOn", now, project.ProjectGUID, userName);
            }

            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (isKiosk)
                    {
                        newAnonymousRespondent();
                        webView.loadUrl("file://" + FileRepo.PATH_ENGINE + "/index.html");
                    }
                    else
                    {
                        finish();
                    }
                }
            });
        }

        /**
         * Records into Media/LIVE|TEST|REVIEW/<RID>/; false when the recorder could not start.
         */
        @JavascriptInterface
        public boolean startRecording()
        {
            stopAudio();
            audioRecorder = new AudioRecorder(mediaPath());
            audioRecorder.setFileName(System.currentTimeMillis() + ".mp4");
            try
            {
                audioRecorder.start();
                return true;
            }
            catch (Exception e)
            {
                Logger.e(LaunchSurveyActivity.this, "Recording", e.toString());
                audioRecorder = null;
                return false;
            }
        }

        @JavascriptInterface
        public void stopRecording()
        {
            stopAudio();
        }
    }
}
