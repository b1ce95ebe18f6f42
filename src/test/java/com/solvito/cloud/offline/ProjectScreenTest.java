/*
 * Drives the Launch tab of a project screen under Robolectric and checks the results in toasts,
 * files under the FileRepo paths, Respondent rows in the database and the tab's list. open must
 * run first because it binds the project, tab and db fields that every helper reads. prepare then
 * updates the survey, and for the sampled project also downloads samples. sampleList and
 * launchSample walk into the survey screen, and save writes answers through the engine bridge and
 * hands each screen's result back up the chain to the project screen.
 */
package com.solvito.cloud.offline;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.activities.SampleListActivity;
import com.solvito.cloud.offline.fragments.LaunchFragment;
import com.solvito.cloud.offline.models.Respondent;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Launch tab of the project screen, driven through its buttons and rows against
 * the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ProjectScreenTest
{
    /**
     * Answers JSON for question Q1 with value "1"; the anonymous tests expect the list to show it
     * as the option text "Satisfied".
     */
    private static final String SATISFIED = "{\"Answers\":{\"Q1\":{\"QuestionID\":\"b7e1c0d4-1a2b-4c3d-8e9f-a1b2c3d4e501\",\"VariableName\":\"Q1\",\"VariableType\":1,\"Values\":[\"1\"]}}}";
    /**
     * Answers JSON for Q1 with value "4", used on the sampled project; the sync test looks for
     * these Values in the uploaded respondent file.
     */
    private static final String PEOPLE = "{\"Answers\":{\"Q1\":{\"QuestionID\":\"d2f4a6b8-3c5e-4f70-9182-a3b4c5d6e703\",\"VariableName\":\"Q1\",\"VariableType\":4,\"Values\":[\"4\"]}}}";

    /**
     * These three fields stay null until open runs, so every test calls open or prepare before
     * using a helper.
     */
    private AppCompatActivity project;
    private View tab;
    private DBRepo db;

    @Before
    public void setUp() throws Exception
    {
        AppRun.setUp();
    }

    private void open(String guid) throws Exception
    {
        // The tab is the root view of the LaunchFragment, and the database is reached with the
        // project screen as its context.
        project = (AppCompatActivity) AppRun.projectScreen(guid);
        tab = AppRun.tab(project, LaunchFragment.class);
        db = DBRepo.getInstance(project);
    }

    /**
     * Update Survey, then (sample projects) Download Samples.
     */
    private void prepare(String guid) throws Exception
    {
        open(guid);
        AppRun.click(tab, R.id.update_survey);
        // Only the sampled project has samples to download; the anonymous project stops after
        // Update Survey.
        if (guid.equals(AppRun.SAMPLED))
        {
            AppRun.click(tab, R.id.download_samples);
        }
    }

    private SampleListActivity sampleList() throws Exception
    {
        // On the sampled project, Launch opens the sample list rather than the survey, and next
        // returns that started activity.
        AppRun.click(tab, R.id.launchButton);
        return AppRun.next(project);
    }

    private LaunchSurveyActivity launchSample(SampleListActivity samples, int position) throws Exception
    {
        // Presses the launch button inside the row at this position, so after a search, position 0
        // is the first filtered row rather than the first sample.
        AppRun.row(samples.findViewById(R.id.sample_list_recycler), position).findViewById(R.id.btn_sample_launch).performClick();
        return AppRun.next(samples);
    }

    /**
     * Saves through the engine interface and returns to the project screen (through the sample list).
     */
    private void save(Activity survey, String answers, int status, Activity... via)
    {
        // The survey's result goes first to each caller in via, in the order given, and finally to
        // the project. For example, save(survey, PEOPLE, 2, samples) hands survey to samples, then
        // samples to project.
        AppRun.bridge(survey).save(answers, status);
        Activity finished = survey;
        for (Activity caller : via)
        {
            AppRun.returnTo(caller, finished);
            finished = caller;
        }
        AppRun.returnTo(project, finished);
    }

    private RecyclerView list()
    {
        return tab.findViewById(R.id.myList);
    }

    /**
     * The view's texts, each followed by "|".
     */
    private static String texts(View view)
    {
        // Joining texts "1" and "Completed" gives "1|Completed|". The trailing bar lets
        // contains("X|") match a whole text rather than a prefix.
        return String.join("|", AppRun.texts(view)) + "|";
    }

    private long respondentField(String field, String guid, int rid)
    {
        // Only rows with IsTest = 1 are read; the assertTrue fails the test when no row matches,
        // and try-with-resources closes the cursor.
        try (Cursor cursor = db.getReadableDatabase().rawQuery("select " + field + " from Respondent where ProjectGUID = ? and RID = ? and IsTest = 1", new String[]{guid, String.valueOf(rid)}))
        {
            assertTrue(cursor.moveToFirst());
            // Returns the first column of the first row; SyncedOn reads as 0 when the respondent
            // has not been synced.
            return cursor.getLong(0);
        }
    }

    @Test
    public void updateSurveyPutsTheQuestionnaireOnDiskAfterLaunchAskedForIt() throws Exception
    {
        // Launch before any update only shows a toast and starts no screen.
        open(AppRun.ANONYMOUS);
        AppRun.click(tab, R.id.launchButton);
        assertEquals("Please Update Survey before Launch.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(project).getNextStartedActivity());
        // Points the project at a link the test expects to fail, so Update Survey reports an error
        // and writes no version-1 questionnaire folder.
        db.updateLink("http://127.0.0.1:1/");
        AppRun.click(tab, R.id.update_survey);
        assertEquals("Error while Updating Survey. Please try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(FileRepo.PATH_QUESTIONNAIRE, "1").exists());
        // Restores the working server link before the successful update.
        db.updateLink(AppRun.url());

        AppRun.click(tab, R.id.update_survey);

        assertEquals("Survey has been Successfully Updated.", ShadowToast.getTextOfLatestToast());
        String version = FileRepo.PATH_QUESTIONNAIRE + "/1/";
        // A successful update writes the question file, the survey properties and the engine's
        // index.html.
        assertTrue(new File(version + "Questions/b7e1c0d4-1a2b-4c3d-8e9f-a1b2c3d4e501.json").exists());
        assertTrue(new File(version + "surveyproperties.json").exists());
        assertTrue(new File(FileRepo.PATH_ENGINE, "index.html").exists());
        // The downloaded surveyTree.json is copied byte for byte into the columns file that the
        // list headers read.
        assertEquals(new String(Files.readAllBytes(new File(version + "surveyTree.json").toPath())), new String(Files.readAllBytes(new File(FileRepo.PATH_COLUMNS_SURVEY).toPath())));
        // The project row records when the questionnaire was downloaded.
        assertNotNull(db.getProject(AppRun.ANONYMOUS, AppRun.USER).QreDownloadedOn);
    }

    @Test
    public void downloadSamplesStoresTwoRowsPerSampleAndDropsLeftovers() throws Exception
    {
        open(AppRun.SAMPLED);
        // Launch is not clickable until the sampled project holds samples.
        assertFalse(tab.findViewById(R.id.launchButton).isClickable());
        // RID 9999 is inserted before the download; the next assert shows only 2001 to 2003
        // remain, so leftovers are dropped.
        db.insertRespondent(new Respondent(AppRun.USER, AppRun.SAMPLED, 1, 9999));

        AppRun.click(tab, R.id.download_samples);

        assertEquals("[2001, 2002, 2003]", db.getRIDs(AppRun.USER, AppRun.SAMPLED, 1, -1).toString());
        // Three rows are stored under each of the two values queried, one per sample.
        assertEquals(3, db.getSampleList(AppRun.USER, AppRun.SAMPLED, 1).size());
        assertEquals(3, db.getSampleList(AppRun.USER, AppRun.SAMPLED, 2).size());
        assertTrue(new String(Files.readAllBytes(new File(FileRepo.PATH_SAMPLES, "2002.json").toPath())).contains("Ben Okafor"));
        // Launch becomes clickable once samples are held.
        assertTrue(tab.findViewById(R.id.launchButton).isClickable());
    }

    @Test
    public void samplesHeldLocallyKeepLaunchOnWhenTheServerIsUnreachable() throws Exception
    {
        prepare(AppRun.SAMPLED);
        // After samples are already held, a failing download must not turn Launch off again.
        db.updateLink("http://127.0.0.1:1/");

        AppRun.click(tab, R.id.download_samples);

        assertTrue(tab.findViewById(R.id.launchButton).isClickable());
    }

    @Test
    public void sampleListShowsQuestionAndOptionTextsFindsByAnswerAndLaunchesTheSample() throws Exception
    {
        prepare(AppRun.SAMPLED);
        SampleListActivity samples = sampleList();
        assertEquals("3 Samples", ShadowToast.getTextOfLatestToast());
        // Headers carry question texts; row cells carry answer texts, and an option text is shown
        // with two leading spaces.
        String headers = texts(samples.findViewById(R.id.sample_var_layout)), first = texts(AppRun.row(samples.findViewById(R.id.sample_list_recycler), 0));
        assertTrue(headers, headers.contains("Household name|") && headers.contains("Region|"));
        assertTrue(first, first.contains("Asha Rao|") && first.contains("  North|"));

        ((SearchView) samples.findViewById(R.id.search_samples)).setQuery("south", true);
        // Lets the filter's result reach the list before it is counted.
        AppRun.runTasks();

        RecyclerView found = samples.findViewById(R.id.sample_list_recycler);
        assertEquals(1, found.getAdapter().getItemCount());
        assertTrue(texts(AppRun.row(found, 0)).contains("Ben Okafor|"));
        LaunchSurveyActivity survey = launchSample(samples, 0);
        // The launch intent carries the sample's RID and its sample id, and the engine's launch
        // JSON carries the RID as a number.
        assertEquals("2002", survey.getIntent().getStringExtra("rid"));
        assertEquals("S-2002", survey.getIntent().getStringExtra("smpid"));
        assertTrue(AppRun.bridge(survey).getLaunch().contains("\"rid\":2002"));
    }

    @Test
    public void sampleListShowsTheCodesOfACategoryWhoseQuestionFileIsMissing() throws Exception
    {
        prepare(AppRun.SAMPLED);
        // Removes one question file from version 1. The row then shows the stored code "1" with
        // the same two-space prefix instead of an option text.
        assertTrue(new File(FileRepo.PATH_QUESTIONNAIRE + "/1/Questions/d2f4a6b8-3c5e-4f70-9182-a3b4c5d6e702.json").delete());
        SampleListActivity samples = sampleList();
        assertEquals("3 Samples", ShadowToast.getTextOfLatestToast());
        String first = texts(AppRun.row(samples.findViewById(R.id.sample_list_recycler), 0));
        assertTrue(first, first.contains("  1|"));
    }

    @Test
    public void anonymousSurveySavedThroughTheEngineShowsInTheLaunchList() throws Exception
    {
        prepare(AppRun.ANONYMOUS);
        // Writes the selected columns so the list shows a Q1 column headed Satisfaction.
        new FileRepo(project).writeToFile(FileRepo.PATH_COLUMNS_SELECTED, "[{\"VariableName\":\"Q1\", \"VariableText\":\"Satisfaction\", \"VariableType\":\"1\", \"QuesGUID\":\"b7e1c0d4-1a2b-4c3d-8e9f-a1b2c3d4e501\"}]");
        AppRun.click(tab, R.id.launchButton);
        LaunchSurveyActivity survey = AppRun.next(project);
        String launch = AppRun.bridge(survey).getLaunch();
        // A new respondent's launch points at the version-1 questionnaire folder and carries no
        // answers.
        assertTrue(launch, launch.contains("\"questionnaire\":\"" + FileRepo.PATH_QUESTIONNAIRE + "/1\""));
        assertFalse(launch.contains("answers"));
        // Starting a recording creates the live media folder for RID 1.
        assertTrue(AppRun.bridge(survey).startRecording());
        assertTrue(new File(FileRepo.PATH_MEDIA_LIVE, "1").isDirectory());

        // Status 2 is saved; the list then shows the respondent as Completed.
        save(survey, SATISFIED, 2);

        // The test expects the survey screen to finish with result code 106.
        assertEquals(106, shadowOf(survey).getResultCode());
        assertTrue(new String(Files.readAllBytes(new File(FileRepo.PATH_DATA_LIVE, "1.json").toPath())).contains("\"Values\":[\"1\"]"));
        assertEquals(2, respondentField("SurveyStatus", AppRun.ANONYMOUS, 1));
        assertEquals("Satisfaction|", texts(tab.findViewById(R.id.column_selected_layout)));
        View row = AppRun.row(list(), 0);
        // The row's texts are RID, status, a middle part matched by .*, then the Q1 column value.
        assertTrue(texts(row), texts(row).matches("1\\|Completed\\|.*\\|1\\|  Satisfied\\|"));
        // A completed respondent cannot be launched again from the list.
        assertFalse(row.findViewById(R.id.btn_launch).isEnabled());
    }

    @Test
    public void partialRespondentResumesWithItsAnswersOrOffersItsQuestionnaire() throws Exception
    {
        prepare(AppRun.ANONYMOUS);
        AppRun.click(tab, R.id.launchButton);
        // Status 1 is saved, which the list shows as Partial.
        save(AppRun.next(project), SATISFIED, 1);
        View row = AppRun.row(list(), 0);
        assertTrue(texts(row).startsWith("1|Partial|"));

        row.findViewById(R.id.btn_launch).performClick();
        LaunchSurveyActivity resumed = AppRun.next(project);
        assertEquals("1", resumed.getIntent().getStringExtra("rid"));
        // Resuming hands the saved answers to the engine with an empty FlowList.
        assertTrue(AppRun.bridge(resumed).getLaunch().contains("\"answers\":{\"FlowList\":[],\"Answers\":{\"Q1\":"));

        // Moving the version folder into the temp folder makes the questionnaire missing, so
        // Launch offers a dialog and starts no screen.
        assertTrue(new File(FileRepo.PATH_QUESTIONNAIRE, "1").renameTo(new File(FileRepo.PATH_TEMP, "1")));
        AppRun.row(list(), 0).findViewById(R.id.btn_launch).performClick();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Questionnaire files missing, click OK  to download necessary files.", ((TextView) offer.findViewById(R.id.text_message)).getText());
        assertNull(shadowOf(project).getNextStartedActivity());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the download started by OK finish before its files are checked.
        AppRun.runTasks();
        assertTrue(new File(FileRepo.PATH_QUESTIONNAIRE + "/1/surveyproperties.json").exists());
        assertEquals("Survey has been Successfully Updated.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void launchListSearchFindsRespondentsByStatus() throws Exception
    {
        prepare(AppRun.ANONYMOUS);
        AppRun.click(tab, R.id.launchButton);
        save(AppRun.next(project), SATISFIED, 1);
        AppRun.click(tab, R.id.launchButton);
        save(AppRun.next(project), SATISFIED, 2);
        // What the filter's worker thread runs leaves the shown list as it is.
        Method filtering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        filtering.setAccessible(true);
        filtering.invoke(((Filterable) list().getAdapter()).getFilter(), "complete");
        assertEquals(2, list().getAdapter().getItemCount());

        // The Launch tab's search box: the first in the action bar.
        SearchView search = AppRun.find(project.getWindow().getDecorView(), SearchView.class);
        // The search view must be expanded with its search button before setQuery takes effect in
        // the box.
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        search.setQuery("complete", false);
        AppRun.runTasks();

        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(texts(AppRun.row(list(), 0)).startsWith("2|Completed|"));
    }

    @Test
    public void syncUploadsCompletedRespondentWithRecordingButNotPartial() throws Exception
    {
        prepare(AppRun.SAMPLED);
        SampleListActivity samples = sampleList();
        LaunchSurveyActivity survey = launchSample(samples, 0);
        // Recording is started and stopped, then a 3-byte file is written into RID 2001's live
        // media folder; the upload size check expects exactly those 3 bytes.
        AppRun.bridge(survey).startRecording();
        AppRun.bridge(survey).stopRecording();
        Files.write(new File(FileRepo.PATH_MEDIA_LIVE + "/2001", "answer.mp4").toPath(), new byte[]{1, 2, 3});
        // The first sample is saved as completed and its result travels back through the sample
        // list.
        save(survey, PEOPLE, 2, samples);
        samples = sampleList();
        // The sample launched from a fresh list is saved as partial; the asserts below find it as
        // RID 2002.
        save(launchSample(samples, 0), PEOPLE, 1, samples);

        AppRun.click(tab, R.id.sync_respondent);

        // Only the completed respondent is counted and synced; the partial one is left out of the
        // total.
        assertEquals("1 out of 1 respondents synced.", ShadowToast.getTextOfLatestToast());
        Path upload = AppRun.uploads.resolve(AppRun.SAMPLED);
        assertTrue(new String(Files.readAllBytes(upload.resolve("respondents/2001.json"))).contains("\"Values\":[\"4\"]"));
        assertEquals(3, Files.size(upload.resolve("media/2001/answer.mp4")));
        // After sync, the respondent's data file leaves the live folder and is kept in the project
        // backup folder.
        assertFalse(new File(FileRepo.PATH_DATA_LIVE, "2001.json").exists());
        assertTrue(new File(FileRepo.PATH_PROJECT_BACKUP, "2001.json").exists());
        // SyncedOn is set for the synced RID and stays 0 for the partial one.
        assertTrue(respondentField("SyncedOn", AppRun.SAMPLED, 2001) > 0);
        assertEquals(0, respondentField("SyncedOn", AppRun.SAMPLED, 2002));
        assertNotNull(db.getProject(AppRun.SAMPLED, AppRun.USER).LastDataCollectionSyncedOn);
        // The list keeps only the partial row.
        assertEquals(1, list().getAdapter().getItemCount());
        assertTrue(texts(AppRun.row(list(), 0)).startsWith("2|Partial|"));
    }

    @Test
    public void failedSyncIsReportedAndSyncedRowLeavesTheListOnTheUiThread() throws Exception
    {
        prepare(AppRun.ANONYMOUS);
        AppRun.click(tab, R.id.launchButton);
        save(AppRun.next(project), SATISFIED, 2);
        // With a failing link, the sync toast reports zero of one respondent synced.
        db.updateLink("http://127.0.0.1:1/");
        AppRun.click(tab, R.id.sync_respondent);
        assertEquals("Sync failed. 0 out of 1 respondents synced.", ShadowToast.getTextOfLatestToast());
        db.updateLink(AppRun.url());

        // A plain performClick is used here so the background queue can be stepped by hand. The
        // first runBackground runs the sync itself.
        tab.findViewById(R.id.sync_respondent).performClick();
        AppRun.runBackground();
        // The reload that follows the sync has read the database; its rows are not shown yet.
        AppRun.runBackground();
        // The list still shows the old row until the UI-thread work runs; after runTasks the
        // synced row is gone.
        assertEquals(1, list().getAdapter().getItemCount());
        AppRun.runTasks();
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void partialRespondentSyncsWhenTheQuestionnaireAllowsIt() throws Exception
    {
        prepare(AppRun.ANONYMOUS);
        AppRun.click(tab, R.id.launchButton);
        // The anonymous questionnaire here lets a partial respondent sync, unlike the sampled
        // project above.
        save(AppRun.next(project), SATISFIED, 1);

        AppRun.click(tab, R.id.sync_respondent);

        assertEquals("1 out of 1 respondents synced.", ShadowToast.getTextOfLatestToast());
        // The uploaded file is named by the id getMediaIdToSync returns for RID 1, not by the RID.
        int id = db.getMediaIdToSync(AppRun.USER, AppRun.ANONYMOUS, 1);
        assertTrue(Files.exists(AppRun.uploads.resolve(AppRun.ANONYMOUS + "/respondents/" + id + ".json")));
        // Once synced, the partial row leaves the list.
        assertEquals(0, list().getAdapter().getItemCount());
    }
}
