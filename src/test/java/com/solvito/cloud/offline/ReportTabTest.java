/*
 * Checks the Report tab's four reports over respondents created, synced and reviewed through the
 * app; spinner positions 0 to 3 pick summary, collection, sync and review. setUp opens the
 * anonymous project and updates its survey so that Launch opens the survey screen. Each test calls
 * report to switch to page 2 and pick a report. range fills the from and to pickers and submits,
 * and headers and rows flatten the grid's texts joined by single spaces for comparison.
 */
package com.solvito.cloud.offline;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;

import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.fragments.LaunchFragment;
import com.solvito.cloud.offline.fragments.ReportFragment;
import com.solvito.cloud.offline.fragments.ReviewFragment;
import com.solvito.cloud.offline.repos.DBRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/**
 * The Report tab's summary, collection, sync and review reports and their date range,
 * over respondents collected, synced and reviewed through the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportTabTest
{
    /**
     * Answers with an empty flow and no answers; only the saved status matters to the reports.
     */
    private static final String EMPTY = "{\"FlowList\":[],\"Answers\":{}}";
    /**
     * Today's date in the dd/MM/yyyy form that the report rows show.
     */
    private final String today = new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(Calendar.getInstance().getTime());
    private AppCompatActivity project;

    @Before
    public void setUp() throws Exception
    {
        AppRun.setUp();
        project = (AppCompatActivity) AppRun.projectScreen(AppRun.ANONYMOUS);
        AppRun.click(AppRun.tab(project, LaunchFragment.class), R.id.update_survey);
    }

    @Test
    public void summaryCollectionAndSyncReportsCountCollectedAndSyncedRespondents() throws Exception
    {
        // Statuses 1, 2, 2, 3, 3, 3 give one partial, two completed and three terminated. The sync
        // afterwards marks all six as synced.
        for (int status : new int[]{1, 2, 2, 3, 3, 3})
        {
            // The Launch tab is looked up again on each pass because every save returns to the
            // project screen.
            survey(AppRun.tab(project, LaunchFragment.class), R.id.launchButton).save(EMPTY, status);
        }
        AppRun.click(AppRun.tab(project, LaunchFragment.class), R.id.sync_respondent);

        View report = report(0);
        assertEquals(Arrays.asList("Partial Surveys 1", "Completed Surveys 2", "Terminated Surveys 3", "Synced Surveys 6", "Total Surveys 6"), rows(report));
        report(1);
        assertEquals("Date Complete Partial Terminated", headers(report));
        // The collection grid is ordered Complete, Partial, Terminated, so the row reads today 2 1
        // 3.
        assertEquals(Arrays.asList(today + " 2 1 3"), rows(report));
        report(2);
        assertEquals("Date Complete Terminated Total", headers(report));
        // Total 6 counts the partial respondent as well: 2 completed + 3 terminated + 1 partial.
        assertEquals(Arrays.asList(today + " 2 3 6"), rows(report));
    }

    @Test
    public void reviewReportCountsAcceptedCancelledAndSyncedReviews() throws Exception
    {
        ((ViewPager) project.findViewById(R.id.project_pager)).setCurrentItem(1);
        AppRun.runTasks();
        AppRun.click(AppRun.tab(project, ReviewFragment.class), R.id.download_reviews);
        // Row 0's review is saved with status 2 and row 1's review is cancelled, giving one
        // accepted and one cancelled.
        survey(AppRun.row((RecyclerView) AppRun.tab(project, ReviewFragment.class).findViewById(R.id.myList), 0), R.id.btn_launch).save(EMPTY, 2);
        AppRun.click(AppRun.row((RecyclerView) AppRun.tab(project, ReviewFragment.class).findViewById(R.id.myList), 1), R.id.btn_cancel);
        AppRun.click(AppRun.tab(project, ReviewFragment.class), R.id.sync_respondent);

        View report = report(3);
        assertEquals("Date Accepted Rejected Cancelled", headers(report));
        // One accepted, none rejected, one cancelled, all on today.
        assertEquals(Arrays.asList(today + " 1 0 1"), rows(report));
        assertEquals("1", AppRun.text(report, R.id.synced_value));

        // A range of tomorrow only excludes today's reviews, so no rows remain and the synced
        // count drops to 0.
        range(report, 1);
        assertEquals(Arrays.asList(), rows(report));
        assertEquals("0", AppRun.text(report, R.id.synced_value));
    }

    @Test
    public void dateRangeLimitsReportsAndResetClearsIt() throws Exception
    {
        survey(AppRun.tab(project, LaunchFragment.class), R.id.launchButton).save(EMPTY, 2);
        View report = report(1);

        // A range of today to today keeps the one completed respondent; a range of tomorrow then
        // removes it.
        range(report, 0);
        assertEquals(Arrays.asList(today + " 1 0 0"), rows(report));
        range(report, 1);
        assertEquals(Arrays.asList(), rows(report));
        report(0);
        // The range set on the collection report also applies to the summary, so every count there
        // is 0.
        assertEquals(Arrays.asList("Partial Surveys 0", "Completed Surveys 0", "Terminated Surveys 0", "Synced Surveys 0", "Total Surveys 0"), rows(report));

        AppRun.click(report, R.id.reset);
        // Reset empties both date fields, and the summary counts the completed respondent again.
        assertEquals("", AppRun.text(report, R.id.from_txt) + AppRun.text(report, R.id.to_txt));
        assertEquals("Completed Surveys 1", rows(report).get(1));
    }

    @Test
    public void dateRangeAcrossMonthsComparesDatesNotText() throws Exception
    {
        survey(AppRun.tab(project, LaunchFragment.class), R.id.launchButton).save(EMPTY, 2);
        // Rewrites CreatedOn for every respondent to a mid-January date in dd/MM/yyyy HH:mm:ss.
        DBRepo.getInstance(project).getWritableDatabase().execSQL("update Respondent set CreatedOn = '15/01/2026 10:00:00'");
        View report = report(1);

        // This range runs from a December 20 into the next January. Compared as dd/MM/yyyy text,
        // day "15" sorts before the from-day "20", so the respondent is found only if dates are
        // compared.
        range(report, new GregorianCalendar(2025, Calendar.DECEMBER, 20), new GregorianCalendar(2026, Calendar.JANUARY, 20));
        assertEquals(Arrays.asList("15/01/2026 1 0 0"), rows(report));
        report(0);
        assertEquals("Completed Surveys 1", rows(report).get(1));
        // A February range of that year leaves the January respondent out.
        range(report, new GregorianCalendar(2026, Calendar.FEBRUARY, 1), new GregorianCalendar(2026, Calendar.FEBRUARY, 28));
        assertEquals("Completed Surveys 0", rows(report).get(1));
    }

    /**
     * Clicks the button that opens the survey screen and returns the engine's bridge there.
     */
    private LaunchSurveyActivity.SurveyBridge survey(View parent, int button) throws Exception
    {
        AppRun.click(parent, button);
        // The bridge belongs to the screen that the click started.
        return AppRun.bridge(AppRun.next(project));
    }

    /**
     * The Report tab with the spinner's report at the given position.
     */
    private View report(int position)
    {
        ((ViewPager) project.findViewById(R.id.project_pager)).setCurrentItem(2);
        AppRun.runTasks();
        View report = AppRun.tab(project, ReportFragment.class);
        ((Spinner) report.findViewById(R.id.spinner)).setSelection(position);
        AppRun.runTasks();
        return report;
    }

    /**
     * Picks today plus the given days as from and to date in the calendars' pickers, then submits.
     */
    private static void range(View report, int days)
    {
        Calendar day = Calendar.getInstance();
        // Moves the date by the given number of days: 0 is today and 1 is tomorrow.
        day.add(Calendar.DAY_OF_MONTH, days);
        range(report, day, day);
    }

    private static void range(View report, Calendar from, Calendar to)
    {
        // The from button and picker are handled before the to ones, then Submit applies both.
        int[] buttons = {R.id.from_cal, R.id.to_cal};
        Calendar[] days = {from, to};
        for (int i = 0; i < 2; i++)
        {
            Calendar day = days[i];
            AppRun.click(report, buttons[i]);
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // Calendar.MONTH is zero-based, and updateDate takes the month in the same zero-based
            // form, so it is passed unchanged.
            picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Lets the picker's chosen date reach the tab before the next button is pressed.
            AppRun.runTasks();
        }
        AppRun.click(report, R.id.submit);
    }

    private static String headers(View report)
    {
        // Joins the header cells with spaces, for example "Date Complete Partial Terminated".
        return String.join(" ", AppRun.texts(report.findViewById(R.id.layout_grid_header)));
    }

    private static List<String> rows(View report)
    {
        RecyclerView list = (RecyclerView) report.findViewById(R.id.myList);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            // Each row becomes its cell texts joined by spaces, for example "Partial Surveys 1".
            rows.add(String.join(" ", AppRun.texts(AppRun.row(list, i))));
        }
        return rows;
    }
}
