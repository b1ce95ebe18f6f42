/*
 * Shows a project's respondent list for either live (1) or test (2) mode, and drives the download,
 * sync, update and launch actions around it. Each load runs RespondentsTask, which reads rows from
 * DBRepo and then starts RespondentAnswerTask to fill the chosen answer columns from
 * per-respondent JSON files and questionnaire option texts. The shared pDialog, shown before a
 * load, is dismissed when that chained answer task finishes. The sample download runs as two
 * chained tasks that share sampleList: the first reconciles the database with the server list and
 * the second fetches data files. The sync task uploads live data and media and then reloads the
 * list.
 */
package com.solvito.cloud.offline.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvito.cloud.offline.EngineDownload;
import com.solvito.cloud.offline.FragmentLifecycle;
import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.activities.SampleListActivity;
import com.solvito.cloud.offline.adapters.ProjectLaunchAdapter;
import com.solvito.cloud.offline.dto.GsonRespondent;
import com.solvito.cloud.offline.models.Answer;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Respondent;
import com.solvito.cloud.offline.models.Sample;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.repos.WebRepo;
import com.solvito.cloud.offline.utilities.DateTimeHelper;
import com.solvito.cloud.offline.utilities.DividerItemDecoration;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives settings-dialog results through dismissWithResult and questionnaire-download results
 * through onDownloadComplete and onDownloadError; both setup and every reload happen after
 * onActivityCreated has bound the repos and the project.
 */
public class LaunchFragment extends Fragment implements FragmentLifecycle, View.OnClickListener, SettingListDialogFragment.OnDialogDismiss, EngineDownload.EngineDownloadListener {
    /**
     * Loaded in onActivityCreated from the "ProjectGuid" and "Username" arguments; most tasks read
     * its GUID, questionnaire version and AllowAnonymous flag.
     */
    private Project project;
    private String userName;
    private RecyclerView recyclerView;
    private FileRepo fileRepo;
    private DBRepo dbRepo;
    private LinearLayout syncRespondents, settingsButton, downloadSamples, updateSurvey;
    private ProjectLaunchAdapter adapter;
    /**
     * Created once in onActivityCreated; reloads clear and refill this list, so each adapter built
     * over it sees the current rows.
     */
    private List<Respondent> surveyList;
    private LinearLayout columnSelectedLayout, fixedColumnsLayout;
    private Button launchbtn;
    /**
     * 1 selects live data and 2 selects test data; dismissWithResult switches it with codes 101
     * and 102.
     */
    private int surveyType = 1;
    private Context context;
    /**
     * Shared by the load chain and DownloadSamplesTask; whoever shows it last replaces the
     * reference that the next dismissDialog call closes.
     */
    private ProgressDialog pDialog;
    private WebRepo webRepo;
    private SwipeRefreshLayout content;
    private EngineDownload engineDownload;

    /**
     * Adds one text per selected column to each respondent's UserVariables, using the option texts
     * of the questionnaire for choice variables.
     */
    private class RespondentAnswerTask extends AsyncTask {
        /**
         * The columns picked in the settings; their order is the order of both the header views
         * and each respondent's UserVariables.
         */
        List<Column> selectedColumns = new ArrayList<>();
        /**
         * True only when at least one column was selected, which is the only case in which
         * onPostExecute builds header views.
         */
        boolean isChanged = false;
        /**
         * Caches, per variable name, a map from option code to English option text, so each
         * question file is parsed once per run.
         */
        HashMap<String, Object> variableOptMap = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                FileRepo fileRepo = new FileRepo(getContext());
                selectedColumns = fileRepo.getSelectedColumns();
                // With no selected columns the respondents keep whatever UserVariables they had,
                // and only the adapter's column list is reset.
                if (selectedColumns.size() > 0) {
                    for (int i = 0; i < surveyList.size(); i++) {
                        Respondent resp = surveyList.get(i);
                        String data;
                        // Test mode (any value other than 1) reads from the test data folder; each
                        // respondent has one JSON file named by its RID.
                        if (surveyType == 1) {
                            data = fileRepo.readFile(FileRepo.PATH_DATA_LIVE + File.separator + resp.RID + ".json");
                        } else {
                            data = fileRepo.readFile(FileRepo.PATH_DATA_TEST + File.separator + resp.RID + ".json");
                        }
                        GsonRespondent gsonRespondent = new Gson().fromJson(data, GsonRespondent.class);
                        // Gson yields null for empty input, so a respondent without a data file is
                        // handled as one with no answers.
                        if (gsonRespondent == null) {
                            gsonRespondent = new GsonRespondent();
                        }

                        HashMap<String, Answer> answer = gsonRespondent.Answers;
                        // Rebuilt on every run, one entry per selected column at index j; a column
                        // without an answer gets an empty string so positions stay aligned with
                        // the header.
                        resp.UserVariables = new ArrayList<>();
                        for (int j = 0; j < selectedColumns.size(); j++) {
                            Column column = selectedColumns.get(j);
                            // Variable types "1" and "2" are shown as option texts; every other
                            // type shows the raw stored value.
                            boolean isCategory = column.VariableType.equals("1") || column.VariableType.equals("2");
                            String answerText = "";

                            if (answer.containsKey(column.VariableName)) {
                                // A name like "Q5.2" has its last dot-separated part read as the
                                // iteration, 2, so loadMap builds names with ".2" appended; a name
                                // without a dot loads with iteration -1 and no suffix.
                                if (!variableOptMap.containsKey(column.VariableName)) {
                                    String[] splits = column.VariableName.split("[.]");
                                    int iteration = -1;
                                    if (splits.length > 1) {
                                        iteration = Integer.parseInt(splits[splits.length - 1]);
                                    }
                                    loadMap(column.QuesGUID, iteration);
                                }
                                answerText = getAnswerText(answer.get(column.VariableName).Values, column.VariableName, isCategory);
                            }
                            HashMap<String, String> ans = new HashMap<>();
                            ans.put(column.VariableName, answerText);
                            resp.UserVariables.add(j, ans);
                        }
                    }
                    // Set after all respondents are filled, so the header is redrawn only once all
                    // rows hold their texts.
                    isChanged = true;
                }

                adapter.setColumns(selectedColumns);

            } catch (NullPointerException n) {
                n.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPostExecute(Object o) {
            // Always cleared, so with no selected columns the header shows nothing; the layout is
            // not set back to GONE here.
            columnSelectedLayout.removeAllViews();
            if (isChanged) {
                int size = selectedColumns.size();
                if (size > 0) {
                    // Width 0 with a weight of 1/size shares the row evenly; with 4 columns each
                    // header gets weight 0.25.
                    float weight = 1f / size;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
                    // The same LayoutParams object is given to every header view in this loop.
                    layoutParams.setMargins(30, 0, 30, 0);
                    for (Column column : selectedColumns) {
                        if (columnSelectedLayout.getVisibility() == View.GONE)
                            columnSelectedLayout.setVisibility(View.VISIBLE);

                        TextView textView = new TextView(getContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            textView.setTextAppearance(R.style.gridHeaderStyle);
                        } else {
                            textView.setTextAppearance(getContext(), R.style.gridHeaderStyle);
                        }
                        // Falls back to the variable name when the column has no display text.
                        textView.setText(column.VariableText.equals("") ? column.VariableName : column.VariableText);
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setMaxLines(2);
                        textView.setLayoutParams(layoutParams);
                        textView.setMaxWidth(200);
                        columnSelectedLayout.addView(textView);
                    }
                }
            }
            synchronized (adapter) {
                adapter.notifyDataSetChanged();
            }
            // Ends the loading dialog started before RespondentsTask, since this task is the last
            // step of every list load.
            dismissDialog(pDialog);
            super.onPostExecute(o);
        }

        /**
         * Returns "Update Survey" when no option map exists for the variable, which happens when
         * its question file was not found under the current questionnaire version.
         */
        private String getAnswerText(HashSet<String> strings, String variableName, boolean isCategory) {
            String text = "Update Survey";
            if (variableOptMap.containsKey(variableName)) {
                text = "";
                HashMap<String, String> options = (HashMap<String, String>) variableOptMap.get(variableName);
                // Choice answers join each selected code's option text with two leading spaces;
                // codes {"1","3"} mapped to "Yes" and "No" give "  Yes  No" in the set's iteration
                // order.
                if (isCategory) {
                    for (String str : strings) {
                        String optText = options.get(str);
                        text += "  " + optText;
                    }

                } else {
                    // Non-choice answers keep only the last value the set yields; a single stored
                    // value is returned as is.
                    for (String str : strings) {
                        text = str;
                    }
                }
            }

            return text;
        }

        /**
         * Reads questions/<CurrentQreVersion>/Questions/<GUID>.json and adds an option map for
         * every variable in that question, not just the requested one.
         */
        private void loadMap(String quesGUID, int iteration) {
            String path = FileRepo.PATH_QUESTIONNAIRE + File.separator + project.CurrentQreVersion + File.separator + "Questions" + File.separator + quesGUID + ".json";
            // When the file is missing no entry is added, so the caller calls this again for every
            // later respondent that has the same variable.
            if (fileRepo.isFileExists(path)) {
                String data = fileRepo.readFile(path);
                try {
                    JSONObject question = new JSONObject(data);
                    JSONObject variables = question.getJSONObject("Variables");
                    Iterator<String> keys = variables.keys();
                    while (keys.hasNext()) {
                        String varId = keys.next();
                        JSONObject variable = variables.getJSONObject(varId);
                        String variableName = variable.getString("Name");
                        // Looped questions store answers under the base name plus ".iteration", so
                        // the keys built here must match that form.
                        if (iteration > -1)
                            variableName += "." + iteration;

                        // A variable already mapped, from this or an earlier question file, is not
                        // parsed again.
                        if (!variableOptMap.containsKey(variableName)) {
                            JSONObject options = variable.getJSONObject("Options");
                            Iterator<String> optCodes = options.keys();
                            HashMap<String, String> optTextMap = new HashMap<>();
                            while (optCodes.hasNext()) {
                                String optCode = optCodes.next();
                                // Only the "en-us" text of each option is read.
                                String optText = options.getJSONObject(optCode).getJSONObject("Text").getString("en-us");
                                optTextMap.put(optCode, optText);
                            }
                            variableOptMap.put(variableName, optTextMap);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reloads the list for the current mode and user, sets the launch button state and header
     * colours, then hands off to RespondentAnswerTask.
     */
    private class RespondentsTask extends AsyncTask {
        int sampleSize = 0;
        List<Respondent> surveys;

        @Override
        protected Object doInBackground(Object[] params) {
            // The rows go into surveyList in onPostExecute, on the UI thread, where the shown
            // adapter reads it.
            surveys = dbRepo.getSurveys(surveyType, project.ProjectGUID, userName);
            // Counts the samples for this user, project and mode; the launch button uses this
            // count.
            sampleSize = dbRepo.getSampleList(userName, project.ProjectGUID, surveyType).size();
            // A fresh adapter wraps the same surveyList with an empty column list;
            // RespondentAnswerTask sets its columns later.
            adapter = new ProjectLaunchAdapter(surveyList, onItemClickCallback, context, new ArrayList<Column>());
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            surveyList.clear();
            // Filled before RespondentAnswerTask starts, because that task iterates surveyList.
            surveyList.addAll(0, surveys);
            new RespondentAnswerTask().execute();
            // Test mode paints both header rows red; every other mode paints them white.
            if (surveyType == 2) {
                columnSelectedLayout.setBackgroundColor(Color.RED);
                fixedColumnsLayout.setBackgroundColor(Color.RED);
            } else {
                columnSelectedLayout.setBackgroundColor(Color.WHITE);
                fixedColumnsLayout.setBackgroundColor(Color.WHITE);

            }

            // Launching needs either a downloaded sample or a project that allows anonymous
            // respondents; otherwise the button is dimmed and not clickable.
            if (sampleSize == 0 && project.AllowAnonymous == 0) {
                launchbtn.setClickable(false);
                launchbtn.setAlpha(0.4f);
            } else {
                launchbtn.setClickable(true);
                launchbtn.setAlpha(1.0f);
            }
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Brings the database in line with the server's sample list, then always starts
     * DownloadSamplesTask, even if the list download failed.
     */
    private class DownloadSampleListTask extends AsyncTask {
        ProgressDialog progressDialog;
        boolean isListFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = getProgressDialog("Looking for Samples...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Stored in the outer sampleList, which DownloadSamplesTask reads next; on failure
                // the previous list stays in place.
                sampleList = webRepo.downloadSampleList();
                publishProgress(sampleList.size() + " Samples found.");
                // Local RIDs for this user and project; entries still here after the loop are not
                // in the server list.
                List<Integer> rids = dbRepo.getRIDs(userName, project.ProjectGUID, -1, -1);

                for (Sample sample : sampleList) {
                    // RespondentID is boxed for indexOf, but remove is called with the int index,
                    // which removes by position rather than by value.
                    int index = rids.indexOf(sample.RespondentID);
                    if (index > -1) {
                        rids.remove(index);
                        continue;
                    }

                    // Each new sample gets two rows, one for mode 1 and one for mode 2, both
                    // marked not downloaded; with local {10,11,12} and server {11,13}, 13 gets two
                    // rows and 10 and 12 are removed.
                    Respondent resp = new Respondent(userName, project.ProjectGUID, 1, sample.RespondentID);
                    resp.ID = dbRepo.getRespondentID(1, project.ProjectGUID);

                    resp.DistListID = sample.DistributionListID;
                    resp.CampaignID = sample.CampaignID;
                    resp.SampleID = sample.SampleID;
                    resp.IsDownloaded = 0;
                    dbRepo.insertRespondent(resp);

                    Respondent respAlt = new Respondent(userName, project.ProjectGUID, 2, sample.RespondentID);
                    respAlt.ID = dbRepo.getRespondentID(2, project.ProjectGUID);
                    respAlt.DistListID = sample.DistributionListID;
                    respAlt.CampaignID = sample.CampaignID;
                    respAlt.SampleID = sample.SampleID;
                    respAlt.IsDownloaded = 0;
                    dbRepo.insertRespondent(respAlt);
                }

                for (int i = 0; i < rids.size(); i++) {
                    // Data files are deleted only when the database delete reports success, so a
                    // row that could not be removed keeps its files.
                    if (dbRepo.deleteRespondent(rids.get(i))) {
                        fileRepo.deleteFile(FileRepo.PATH_DATA_LIVE + File.separator + rids.get(i) + ".json");
                        fileRepo.deleteFile(FileRepo.PATH_DATA_TEST + File.separator + rids.get(i) + ".json");
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                isListFailed = true;
            } catch (JSONException e) {
                e.printStackTrace();
                isListFailed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            progressDialog.setMessage(String.valueOf(values[0]));
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            dismissDialog(progressDialog);
            if (isListFailed) {
                Toast.makeText(context, "Error while downloading the sample list. Check Internet Connection.", Toast.LENGTH_LONG).show();
            }
            new DownloadSamplesTask().execute();
        }
    }

    /**
     * Fetches sample data for listed samples still needing it, writes each to the samples folder
     * and marks both mode rows as downloaded.
     */
    private class DownloadSamplesTask extends AsyncTask {
        int sampleSize = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = getProgressDialog("Downloading Samples...");
            pDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Combines the RIDs returned for flags (0, -1) and (1, 0); only samples whose RID
            // appears here are fetched.
            List<Integer> respNotDownloaded = dbRepo.getRIDs(userName, project.ProjectGUID, 0,
                    -1);
            respNotDownloaded.addAll(dbRepo.getRIDs(userName, project.ProjectGUID, 1, 0));
            try {
                int count = 0;
                for (Sample sample : sampleList) {
                    if (respNotDownloaded.indexOf(sample.RespondentID) > -1) {
                        String sampleData = webRepo.getSampleData(sample.SampleID, sample.CampaignID,
                                sample.DistributionListID);
                        String samplePath = FileRepo.PATH_SAMPLES + File.separator + sample.RespondentID + ".json";
                        // Written as samples/<RID>.json before the database is updated, so a
                        // sample is never marked downloaded without its file.
                        fileRepo.writeToFile(samplePath, sampleData);
                        dbRepo.updateRespondentByRID("IsDownloaded",
                                1, project.ProjectGUID, userName, sample.RespondentID, 1);
                        dbRepo.updateRespondentByRID("IsDownloaded",
                                1, project.ProjectGUID, userName, sample.RespondentID, 2);
                        // The total is the whole list size, so when some samples were already
                        // downloaded the count ends below it, for example "3 out of 10".
                        publishProgress(++count + " out of " + sampleList.size() + " downloaded");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sampleSize = dbRepo.getSampleList(userName, project.ProjectGUID, surveyType).size();
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            pDialog.setMessage(String.valueOf(values[0]));
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            dismissDialog(pDialog);
            // sampleSize counts the downloaded samples held for the current mode, as in
            // RespondentsTask, whether or not this run fetched them.
            if (sampleSize == 0 && project.AllowAnonymous == 0) {
                launchbtn.setClickable(false);
                launchbtn.setAlpha(0.4f);
            } else {
                launchbtn.setClickable(true);
                launchbtn.setAlpha(1.0f);
            }
            // More than 500 samples in the list triggers an extra alert dialog.
            if (sampleList != null && sampleList.size() > 500) {
                new SampleCountAlertFragment().show(getFragmentManager(), "Sample Count Alert");
            }
        }
    }

    /**
     * Uploads mode-1 (live) data and media for the respondents DBRepo reports as due, stamping
     * sync times in the database.
     */
    private class SyncRespondentTask extends AsyncTask {
        /**
         * syncedCounter counts every processed ID, including ones with neither a data file nor a
         * media ID.
         */
        int totalToSync, syncedCounter = 0;
        ProgressDialog progressDialog;
        boolean isSyncFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = getProgressDialog("Looking for data to sync...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // Reads the AllowOfflinePartialSync flag from the current questionnaire's survey
                // properties; it decides which respondents DBRepo returns.
                boolean isSyncPartialEnabled = fileRepo.getSurveyProperties(project.CurrentQreVersion).getBoolean("AllowOfflinePartialSync");
                List<Integer> respondentsToSync = dbRepo.getRespondentIdsToSync(userName, project.ProjectGUID, isSyncPartialEnabled);
                totalToSync = respondentsToSync.size();
                for (int id : respondentsToSync) {
                    String respPath = FileRepo.PATH_DATA_LIVE + File.separator + id + ".json";
                    String mediaFolderPath = FileRepo.PATH_MEDIA_LIVE + File.separator + id;
                    if (fileRepo.isFileExists(respPath)) {
                        String respData = fileRepo.readFile(respPath);
                        // The server-returned ID is used as the media key below and is stored as
                        // MediaSyncID.
                        int syncedID = webRepo.syncRespondent(respData, id, project.AllowAnonymous);
                        // The data file is moved to backup and MediaSyncID stored before media
                        // upload, so if a media upload throws, a later run finds no data file and
                        // takes the media-only branch.
                        fileRepo.move(respPath, FileRepo.PATH_PROJECT_BACKUP + File.separator + id + ".json");
                        dbRepo.updateLongField("MediaSyncID", syncedID, project.ProjectGUID, userName, id, 1);
                        syncMedia(mediaFolderPath, syncedID);
                        dbRepo.updateLongField("SyncedOn", Calendar.getInstance().getTimeInMillis(), project.ProjectGUID, userName, id, 1);
                    }else {
                        // No data file remains; a media ID of -1 means there is nothing left to
                        // send for this respondent.
                        int mediaId = dbRepo.getMediaIdToSync(userName, project.ProjectGUID, id);
                        if(mediaId>-1){
                            syncMedia(mediaFolderPath,mediaId);
                            dbRepo.updateLongField("SyncedOn", Calendar.getInstance().getTimeInMillis(), project.ProjectGUID, userName, id, 1);
                        }
                    }
                    publishProgress(++syncedCounter + " respondent(s) synced.");
                }
                // The project-level last-sync time changes only when at least one ID was
                // processed.
                if (syncedCounter > 0){
                    dbRepo.updateStringField("LastDataCollectionSyncedOn", DateTimeHelper.dateToString(Calendar.getInstance().getTime()), project.ProjectGUID, userName);
                }
            } catch (IOException e) {
                isSyncFailed = true;
            } catch (Exception e) {
                isSyncFailed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            super.onProgressUpdate(values);
            progressDialog.setMessage(String.valueOf(values[0]));
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // The list reloads only when there was something to sync or the sync failed; with
            // nothing to sync it is left as is.
            if(totalToSync == 0 && !isSyncFailed) {
                Toast.makeText(context, "No Data to Sync", Toast.LENGTH_LONG).show();
            }else {
                Toast.makeText(context, (isSyncFailed ? "Sync failed. " : "") + syncedCounter + " out of " + totalToSync + " respondents synced.", Toast.LENGTH_LONG).show();
                new RespondentsTask().execute();
            }
            dismissDialog(progressDialog);
        }

        /**
         * Uploads every file in the folder under the given ID, then deletes the whole folder; a
         * missing folder does nothing, and a failed upload throws before the delete, so the files
         * stay.
         */
        private void syncMedia(String mediaFolderPath, int syncedID) throws IOException {
            File mediaFolder = new File(mediaFolderPath);
            if (mediaFolder.exists()) {
                for (String mediaFilePath : mediaFolder.list()) {
                    webRepo.syncMedia(mediaFolderPath + File.separator + mediaFilePath, mediaFilePath, syncedID);
                }
                fileRepo.deleteFullDirectory(mediaFolderPath);
            }
        }
    }

    /**
     * Asks to download the missing questionnaire version; "Yes" starts EngineDownload, whose
     * result comes back through onDownloadComplete or onDownloadError.
     */
    private void openAlertDialog(View v, int version) {
        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        View subView = mInflater.inflate(R.layout.dialog_message, null);
        TextView tv = (TextView) subView.findViewById(R.id.text_message);
        String message = "Questionnaire files missing, click OK  to download necessary files.";
        tv.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.myDialog);
        builder.setTitle("Alert");
        builder.setView(subView);
        builder.create();
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                engineDownload.startDownload(version);
            }

        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //do nothing
            }
        });
        builder.show();
    }

    /**
     * The row Launch button reopens that respondent with its own questionnaire version and sample
     * identifiers; if that version's folder is missing, it offers the download instead.
     */
    public OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClicked(View view, int position) {
            switch (view.getId()) {
                case R.id.btn_launch:
                    Respondent resp = surveyList.get(position);
                    String quesVersion = FileRepo.PATH_QUESTIONNAIRE + File.separator + resp.QuestionnaireVersion;
                    if (fileRepo.isFileExists(quesVersion)) {
                        Intent intent = new Intent(getContext(), LaunchSurveyActivity.class);
                        intent.putExtra("sid", project.CustomerID);
                        intent.putExtra("pid", project.ProjectGUID);
                        intent.putExtra("test", surveyType);
                        intent.putExtra("version", resp.QuestionnaireVersion);
                        intent.putExtra("userName", userName);
                        intent.putExtra("rid", String.valueOf(resp.RID));
                        intent.putExtra("cid", resp.CampaignID);
                        intent.putExtra("dlid", resp.DistListID);
                        intent.putExtra("smpid", resp.SampleID);
                        // Request code 105 is the one onActivityResult checks before reloading.
                        startActivityForResult(intent, 105);
                    } else openAlertDialog(view, resp.QuestionnaireVersion);

            }
        }
    };
    /**
     * Written by DownloadSampleListTask and read by DownloadSamplesTask; starts empty.
     */
    List<Sample> sampleList = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_launch, container, false);
        updateSurvey = (LinearLayout) v.findViewById(R.id.update_survey);
        downloadSamples = (LinearLayout) v.findViewById(R.id.download_samples);
        syncRespondents = (LinearLayout) v.findViewById(R.id.sync_respondent);
        settingsButton = (LinearLayout) v.findViewById(R.id.launchSettings);
        recyclerView = (RecyclerView) v.findViewById(R.id.myList);
        columnSelectedLayout = (LinearLayout) v.findViewById(R.id.column_selected_layout);
        fixedColumnsLayout = (LinearLayout) v.findViewById(R.id.fixed_columns_layout);
        launchbtn = (Button) v.findViewById(R.id.launchButton);
        content = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        return v;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        surveyList = new ArrayList<>();
        adapter = new ProjectLaunchAdapter(surveyList, onItemClickCallback, context, new ArrayList<Column>());
        fileRepo = new FileRepo(context);
        dbRepo = DBRepo.getInstance(context);
        userName = getArguments().getString("Username");
        int userID = getArguments().getInt("UserId");
        String projectGuid = getArguments().getString("ProjectGuid");
        project = dbRepo.getProject(projectGuid, userName);
        engineDownload = new EngineDownload(context, this);
        engineDownload.setProjectDetails(userName, project, userID);
        fileRepo.setCurrentProjectPath(projectGuid);
        // Any AllowAnonymous value other than 1 counts as a sample project that creates sample
        // directories and can download samples.
        boolean isSample = project.AllowAnonymous != 1;
        fileRepo.initProjectDirectories(isSample);
        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Shown here and dismissed at the end of the RespondentAnswerTask that the final
        // RespondentsTask starts.
        pDialog = getProgressDialog("Loading Data....");
        pDialog.show();
        webRepo = new WebRepo(context);
        webRepo.setProjectDetails(userName, project.ProjectName, project.ProjectGUID, project.CustomerID, userID);
        updateSurvey.setOnClickListener(this);
        if (isSample)
            downloadSamples.setOnClickListener(this);
        else {
            downloadSamples.setEnabled(false);
            downloadSamples.setAlpha(0.4f);
        }
        syncRespondents.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        launchbtn.setOnClickListener(this);
        content.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RespondentsTask().execute();
                content.setRefreshing(false);
            }
        });
        new RespondentsTask().execute();

    }

    @Override
    public void onPauseFragment() {
        //do nothing
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResumeFragment() {
        super.onResume();

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_project, menu);
        final MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        adapter.getFilter().filter(query);
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        adapter.getFilter().filter(query);
                        return false;
                    }
                });
            }
        });
    }

    /**
     * Matches a lower-cased query against the ID, the questionnaire version, the lower-cased
     * status and the created date as dd/MM/yyyy; query "12" matches ID 112, version 12 or date
     * 12/03/2020, and an empty query returns a copy of all models.
     */
    private List<Respondent> filter(List<Respondent> models, String query) {
        if (query.length() != 0) {
            query = query.toLowerCase();
            final List<Respondent> filteredList = new ArrayList<>();
            for (Respondent model : models) {
                String text = String.valueOf(model.ID);
                String version = String.valueOf(model.QuestionnaireVersion);
                String status = model.Status.toLowerCase();
                SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                String createdOn = df.format(model.CreatedOn.getTime());
                if (text.contains(query) || version.contains(query) || status.contains(query) || createdOn.contains(query)) {
                    filteredList.add(model);
                }
            }
            return filteredList;
        } else {
            final List<Respondent> filteredList = new ArrayList<>();
            for (Respondent model : models) {
                filteredList.add(model);
            }
            return filteredList;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissDialog(pDialog);
        if (dbRepo != null)
            dbRepo.close();
    }

    /**
     * Built on the fragment's context, not cancelable; the caller must show it.
     */
    private ProgressDialog getProgressDialog(String message) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progress;
    }

    /**
     * Accepts null and dialogs that are not showing, so it can be called more than once for the
     * same dialog.
     */
    private void dismissDialog(ProgressDialog pd) {
        if (pd != null && pd.isShowing()) {
            pd.dismiss();
        }
    }

    /**
     * Horizontal style, not cancelable, no message; the caller shows it.
     */
    public ProgressDialog getHorizontalProgress() {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progress;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.launchButton:
                // The current questionnaire version folder must exist before any launch; otherwise
                // the user is asked to update the survey.
                String activeQPath = FileRepo.PATH_QUESTIONNAIRE + File.separator + project.CurrentQreVersion;
                if (fileRepo.isFileExists(activeQPath)) {
                    // Sample projects go through the sample list in the current mode; other
                    // projects open a new survey directly, with no respondent or sample extras.
                    if (project.AllowAnonymous == 0) {
                        Intent intent = new Intent(getContext(), SampleListActivity.class);
                        intent.putExtra("Mode", surveyType);
                        intent.putExtra("Username", userName);
                        intent.putExtra("ProjectGuid", project.ProjectGUID);
                        startActivityForResult(intent, 105);
                    } else {
                        Intent intentSurvey = new Intent(getContext(), LaunchSurveyActivity.class);
                        intentSurvey.putExtra("sid", project.CustomerID);
                        intentSurvey.putExtra("pid", project.ProjectGUID);
                        intentSurvey.putExtra("test", surveyType);
                        intentSurvey.putExtra("version", project.CurrentQreVersion);
                        intentSurvey.putExtra("userName", userName);
                        startActivityForResult(intentSurvey, 105);
                    }
                } else Toast.makeText(context, "Please Update Survey before Launch.", Toast.LENGTH_LONG).show();
                break;
            case R.id.sync_respondent:
                new SyncRespondentTask().execute();
                break;
            case R.id.download_samples:
                new DownloadSampleListTask().execute();
                break;
            case R.id.update_survey:
                engineDownload.startDownload(project.CurrentQreVersion);
                break;
            case R.id.launchSettings:
                // Registering this fragment as dismiss listener routes the dialog's result code to
                // dismissWithResult.
                SettingListDialogFragment settingListDialogFragment = SettingListDialogFragment.newInstance(userName, project.ProjectGUID, surveyType, project.EnableKiosk, false);
                settingListDialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                settingListDialogFragment.setOnDialogDismiss(this);
                break;
        }
    }

    @Override
    public void dismissWithResult(int eventCode) {
        String message = "";
        switch (eventCode) {
            case 101:
                surveyType = 1;
                message = "Switching to LIVE Mode";
                break;
            case 102:
                surveyType = 2;
                message = "Switching to TEST Mode";
                break;
            case 104:
                message = "Applying Changes...";
                break;
            case 106:
                message = "Loading Data...";
                break;
        }
        pDialog = getProgressDialog(message);
        pDialog.show();
        new RespondentsTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the launched activity returns result code 106.
        if (requestCode == 105 && resultCode == 106) {
            new RespondentsTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDownloadComplete() {
        Toast.makeText(context, "Survey has been Successfully Updated.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDownloadError() {
        Toast.makeText(context, "Error while Updating Survey. Please try again.", Toast.LENGTH_LONG).show();
    }
}
