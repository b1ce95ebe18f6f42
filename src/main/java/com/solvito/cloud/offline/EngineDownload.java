/*
 * Fetches the survey engine and one questionnaire version in the background behind a spinner,
 * installs them through FileRepo, then records the outcome as a Notification and tells the
 * listener. setProjectDetails must run before startDownload, since the WebRepo calls and the
 * database writes use the project and user it stores. The engine is fetched only when FileRepo
 * finds none installed; the questionnaire is fetched on every run, and any failure ends as
 * onDownloadError.
 */
package com.solvito.cloud.offline;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.solvito.cloud.offline.models.Notification;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.repos.WebRepo;
import com.solvito.cloud.offline.utilities.DateTimeHelper;
import com.solvito.cloud.offline.utilities.Logger;

import java.io.File;
import java.util.Date;

/**
 * Downloads the survey engine (only when none is present) and one questionnaire version of the
 * project, then reports to the listener on the main thread.
 */
public class EngineDownload
{
    private Context context;
    private EngineDownloadListener listener;
    private WebRepo webRepo;
    private String userName;
    private Project project;

    public interface EngineDownloadListener
    {
        void onDownloadComplete();

        void onDownloadError();
    }

    public EngineDownload(Context context, EngineDownloadListener listener)
    {
        this.context = context;
        this.listener = listener;
        webRepo = new WebRepo(context);
    }

    public void setProjectDetails(String userName, Project project, int userID)
    {
        this.userName = userName;
        this.project = project;
        // Of these details WebRepo keeps only the project GUID, so getQuestionnaire asks for this
        // project's archive.
        webRepo.setProjectDetails(userName, project.ProjectName, project.ProjectGUID, project.CustomerID, userID);
    }

    public void startDownload(int version)
    {
        // Each call builds a new task, since an AsyncTask instance can run only once; the version
        // reaches doInBackground as params[0].
        new DownloadTask().execute(version);
    }

    private class DownloadTask extends AsyncTask<Integer, Object, Boolean>
    {
        ProgressDialog progressDialog;
        /**
         * Kept on the task so onPostExecute can name the version in the notification text.
         */
        int version;

        @Override
        protected void onPreExecute()
        {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Updating Survey...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Integer... params)
        {
            version = params[0];
            FileRepo fileRepo = new FileRepo(context);
            try
            {
                if (!fileRepo.isEnginePresent())
                {
                    // Must name the file that saveFile writes for the name "engine", which this
                    // code takes to be engine.zip in PATH_TEMP.
                    String enginePath = FileRepo.PATH_TEMP + File.separator + "engine.zip";
                    fileRepo.saveFile(webRepo.getEngine(), FileRepo.PATH_TEMP, "engine");
                    fileRepo.unzip(enginePath, FileRepo.PATH_ENGINE);
                    fileRepo.deleteFile(enginePath);
                }

                String questionnairePath = FileRepo.PATH_TEMP + File.separator + "questionnaire.zip";
                fileRepo.saveFile(webRepo.getQuestionnaire(version), FileRepo.PATH_TEMP, "questionnaire");
                // The zip is deleted before the result is checked, so a failed unzip leaves no
                // archive behind; an exception in saveFile or unzip skips the delete.
                boolean unzipped = fileRepo.unzip(questionnairePath, version);
                fileRepo.deleteFile(questionnairePath);
                if (!unzipped)
                {
                    return false;
                }

                // The column screens read the question trees from the Column folder.
                String versionPath = FileRepo.PATH_QUESTIONNAIRE + File.separator + version + File.separator;
                // For version 5 these read PATH_QUESTIONNAIRE/5/surveyTree.json and
                // sampleTree.json and overwrite the two Column files, so the columns follow the
                // most recently downloaded version.
                fileRepo.writeToFile(FileRepo.PATH_COLUMNS_SURVEY, fileRepo.readFile(versionPath + "surveyTree.json"));
                fileRepo.writeToFile(FileRepo.PATH_COLUMNS_SAMPLE, fileRepo.readFile(versionPath + "sampleTree.json"));

                // Stamped only after every step above has succeeded.
                DBRepo.getInstance(context).updateStringField("QreDownloadedOn", DateTimeHelper.dateToString(new Date()), project.ProjectGUID, userName);
                return true;
            }
            catch (Exception e)
            {
                // Network, file and database exceptions all end here and become a failure result.
                Logger.e(context, "EngineDownload", e.toString(), e);
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            // ActivityType 1 is a questionnaire download; ActivityStatus 1 is success, 0 failure.
            Notification notification = new Notification();
            notification.ActivityType = 1;
            notification.ActivityStatus = success ? 1 : 0;
            notification.Description = "Questionnaire version " + version + (success ? " downloaded." : " download failed.");
            notification.UserName = userName;
            notification.ProjectGUID = project.ProjectGUID;
            notification.NotificationTime = System.currentTimeMillis();
            notification.IsSeen = 0;
            // The notification is stored before the listener runs, so a listener that reloads
            // notifications sees it.
            DBRepo.getInstance(context).insertNotification(notification);

            if (progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            if (success)
            {
                listener.onDownloadComplete();
            }
            else
            {
                listener.onDownloadError();
            }
        }
    }
}
