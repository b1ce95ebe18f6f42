/*
 * Drives the Review tab, pager page 1 of the anonymous project: downloading reviews, listing them
 * with selected columns and search, launching a review, cancelling, downloading media and syncing.
 * setUp switches the pager and keeps the tab and its list, so tests and assertRow read rows
 * directly. Every test downloads reviews before acting on rows. history reads the per-RID JSON
 * that the server side writes under AppRun.uploads. Its TabReviewStatus is 2 after download, 4
 * after cancel and 3 after sync.
 */
package com.solvito.cloud.offline;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.fragments.LaunchFragment;
import com.solvito.cloud.offline.fragments.ReviewFragment;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Review;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Review tab of the anonymous project against the server stand-in (reviews 5001 with
 * media, 5002 without).
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewTabTest
{
    private Activity project;
    private View tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception
    {
        AppRun.setUp();
        project = AppRun.projectScreen(AppRun.ANONYMOUS);
        ((ViewPager) project.findViewById(R.id.project_pager)).setCurrentItem(1);
        AppRun.runTasks();
        tab = AppRun.tab(project, ReviewFragment.class);
        // The list view is kept for the whole test; later asserts read its adapter as rows change.
        list = (RecyclerView) tab.findViewById(R.id.myList);
    }

    @Test
    public void downloadStoresReviewsAndListsThemWithSelectedColumns() throws Exception
    {
        // The column values read option texts from the downloaded questionnaire (Launch tab).
        AppRun.click(AppRun.tab(project, LaunchFragment.class), R.id.update_survey);
        // Q1 of type 1 is shown as an option text, and Q2 of type 3 as the answer's own text.
        new FileRepo(project).setSelectedColumns(Arrays.asList(column("Q1", "1", "e501"), column("Q2", "3", "e502")));

        AppRun.click(tab, R.id.download_reviews);

        // A first download reports both reviews and writes one JSON file per RID into the review
        // folder.
        assertEquals("2 out of 2 respondents downloaded.", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(FileRepo.PATH_REVIEW, "5001.json").exists());
        assertTrue(new File(FileRepo.PATH_REVIEW, "5002.json").exists());
        List<Review> rows = DBRepo.getInstance(project).getReviewRespondents(AppRun.USER, AppRun.ANONYMOUS);
        assertEquals(2, rows.size());
        String history = history(5001);
        // The FetchedOn sent to the server matches the one stored with the first review row.
        assertTrue(history, history.contains("\"FetchedOn\":\"" + rows.get(0).FetchedOn + "\""));
        assertTrue(history, history.contains("\"TabReviewStatus\":2"));

        assertEquals(2, list.getAdapter().getItemCount());
        assertRow(0, "5001", "NotDone");
        View row = AppRun.row(list, 0);
        // The row shows the questionnaire version, 1.
        assertEquals("1", AppRun.text(row, R.id.txt_version));
        ViewGroup cells = (ViewGroup) row.findViewById(R.id.column_row_layout);
        // An option text is shown with two leading spaces, while the type-3 text cell is shown as
        // stored.
        assertEquals("  Satisfied", ((TextView) cells.getChildAt(0)).getText().toString());
        assertEquals("Quick service at the desk", ((TextView) cells.getChildAt(1)).getText().toString());
        assertRow(1, "5002", "NotDone");

        // The search narrows the list; an empty query brings every row back.
        // The search box in the action bar: the pager shows the menu of the selected tab only.
        SearchView search = AppRun.find(project.getWindow().getDecorView(), SearchView.class);
        // The search box must be expanded before setQuery takes effect; the count below changes
        // without running tasks.
        search.findViewById(R.id.search_button).performClick();
        search.setQuery("5002", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(0, "5002", "NotDone");
        search.setQuery("", false);
        assertEquals(2, list.getAdapter().getItemCount());
        // The row the search moved down acts on its own respondent (5002 has no media).
        AppRun.click(AppRun.row(list, 1), R.id.ic_download_media);
        assertEquals("No Media found for this respondent.", ShadowToast.getTextOfLatestToast());

        // A second download keeps the rows held locally.
        AppRun.click(tab, R.id.download_reviews);
        assertEquals("0 out of 2 respondents downloaded.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DBRepo.getInstance(project).getReviewRespondents(AppRun.USER, AppRun.ANONYMOUS).size());
    }

    @Test
    public void launchDownloadsQuestionnaireOpensReviewAndAcceptShowsInRow() throws Exception
    {
        AppRun.click(tab, R.id.download_reviews);
        // No questionnaire is on disk yet; launching the review fetches it.
        assertFalse(new File(FileRepo.PATH_QUESTIONNAIRE, "1").exists());

        LaunchSurveyActivity survey = review(0, 2);

        assertTrue(new File(FileRepo.PATH_QUESTIONNAIRE, "1/surveyproperties.json").exists());
        // The review screen is started with mode 3.
        assertEquals(3, survey.getIntent().getIntExtra("mode", 0));
        // The saved answer is written into the review's local file.
        assertTrue(new FileRepo(project).readFile(FileRepo.PATH_REVIEW + "/5001.json").contains("Reviewed"));
        // Only the reviewed row turns Accepted; the other stays NotDone.
        assertRow(0, "5001", "Accepted");
        assertRow(1, "5002", "NotDone");
    }

    @Test
    public void cancelRemovesRespondentAndTellsServer() throws Exception
    {
        AppRun.click(tab, R.id.download_reviews);

        // Cancelling removes the row and its local file and reports status 4 to the server.
        AppRun.click(AppRun.row(list, 0), R.id.btn_cancel);

        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(0, "5002", "NotDone");
        assertFalse(new File(FileRepo.PATH_REVIEW, "5001.json").exists());
        assertTrue(history(5001).contains("\"TabReviewStatus\":4"));

        // With a link the test expects to fail, cancelling the remaining row shows the connection
        // error.
        DBRepo.getInstance(project).updateLink("http://127.0.0.1:1/");
        AppRun.click(AppRun.row(list, 0), R.id.btn_cancel);
        assertEquals("Error while cancelling respondent. Check Internet Connection.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondCancelWhileTheFirstReloadsCancelsTheTappedRespondent() throws Exception
    {
        AppRun.click(tab, R.id.download_reviews);
        // The second row's view is kept before the first cancel. After the list reloads, that same
        // view must still cancel its own respondent, 5002.
        View second = AppRun.row(list, 1);
        AppRun.row(list, 0).findViewById(R.id.btn_cancel).performClick();
        // The first runBackground runs the cancel's request.
        AppRun.runBackground();
        // The reload that follows the first cancel has read the database; its rows are not shown yet.
        AppRun.runBackground();
        // Both rows are still shown because the reload has not yet been published to the list.
        assertEquals(2, list.getAdapter().getItemCount());

        AppRun.click(second, R.id.btn_cancel);

        assertEquals(0, list.getAdapter().getItemCount());
        // The second cancel reaches the server for 5002, and the list ends empty.
        assertTrue(history(5002).contains("\"TabReviewStatus\":4"));
    }

    @Test
    public void mediaIsUnzippedIntoReviewMediaOrReportedAbsent() throws Exception
    {
        AppRun.click(tab, R.id.download_reviews);

        AppRun.click(AppRun.row(list, 0), R.id.ic_download_media);
        assertEquals("Media downloaded Successfully", ShadowToast.getTextOfLatestToast());
        // Review 5001's media is unzipped into its own folder under the review media path.
        assertTrue(new File(FileRepo.PATH_MEDIA_REVIEW, "5001/interview-note.txt").exists());

        AppRun.click(AppRun.row(list, 1), R.id.ic_download_media);
        assertEquals("No Media found for this respondent.", ShadowToast.getTextOfLatestToast());
        // For 5002, no media folder is created.
        assertFalse(new File(FileRepo.PATH_MEDIA_REVIEW, "5002").exists());
    }

    @Test
    public void syncUploadsReviewedRespondentWithMediaAndRowLeaves() throws Exception
    {
        AppRun.click(tab, R.id.download_reviews);
        AppRun.click(AppRun.row(list, 0), R.id.ic_download_media);
        // The first review is saved with status 3 after its media has been downloaded.
        review(0, 3);

        AppRun.click(tab, R.id.sync_respondent);

        // Only the reviewed respondent is synced, out of the two held.
        assertEquals("1 out of 2 respondents synced.", ShadowToast.getTextOfLatestToast());
        Path uploads = AppRun.uploads.resolve(AppRun.ANONYMOUS);
        assertTrue(new String(Files.readAllBytes(uploads.resolve("reviewed/5001.json")), "UTF-8").contains("Reviewed"));
        // The downloaded media is uploaded with the review, and TabReviewStatus 3 is reported.
        assertTrue(Files.exists(uploads.resolve("media/5001/interview-note.txt")));
        assertTrue(history(5001).contains("\"TabReviewStatus\":3"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertRow(0, "5002", "NotDone");
        // After sync, the review file and its media folder are removed locally, and only 5002
        // stays listed.
        assertFalse(new File(FileRepo.PATH_REVIEW, "5001.json").exists());
        assertFalse(new File(FileRepo.PATH_MEDIA_REVIEW, "5001").exists());
    }

    /**
     * Launches the row's review, saves it through the engine interface with the given
     * BackCheckStatus and hands the survey screen's result back to the tab.
     */
    private LaunchSurveyActivity review(int position, int status) throws Exception
    {
        AppRun.click(AppRun.row(list, position), R.id.btn_launch);
        LaunchSurveyActivity survey = AppRun.next(project);
        LaunchSurveyActivity.SurveyBridge bridge = AppRun.bridge(survey);
        String launch = bridge.getLaunch();
        // Fails unless the engine is launched in mode 3 with the review's existing answer text.
        assertTrue(launch, launch.contains("\"mode\":3") && launch.contains("Quick service at the desk"));
        // Saves Q2 as "Reviewed", the word the tests then look for in the review file and in the
        // upload.
        bridge.save("{\"FlowList\":[],\"Answers\":{\"Q2\":{\"VariableName\":\"Q2\",\"Values\":[\"Reviewed\"]}}}", status);
        // Lets the save's work finish before the result is handed back to the tab.
        AppRun.runTasks();
        AppRun.returnTo(project, survey);
        return survey;
    }

    private static Column column(String name, String type, String questionEnd)
    {
        Column column = new Column();
        column.VariableName = name;
        column.VariableText = name;
        column.VariableType = type;
        // QuesGUID is the shared prefix followed by questionEnd.
        column.QuesGUID = "b7e1c0d4-1a2b-4c3d-8e9f-a1b2c3d4" + questionEnd;
        return column;
    }

    private void assertRow(int position, String rid, String status)
    {
        View row = AppRun.row(list, position);
        // Checks the row's RID and status texts at the given position.
        assertEquals(rid, AppRun.text(row, R.id.txt_survey_id));
        assertEquals(status, AppRun.text(row, R.id.txt_status));
    }

    private static String history(int rid) throws Exception
    {
        // Reads the history file for this RID under the anonymous project's uploads as UTF-8.
        return new String(Files.readAllBytes(AppRun.uploads.resolve(AppRun.ANONYMOUS).resolve("history/" + rid + ".json")), "UTF-8");
    }
}
