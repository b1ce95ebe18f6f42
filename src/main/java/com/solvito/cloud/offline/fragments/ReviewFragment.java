/*
 * Lists a project's review respondents in a searchable, swipe-refreshable list and runs their
 * download, launch, cancel, media and sync steps. RespondentsTask reloads rows from the database
 * into the shared reviewList, then chains RespondentAnswerTask, which reads each row's stored
 * answer JSON to fill the selected columns, rebuilds the adapter and header and dismisses the
 * shared pDialog. DownloadReviewData, SyncRespondentTask and UpdateReviewHistory each end by
 * starting RespondentsTask again. Launching a survey keeps its intent in launchIntent; when the
 * questionnaire folder is missing, EngineDownload fetches it first and onDownloadComplete starts
 * the activity with request code 105.
 */
package com.solvito.cloud.offline.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvito.cloud.offline.EngineDownload;
import com.solvito.cloud.offline.FragmentLifecycle;
import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.adapters.ReviewAdapter;
import com.solvito.cloud.offline.dto.GsonRespondent;
import com.solvito.cloud.offline.models.Answer;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Review;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.repos.WebRepo;
import com.solvito.cloud.offline.utilities.DateTimeHelper;
import com.solvito.cloud.offline.utilities.DividerItemDecoration;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener for the three toolbar buttons, the settings-dialog
 * dismiss callback and the EngineDownload listener, so those callbacks all land in the methods
 * below.
 */
public class ReviewFragment extends Fragment implements FragmentLifecycle, View.OnClickListener, SettingListDialogFragment.OnDialogDismiss, EngineDownload.EngineDownloadListener {

    private Context context;
    private RecyclerView recyclerView;
    private List<Review> reviewList;
    private LinearLayout downloadReviews;
    private ReviewAdapter adapter;
    private DBRepo dbRepo;
    /**
     * Shared spinner shown for the initial load and after the settings dialog closes; only
     * RespondentAnswerTask.onPostExecute and onDestroy dismiss it.
     */
    private ProgressDialog pDialog;
    private String userName;
    private FileRepo fileRepo;
    private WebRepo webRepo;
    private Project project;
    private EngineDownload engineDownload;
    /**
     * Starts at 1 and is not reassigned here; it is sent as the "test" extra and to the settings
     * dialog, and a value of 2 turns the header rows red in RespondentsTask.
     */
    private int surveyType = 1;
    private int userID;
    /**
     * Pending survey launch built by the launch button, started by onDownloadComplete after a
     * questionnaire download, and cleared when the settings dialog returns 106.
     */
    private Intent launchIntent;
    private LinearLayout settingsButton;
    private LinearLayout syncRespondents;
    private LinearLayout columnSelectedLayout;
    private LinearLayout fixedColumnsLayout;
    private SwipeRefreshLayout content;

    public ReviewFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu is never invoked, so the search view would not
        // appear.
        setHasOptionsMenu(true);
        View v = inflater.inflate(R.layout.fragment_review, container, false);

        // Only view lookups happen here; listeners and data are attached in onActivityCreated once
        // a context is available.
        downloadReviews = (LinearLayout) v.findViewById(R.id.download_reviews);
        syncRespondents = (LinearLayout) v.findViewById(R.id.sync_respondent);
        settingsButton = (LinearLayout) v.findViewById(R.id.launchSettings);

        recyclerView = (RecyclerView) v.findViewById(R.id.myList);
        columnSelectedLayout = (LinearLayout) v.findViewById(R.id.column_selected_layout);
        fixedColumnsLayout = (LinearLayout) v.findViewById(R.id.fixed_columns_layout);
        content = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        reviewList = new ArrayList<>();
        // The first adapter has no columns; RespondentAnswerTask replaces it with one built from
        // the selected columns after each reload.
        adapter = new ReviewAdapter(reviewList, onItemClickCallback, context, new ArrayList<Column>());

        fileRepo = new FileRepo(context);
        dbRepo = DBRepo.getInstance(context);
        // The fragment must be created with arguments holding "Username", "UserId" and
        // "ProjectGuid"; getArguments() returning null would throw here.
        userName = getArguments().getString("Username");

        userID = getArguments().getInt("UserId");

        String projectGuid = getArguments().getString("ProjectGuid");

        // The project row must exist for this user, since its fields are read without a null check
        // right after.
        project = dbRepo.getProject(projectGuid, userName);
        // The project path is set and its directories created before any task builds a FileRepo
        // path, because every read and write below depends on them.
        fileRepo.setCurrentProjectPath(projectGuid);
        // AllowAnonymous equal to 1 marks an anonymous project; any other value is passed as true.
        boolean notAnonymous = project.AllowAnonymous != 1;
        fileRepo.initProjectDirectories(notAnonymous);

        engineDownload = new EngineDownload(context, this);
        // EngineDownload reports back through onDownloadComplete and onDownloadError on this
        // fragment.
        engineDownload.setProjectDetails(userName, project, userID);

        recyclerView.addItemDecoration(new DividerItemDecoration(context, R.drawable.divider));

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);


        // Shown before the first load and dismissed when RespondentAnswerTask finishes, which is
        // two tasks later.
        pDialog = getProgressDialog("Loading Data....");
        pDialog.show();
        webRepo = new WebRepo(context);
        webRepo.setProjectDetails(userName, project.ProjectName, project.ProjectGUID, project.CustomerID, userID);

        downloadReviews.setOnClickListener(this);
        syncRespondents.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        // The swipe gesture starts a reload and hides the refresh indicator right away, without
        // waiting for the task to finish.
        content.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new RespondentsTask().execute();
                content.setRefreshing(false);
            }
        });
        // Initial load; it fills reviewList and then chains the answer-column task.
        new RespondentsTask().execute();
    }


    @Override
    public void onPauseFragment() {

    }

    @Override
    public void onResumeFragment() {
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_project, menu);
        MenuItem item = menu.findItem(R.id.search);
        // The search action view is a SearchView from the project menu's search item.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Snapshot of the rows taken when the search icon is tapped, so clearing the query
                // can restore the full list even after filtering.
                final List<Review> itemListTemp = new ArrayList<>();
                for (Review respondent : reviewList) {
                    itemListTemp.add(respondent);
                }
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        List<Review> filteredRespondentList;
                        // An empty query filters the snapshot, which for an empty string returns a
                        // copy of every row; any other query filters the current reviewList.
                        if (query.length() == 0)
                            filteredRespondentList = filter(itemListTemp, query);
                        else
                            filteredRespondentList = filter(reviewList, query);
                        // The adapter animates from its current items to the filtered ones, and
                        // the list jumps back to the top.
                        adapter.animateTo(filteredRespondentList);
                        recyclerView.scrollToPosition(0);
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Builds a new list and never changes the input. A row matches when the query is part of the
     * word for its BackCheckStatus (3 "rejected", 2 "accepted", 1 "notdone") or part of its RID or
     * QuestionnaireVersion. For example, "ted" matches both status 3 and status 2, and "12"
     * matches RID 1203. An empty query returns every row.
     */
    private List<Review> filter(List<Review> models, String query) {
        List<Review> filteredProjectList = new ArrayList<>();
        if (query.length() != 0) {
            // Lowercased so that "ACC" still matches "accepted"; the numeric RID and version text
            // are not affected.
            query = query.toLowerCase();

            for (Review model : models) {
                String text = String.valueOf(model.RID);
                String version = String.valueOf(model.QuestionnaireVersion);

                if (model.BackCheckStatus == 3 && "rejected".contains(query.toLowerCase()))
                    filteredProjectList.add(model);

                if (model.BackCheckStatus == 2 && "accepted".contains(query.toLowerCase()))
                    filteredProjectList.add(model);

                if (model.BackCheckStatus == 1 && "notdone".contains(query.toLowerCase()))
                    filteredProjectList.add(model);

                if (text.contains(query) || version.contains(query))
                    filteredProjectList.add(model);

            }
        } else {

            for (Review model : models) {
                filteredProjectList.add(model);
            }
        }
        return filteredProjectList;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed so the window is not left attached after the fragment is
        // destroyed.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();

        if (dbRepo != null)
            dbRepo.close();
    }

    /**
     * Handles clicks on row buttons; position is used as a direct index into reviewList.
     */
    private OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClicked(View view, int position) {
            int id = view.getId();
            Review resp = reviewList.get(position);
            if (id == R.id.btn_launch) {
                // The questionnaire is stored under a folder named after the respondent's version,
                // and whether that folder exists decides if a download must come first.
                String questionnairePath = FileRepo.PATH_QUESTIONNAIRE + File.separator + resp.QuestionnaireVersion;

                Intent intent = new Intent(context, LaunchSurveyActivity.class);
                intent.putExtra("sid", project.CustomerID);
                intent.putExtra("pid", project.ProjectGUID);
                intent.putExtra("test", surveyType);
                intent.putExtra("version", resp.QuestionnaireVersion);
                intent.putExtra("userName", userName);
                intent.putExtra("rid", String.valueOf(resp.RID));
                intent.putExtra("mode", 3);
                // The intent is kept so the launch can run later from onDownloadComplete when the
                // download path is taken.
                launchIntent = intent;
                if (!fileRepo.isFileExists(questionnairePath)) {
                    // the survey is launched from onDownloadComplete once the questionnaire is present
                    engineDownload.startDownload(resp.QuestionnaireVersion);
                } else
                    startActivityForResult(intent, 105);

            } else if (id == R.id.btn_cancel) {
                // Cancelling removes the local answer file, marks the row with TabReviewStatus 4,
                // and leaves the database update, media deletion and history report to
                // UpdateReviewHistory.
                String respPath = FileRepo.PATH_REVIEW + File.separator + resp.RID + ".json";
                if (fileRepo.isFileExists(respPath)) {
                    fileRepo.deleteFile(respPath);
                }
                resp.TabReviewStatus = 4;
                new UpdateReviewHistory().execute(resp);
            } else if (id == R.id.ic_download_media) {
                // The RID is the only input; the task downloads and unpacks that respondent's
                // media.
                new DownloadMediaTask().execute(resp.RID);
            }
        }
    };

    /**
     * Non-cancelable spinner dialog; callers show and dismiss it themselves.
     */
    private ProgressDialog getProgressDialog(String message) {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progress;
    }

    /**
     * Non-cancelable horizontal progress dialog with no message set; the caller shows it.
     */
    public ProgressDialog getHorizontalProgress() {
        final ProgressDialog progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return progress;
    }

    @Override
    public void onClick(View v) {
        // Each toolbar button maps to one action: sync uploads, settings opens the column dialog,
        // and download fetches new review respondents.
        switch (v.getId()) {
            case R.id.sync_respondent:
                new SyncRespondentTask().execute();
                break;
            case R.id.launchSettings:
                SettingListDialogFragment settingListDialogFragment = SettingListDialogFragment.newInstance(userName, project.ProjectGUID, surveyType, project.EnableKiosk, true);
                settingListDialogFragment.show(getActivity().getSupportFragmentManager(), "Dialog");
                // The dismiss listener is attached after show(); dismissWithResult is called back
                // with the dialog's event code.
                settingListDialogFragment.setOnDialogDismiss(this);
                break;
            case R.id.download_reviews:
                new DownloadReviewData().execute();
                break;
        }
    }

    @Override
    public void dismissWithResult(int eventCode) {
        String message = "";
        switch (eventCode) {
            case 104:
                message = "Applying Changes...";
                break;
            case 106:
                message = "Loading Data...";
                launchIntent = null;
                break;
        }
        pDialog = getProgressDialog(message);
        pDialog.show();
        new RespondentsTask().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the survey activity started with 105 and returning 106 triggers a reload; other
        // results are ignored.
        if (requestCode == 105 && resultCode == 106)
            new RespondentsTask().execute();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDownloadComplete() {
        // Starts the survey that was waiting for its questionnaire; does nothing when no launch is
        // pending.
        if (launchIntent != null)
            startActivityForResult(launchIntent, 105);
    }

    @Override
    public void onDownloadError() {
        // Download errors only show a toast; launchIntent stays set.
        Toast.makeText(context, "Error while Updating Survey. Please try again", Toast.LENGTH_LONG).show();
    }

    /**
     * Uploads every reviewed respondent (BackCheckStatus not 1) with its media and updates local
     * state. An exception stops the loop, so rows after the failure stay unsynced while the rows
     * already counted remain synced.
     */
    private class SyncRespondentTask extends AsyncTask<Object, String, Object> {

        int syncedCounter = 0;
        ProgressDialog progressDialog;
        int totalToSync;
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
                List<Review> respondentsToSync = dbRepo.getReviewRespondents(userName, project.ProjectGUID);
                // The total counts every stored row, including those still at status 1 that are
                // skipped. For example, 5 rows with 2 not yet reviewed give "3 out of 5".
                totalToSync = respondentsToSync.size();
                for (Review review : respondentsToSync) {
                    if (review.BackCheckStatus != 1) {
                        String respPath = FileRepo.PATH_REVIEW + File.separator + review.RID + ".json";
                        String mediaFolderPath = FileRepo.PATH_MEDIA_REVIEW + File.separator + review.RID;
                        // With an answer file, the answers are uploaded, then media, then SyncedOn
                        // and status 3 are stored, the history is reported, and finally the file
                        // is deleted. Without one, only the media and the two fields are updated.
                        if (fileRepo.isFileExists(respPath)) {
                            String respData = fileRepo.readFile(respPath);
                            webRepo.syncRespondent(respData, review.RID, 2);
                            // Set on the object before updateReviewHistory so the reported history
                            // carries status 3.
                            review.TabReviewStatus = 3;
                            syncMedia(mediaFolderPath, review.RID);

                            dbRepo.updateReviewField("SyncedOn",
                                    Calendar.getInstance().getTimeInMillis(), project.ProjectGUID, userName, review.RID);
                            dbRepo.updateReviewField("TabReviewStatus",
                                    3, project.ProjectGUID, userName, review.RID);
                            webRepo.updateReviewHistory(review);
                            // The file is deleted last, so a failure in any earlier step leaves it
                            // in place for the next sync.
                            fileRepo.deleteFile(respPath);
                        } else {
                            syncMedia(mediaFolderPath, review.RID);
                            dbRepo.updateLongField("SyncedOn",
                                    Calendar.getInstance().getTimeInMillis(), project.ProjectGUID, userName, review.RID, 1);
                            dbRepo.updateReviewField("TabReviewStatus",
                                    3, project.ProjectGUID, userName, review.RID);
                        }
                        syncedCounter++;
                        publishProgress(syncedCounter + " respondent(s) synced.");
                    }
                }
                // The project's last sync time changes only when at least one respondent was
                // processed in this run.
                if (syncedCounter > 0)
                    dbRepo.updateStringField("LastReviewSyncedOn",
                            DateTimeHelper.dateToString(Calendar.getInstance().getTime()), project.ProjectGUID, userName);
            } catch (IOException io) {
                io.printStackTrace();
                isSyncFailed = true;
            } catch (Exception e) {
                e.printStackTrace();
                isSyncFailed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A reload follows only when there was something to sync or the sync failed.
            if (totalToSync == 0 && !isSyncFailed)
                Toast.makeText(context, "No Data to Sync", Toast.LENGTH_LONG).show();
            else {
                // For example, a failure after 2 of 5 shows "Sync failed. 2 out of 5 respondents
                // synced."
                Toast.makeText(context, (isSyncFailed ? "Sync failed. " : "") + syncedCounter + " out of " + totalToSync + " respondents synced.", Toast.LENGTH_LONG).show();
                new RespondentsTask().execute();
            }
            progressDialog.dismiss();
            super.onPostExecute(o);
        }

        /**
         * Uploads each file in the respondent's media folder by name, then deletes the folder. An
         * upload error propagates before the delete, so the folder stays in place for another
         * attempt.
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
     * Stores the cancel (status 4), removes the respondent's downloaded media and reports the
     * change to the server; it reloads the list whether or not that worked.
     */
    private class UpdateReviewHistory extends AsyncTask<Review, Integer, Object> {
        ProgressDialog progressDialog;
        boolean isCancelFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = getProgressDialog("Cancelling respondent...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Review[] params) {
            try {
                // The Review is the one the click handler resolved and set to TabReviewStatus 4, so
                // a reload of the shared list in between does not change it.
                Review review = params[0];
                // The database is updated before the network call, so the local cancel holds even
                // when the history report fails.
                dbRepo.updateReviewField("TabReviewStatus",
                        4, project.ProjectGUID, userName, review.RID);
                String mediaPath = FileRepo.PATH_MEDIA_REVIEW + File.separator + review.RID;
                if (fileRepo.isFileExists(mediaPath))
                    fileRepo.deleteFullDirectory(mediaPath);
                webRepo.updateReviewHistory(review);
            } catch (IOException e) {
                e.printStackTrace();
                isCancelFailed = true;
            } catch (JSONException e) {
                e.printStackTrace();
                isCancelFailed = true;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only an IOException or JSONException sets the failure flag, and the list is reloaded
            // in either case.
            if (isCancelFailed)
                Toast.makeText(context, "Error while cancelling respondent. Check Internet Connection.", Toast.LENGTH_LONG).show();
            new RespondentsTask().execute();
            progressDialog.dismiss();
            super.onPostExecute(o);
        }
    }

    /**
     * Downloads one respondent's media archive, unpacks it into that respondent's review media
     * folder and deletes the archive.
     */
    private class DownloadMediaTask extends AsyncTask<Integer, Object, Object> {
        ProgressDialog progressDialog;
        boolean isDownloaded = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = getProgressDialog("Looking For Media...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Integer[] params) {
            try {
                int rid = params[0];
                // The archive is read from this fixed temporary path after downloadMedia returns,
                // so two downloads running together would share it.
                String zipSrc = FileRepo.PATH_TEMP + File.separator + "media.zip";
                webRepo.downloadMedia(rid);

                publishProgress("Unzipping media files.");
                String mediaPath = FileRepo.PATH_MEDIA_REVIEW + File.separator + rid;
                fileRepo.createDirectoryIfNotExists(mediaPath);
                fileRepo.unzip(zipSrc, mediaPath);
                fileRepo.deleteFile(zipSrc);
                isDownloaded = true;
            } catch (IOException e) {
                // A FileNotFoundException is reported as "no media"; any other IOException is
                // reported as a download error. Both are sent with a second value so
                // onProgressUpdate shows them as toasts.
                if (e instanceof FileNotFoundException) {
                    publishProgress("No Media found for this respondent.", true);
                } else {
                    publishProgress("Error while downloading media.", true);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (isDownloaded) {
                Toast.makeText(context, "Media downloaded Successfully", Toast.LENGTH_LONG).show();
            }
            progressDialog.dismiss();
            super.onPostExecute(o);
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            // a second value marks an error message
            if (values.length > 1) {
                Toast.makeText(context, String.valueOf(values[0]), Toast.LENGTH_LONG).show();
            } else
                progressDialog.setMessage(String.valueOf(values[0]));
            super.onProgressUpdate(values);
        }
    }

    /**
     * Fetches the user's review list from the server and stores each new respondent locally: the
     * answer JSON goes to a file and the row goes to the database with TabReviewStatus 2 and
     * BackCheckStatus 1.
     */
    private class DownloadReviewData extends AsyncTask<Object, String, Object> {
        ProgressDialog progressDialog;
        int downloadedCounter = 0;
        int totalReview;
        boolean isDownloadingFailed = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = getProgressDialog("Looking for Respondents to Review...");
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // This local list shadows the field; the loop below reads the fragment's field
                // explicitly to find rows already held.
                List<Review> reviewList = webRepo.downloadReviewCollection(userName);
                List<Integer> rids = new ArrayList<>();
                // RIDs already downloaded and still pending review (status 2) are skipped. For
                // example, if the server returns 4, 5 and 6 and row 5 is at status 2, only 4 and 6
                // are fetched, and the result reads "2 out of 3".
                for (Review rv : ReviewFragment.this.reviewList) {
                    if (rv.TabReviewStatus == 2)
                        rids.add(rv.RID);
                }
                totalReview = reviewList.size();
                for (Review review : reviewList) {
                    if (rids.indexOf(review.RID) == -1) {
                        review.UserName = userName;
                        review.ProjectGUID = project.ProjectGUID;
                        String respPath = FileRepo.PATH_REVIEW + File.separator + review.RID + ".json";
                        String resp = webRepo.getRespondent(review.RID);

                        // The server returns the text "null" when it has no respondent; such rows
                        // are skipped and not counted.
                        if (!resp.equals("null")) {
                            GsonRespondent respondent = new Gson().fromJson(resp, GsonRespondent.class);
                            // The version is the first value of the respondent's
                            // "QuestionnaireVersion" answer; the launch button later uses it to
                            // pick the questionnaire folder.
                            review.QuestionnaireVersion = Integer.parseInt(respondent.Answers.get("QuestionnaireVersion").Values.iterator().next());
                            review.BackCheckStatus = 1;

                            review.TabReviewStatus = 2;
                            // The order is fixed: file first, then the history call that returns
                            // FetchedOn, then the database insert, so the stored row carries the
                            // server's fetch time.
                            fileRepo.writeToFile(respPath, resp);
                            review.FetchedOn = webRepo.updateReviewHistory(review);
                            dbRepo.insertReviewRespondent(review);
                            downloadedCounter++;
                            publishProgress(downloadedCounter + " respondent(s) downloaded.");
                        }
                    }

                }
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                isDownloadingFailed = true;
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setMessage(values[0]);
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Object o) {
            // A failure shows a snackbar and skips the reload; a reload runs only when the server
            // returned at least one review.
            if (isDownloadingFailed)
                Snackbar.make(recyclerView, "Some error occurred. Check Internet Connection and try again.", Snackbar.LENGTH_LONG).show();
            else if (totalReview == 0)
                Toast.makeText(context, "No Data to Review", Toast.LENGTH_LONG).show();
            else {
                Toast.makeText(context, downloadedCounter + " out of " + totalReview + " respondents downloaded.", Toast.LENGTH_LONG).show();
                new RespondentsTask().execute();
            }
            progressDialog.dismiss();
            super.onPostExecute(o);
        }

        /**
         * Builds two Review objects with RIDs 4 and 5 and no other fields set.
         */
        private List<Review> getReviewList() {
            List<Review> list = new ArrayList<>();
            Review review = new Review();
            review.RID = 4;
            list.add(review);

            review = new Review();
            review.RID = 5;
            list.add(review);
            return list;
        }
    }

    private class RespondentsTask extends AsyncTask<Object, Object, Object> {

        @Override
        protected Object doInBackground(Object[] params) {
            // The rows are only read here. onPostExecute, on the UI thread, clears and refills the
            // list in place rather than replacing it: the adapter and the click callback hold this
            // same reference.
            return dbRepo.getReviewRespondents(userName, project.ProjectGUID);
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            reviewList.clear();
            // Rows are inserted at index 0 of the just-cleared list, which gives the same order as
            // the database query.
            reviewList.addAll(0, (List<Review>) o);
            // The answer task reads reviewList, so it must start after the refill here on the UI
            // thread.
            new RespondentAnswerTask().execute();
            if (surveyType == 2) {
                columnSelectedLayout.setBackgroundColor(Color.RED);
                fixedColumnsLayout.setBackgroundColor(Color.RED);
            } else {
                columnSelectedLayout.setBackgroundColor(Color.WHITE);
                fixedColumnsLayout.setBackgroundColor(Color.WHITE);
            }
            // Shows the current adapter right away; RespondentAnswerTask later swaps in one with
            // the selected columns.
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Fills each row's UserVariables with display text for the user's selected columns, using
     * option maps loaded from question files. It then rebuilds the adapter and the header row.
     * variableOptMap is per task, so question files are read again on each reload.
     */
    private class RespondentAnswerTask extends AsyncTask<Object, Object, Object> {
        boolean isChanged = false;
        List<Column> selectedColumns = new ArrayList<>();
        HashMap<String, Object> variableOptMap = new HashMap<>();

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                FileRepo fileRepo = new FileRepo(context);
                // A new FileRepo is used here; loadMap below uses the fragment's fileRepo with its
                // current project path.
                selectedColumns = fileRepo.getSelectedColumns();

                if (selectedColumns.size() > 0) {

                    for (int i = 0; i < reviewList.size(); i++) {
                        Review resp = reviewList.get(i);
                        String data = fileRepo.readFile(FileRepo.PATH_REVIEW + File.separator + resp.RID + ".json");//raw answer
                        GsonRespondent respondent = new Gson().fromJson(data, GsonRespondent.class);
                        // When the answer file is missing or empty, an empty respondent is used. A
                        // NullPointerException anywhere in this block ends the task early with
                        // isChanged false and the adapter unchanged.
                        if (respondent == null)
                            respondent = new GsonRespondent();
                        HashMap<String, Answer> answer = respondent.Answers;

                        resp.UserVariables = new ArrayList<>();
                        for (int j = 0; j < selectedColumns.size(); j++) {

                            Column column = selectedColumns.get(j);
                            // Variable types "1" and "2" hold option codes that getAnswerText
                            // turns into option labels; other types show their raw value.
                            boolean isCategory = column.VariableType.equals("1") || column.VariableType.equals("2");
                            String answerText = "";
                            if (answer.containsKey(column.VariableName)) {
                                if (!variableOptMap.containsKey(column.VariableName)) {
                                    // A trailing numeric segment marks a loop iteration. For
                                    // example, "Q1.3" gives iteration 3, and loadMap appends ".3"
                                    // to each variable name in that question so the keys match the
                                    // answer names.
                                    String[] splits = column.VariableName.split("[.]");
                                    int iteration = -1;
                                    if (splits.length > 1)
                                        iteration = Integer.parseInt(splits[splits.length - 1]);
                                    // Option maps are loaded at most once per variable name, after
                                    // the first row that has an answer for it.
                                    loadMap(column.QuesGUID, iteration);

                                }
                                answerText = getAnswerText(answer.get(column.VariableName).Values, column.VariableName, isCategory);
                            }
                            HashMap<String, String> ans = new HashMap<>();
                            ans.put(column.VariableName, answerText);
                            // Every row gets one map per selected column in the same order as
                            // selectedColumns, with empty text when the respondent has no answer.
                            resp.UserVariables.add(j, ans);
                        }
                    }
                    isChanged = true;
                }
                // The adapter is rebuilt even with no selected columns, so a setting that clears
                // all columns is also applied.
                adapter = new ReviewAdapter(reviewList, onItemClickCallback, context, selectedColumns);
            } catch (NullPointerException n) {
                n.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {

            // The header is cleared first so a reload never duplicates column titles; it is
            // refilled only when columns were processed.
            columnSelectedLayout.removeAllViews();
            if (isChanged) {
                int size = selectedColumns.size();
                if (size > 0) {
                    // Columns share the width equally: 4 columns get weight 0.25 each, plus
                    // 30-pixel side margins. One params object is shared by every header view.
                    float weight = 1f / size;
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, weight);
                    layoutParams.setMargins(30, 0, 30, 0);
                    for (Column column : selectedColumns) {
                        if (columnSelectedLayout.getVisibility() == View.GONE) {
                            columnSelectedLayout.setVisibility(View.VISIBLE);
                        }

                        TextView textView = new TextView(getContext());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            textView.setTextAppearance(R.style.gridHeaderStyle);
                        } else {
                            textView.setTextAppearance(getContext(), R.style.gridHeaderStyle);
                        }
                        // The header uses the variable's text, rendered as HTML, and falls back to
                        // the variable name when that text is empty.
                        textView.setText(Html.fromHtml(column.VariableText.equals("") ? column.VariableName : column.VariableText));
                        textView.setEllipsize(TextUtils.TruncateAt.END);
                        textView.setMaxLines(2);
                        textView.setLayoutParams(layoutParams);
                        textView.setMaxWidth(200);
                        columnSelectedLayout.addView(textView);
                    }

                }
            }
            recyclerView.setAdapter(adapter);
            // This closes the shared spinner opened before the load, at the end of the
            // RespondentsTask and RespondentAnswerTask chain.
            if (pDialog != null)
                pDialog.dismiss();
            super.onPostExecute(o);
        }

        /**
         * Returns "Update Survey" when no options were loaded for the variable, for instance when
         * its question file is absent from the current questionnaire version. Category answers
         * become their option labels, each prefixed by two spaces. For example, codes {"1","3"}
         * with labels Yes and Maybe give "  Yes  Maybe", in set order. Other answers show the last
         * value the set iterates.
         */
        private String getAnswerText(HashSet<String> strings, String variableName, boolean isCategory) {
            String text = "Update Survey";
            if (variableOptMap.containsKey(variableName)) {
                text = "";

                HashMap<String, String> options = (HashMap<String, String>) variableOptMap.get(variableName);

                if (isCategory) {
                    for (String str : strings) {
                        String optText = options.get(str);
                        text += "  " + optText;
                    }
                } else {
                    for (String str : strings) {
                        text = str;
                    }
                }

            }

            return text;
        }

        /**
         * Reads the question file under the project's current questionnaire version, not the
         * respondent's own version. For each variable in it, the map stores option code to its
         * "en-us" label under the variable name plus any iteration suffix. Existing entries are
         * kept. A JSON error stops the scan, keeping the entries added before it.
         */
        private void loadMap(String quesGUID, int iteration) {

            String path = FileRepo.PATH_QUESTIONNAIRE + File.separator + project.CurrentQreVersion + File.separator + "Questions" + File.separator + quesGUID + ".json";
            if (fileRepo.isFileExists(path)) {
                String data = fileRepo.readFile(path);
                try {
                    JSONObject variables = new JSONObject(data).getJSONObject("Variables");
                    Iterator<String> keys = variables.keys();
                    while (keys.hasNext()) {
                        String varId = keys.next();
                        JSONObject variable = variables.getJSONObject(varId);
                        String variableName = variable.getString("Name");
                        if (iteration > -1)
                            variableName += "." + iteration;
                        if (!variableOptMap.containsKey(variableName)) {
                            JSONObject options = variable.getJSONObject("Options");
                            Iterator<String> optCodes = options.keys();
                            HashMap<String, String> optTextMap = new HashMap<>();
                            while (optCodes.hasNext()) {
                                String optCode = optCodes.next();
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

}
