/*
 * Robolectric tests of the main screen, reached through AppRun.mainScreen, which logs USER in
 * online against the local test server with its two projects. selectTab picks a TabLayout position
 * and runs pending tasks; the tests use 0 for Home, 1 for Archive and 2 for Info. list() looks up
 * myList again on each call, because Home and Archive are both read through it after tab switches.
 * The tests cover search, the project info dialog, null dates, pull-to-refresh, archiving, a
 * dialog left open during a tab switch, notifications after questionnaire downloads, and the Info
 * tab.
 */
package com.solvito.cloud.offline;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;

import com.solvito.cloud.offline.activities.NotificationActivity;
import com.solvito.cloud.offline.activities.ProjectActivity;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's Home, Archive, Notifications and Info.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
    /**
     * The main screen is built anew in setUp for every test.
     */
    private Activity main;

    @Before
    public void setUp() throws Exception
    {
        AppRun.setUp();
        main = AppRun.mainScreen();
    }

    private RecyclerView list()
    {
        return (RecyclerView) main.findViewById(R.id.myList);
    }

    private void selectTab(int position)
    {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(position).select();
        // Running tasks lets the tab's loading work and its posts back to the UI finish before the
        // assertions.
        AppRun.runTasks();
    }

    @Test
    public void homeListsTheServersProjectsSearchesAndOpensThem() throws Exception
    {
        // The two server projects appear as two rows and are also stored in DBRepo under USER.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals(2, DBRepo.getInstance(main).getAllProjects(AppRun.USER).size());

        RecyclerView list = list();
        // The info icon opens the dialog tagged "Project Info Dialog", whose title must match the
        // row's name.
        AppRun.click(AppRun.row(list, 0), R.id.project_info);
        DialogFragment info = (DialogFragment) ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("Project Info Dialog");
        assertEquals(AppRun.text(AppRun.row(list, 0), R.id.txt_name), AppRun.text(info.getView(), R.id.title));
        info.dismiss();

        SearchView search = AppRun.find(main.getWindow().getDecorView(), SearchView.class);
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        // The lowercase query "panel" matches "Household Panel", so filtering ignores case.
        // Passing false means typing alone filters, without submitting.
        search.setQuery("panel", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Household Panel", AppRun.text(AppRun.row(list, 0), R.id.txt_name));

        // open clicks rows until one starts an intent whose ProjectGuid is SAMPLED; the project
        // screen takes its title from the project name.
        Activity project = AppRun.open(main, AppRun.SAMPLED);
        assertTrue(project instanceof ProjectActivity);
        assertEquals("Household Panel", project.getTitle().toString());
    }

    @Test
    public void projectInfoShowsNotAvailableForDatesNeverStored() throws Exception
    {
        // Both date fields are nulled for ANONYMOUS, which the test expects in row 0.
        DBRepo.getInstance(main).updateStringField("QreDownloadedOn", null, AppRun.ANONYMOUS, AppRun.USER);
        DBRepo.getInstance(main).updateStringField("LastDataCollectionSyncedOn", null, AppRun.ANONYMOUS, AppRun.USER);
        // Going to Info and back reloads Home, so the rows read the changed database.
        selectTab(2);
        selectTab(0);
        AppRun.click(AppRun.row(list(), 0), R.id.project_info);
        View info = ((AppCompatActivity) main).getSupportFragmentManager().findFragmentByTag("Project Info Dialog").getView();
        assertEquals(main.getString(R.string.not_available), AppRun.text(info, R.id.text_last_survey_update));
        assertEquals(main.getString(R.string.not_available), AppRun.text(info, R.id.text_last_survey_synced));
    }

    @Test
    public void pullToRefreshRestoresTheServersKioskSettings() throws Exception
    {
        DBRepo db = DBRepo.getInstance(main);
        // The kiosk password is changed only locally, so the refresh must bring back the server's
        // value.
        db.updateStringField("KioskPassword", "changed", AppRun.SAMPLED, AppRun.USER);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.swipeRefreshLayout);
        // The listener is private and read by reflection, so onRefresh can be called the way a
        // swipe would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, so the check that it is false afterwards shows the refresh ran
        // to its end.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        AppRun.runTasks();
        assertFalse(swipe.isRefreshing());
        Project project = db.getProject(AppRun.SAMPLED, AppRun.USER);
        // The server's values, 1 and "Panel2024", overwrite the local change.
        assertEquals(1, project.EnableKiosk);
        assertEquals("Panel2024", project.KioskPassword);
    }

    @Test
    public void archivedProjectMovesToArchiveAndBack() throws Exception
    {
        Activity project = AppRun.open(main, AppRun.SAMPLED);
        // Archiving from the project menu closes the project screen.
        shadowOf(project).clickMenuItem(R.id.action_archive);
        assertTrue(project.isFinishing());

        selectTab(1);
        assertEquals(1, list().getAdapter().getItemCount());
        View row = AppRun.row(list(), 0);
        assertEquals("Household Panel", AppRun.text(row, R.id.project_name));
        // Unarchiving removes the row from the Archive list at once, without a reload.
        row.findViewById(R.id.img_unarchive).performClick();
        assertEquals(0, list().getAdapter().getItemCount());

        selectTab(0);
        // Home lists both projects again.
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void leavingTheArchiveWhileItLoadsClosesItsDialog()
    {
        ((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
        // Only the main looper runs here and the background load does not, so the Archive's
        // loading dialog stays up when Home is selected.
        shadowOf(Looper.getMainLooper()).idle();
        selectTab(0);
        for (Dialog dialog : ShadowDialog.getShownDialogs())
        {
            // Every dialog shown so far must be closed after the switch to Home.
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void notificationsListDownloadsNewestFirst() throws Exception
    {
        Activity project = AppRun.open(main, AppRun.ANONYMOUS);
        // The first update adds the notification for the version 1 download.
        project.findViewById(R.id.update_survey).performClick();
        AppRun.runTasks();
        // With CurrentQreVersion set to 9, the second update is expected to record a failed
        // download of version 9.
        DBRepo.getInstance(main).updateStringField("CurrentQreVersion", "9", AppRun.ANONYMOUS, AppRun.USER);
        AppRun.open(main, AppRun.ANONYMOUS).findViewById(R.id.update_survey).performClick();
        AppRun.runTasks();

        shadowOf(main).clickMenuItem(R.id.action_notifications);
        Activity notifications = AppRun.next(main);
        assertTrue(notifications instanceof NotificationActivity);
        RecyclerView list = (RecyclerView) notifications.findViewById(R.id.myList);
        // Both notifications are listed, newest first, so the version 9 failure is row 0.
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = AppRun.row(list, 0);
        assertEquals("Customer Feedback", AppRun.text(newest, R.id.project_name));
        assertEquals("Questionnaire version 9 download failed.", AppRun.text(newest, R.id.description));
        assertEquals("Questionnaire version 1 downloaded.", AppRun.text(AppRun.row(list, 1), R.id.description));
        // The time is shown relative to now and ends in "ago".
        assertTrue(AppRun.text(newest, R.id.time).endsWith("ago"));
    }

    @Test
    public void infoShowsVersionDeviceAndAbout()
    {
        selectTab(2);
        View info = main.findViewById(R.id.txt_about).getRootView();
        // The Info tab shows the app version and the device model and Android release that Build
        // reports.
        assertEquals("1.0", AppRun.text(info, R.id.version));
        assertEquals(Build.MODEL, AppRun.text(info, R.id.deviceName));
        assertEquals(Build.VERSION.RELEASE, AppRun.text(info, R.id.androidVersion));
        assertEquals(main.getString(R.string.about_text), AppRun.text(info, R.id.txt_about));
    }
}
