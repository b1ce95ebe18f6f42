package com.solvito.cloud.offline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.solvito.cloud.offline.fragments.LaunchFragment;
import com.solvito.cloud.offline.fragments.ReviewFragment;
import com.solvito.cloud.offline.repos.FileRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings sheet of the Launch and Review tabs: mode, language, columns, kiosk launch.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsSheetTest
{
    @Before
    public void setUp() throws Exception
    {
        AppRun.setUp();
    }

    @Test
    public void switchingModeTurnsTheListRedAndLaunchesIntoTheTestFolders() throws Exception
    {
        AppCompatActivity project = updated(AppRun.ANONYMOUS);
        View sheet = sheet(project, LaunchFragment.class);
        assertEquals(View.GONE, sheet.findViewById(R.id.launch_live_layout).getVisibility());
        Dialog sheetDialog = ShadowDialog.getLatestDialog();
        sheet.findViewById(R.id.launch_kiosk_layout).performClick();
        assertSame("kiosk is off for this project", sheetDialog, ShadowDialog.getLatestDialog());
        AppRun.click(sheet, R.id.launch_test_layout);
        View launch = AppRun.tab(project, LaunchFragment.class);
        assertEquals(Color.RED, ((ColorDrawable) launch.findViewById(R.id.fixed_columns_layout).getBackground()).getColor());

        launch.findViewById(R.id.launchButton).performClick();
        Activity survey = AppRun.next(project);
        AppRun.bridge(survey).save("{\"Answers\":{}}", 2);
        AppRun.runTasks();
        assertEquals(1, new File(FileRepo.PATH_DATA_TEST).list().length);
        assertEquals(0, new File(FileRepo.PATH_DATA_LIVE).list().length);
        AppRun.returnTo(project, survey);
        assertEquals(1, list(launch).getAdapter().getItemCount());

        sheet = sheet(project, LaunchFragment.class);
        assertEquals(View.GONE, sheet.findViewById(R.id.launch_test_layout).getVisibility());
        AppRun.click(sheet, R.id.launch_live_layout);
        assertEquals(Color.WHITE, ((ColorDrawable) launch.findViewById(R.id.fixed_columns_layout).getBackground()).getColor());
        assertEquals(0, list(launch).getAdapter().getItemCount());
    }

    @Test
    public void chosenLanguageIsStoredAndHandedToTheEngine() throws Exception
    {
        AppCompatActivity project = (AppCompatActivity) AppRun.projectScreen(AppRun.ANONYMOUS);
        AppRun.click(sheet(project, LaunchFragment.class), R.id.language_layout);
        assertEquals("no questionnaire yet", View.GONE, languages(project).getVisibility());
        ((DialogFragment) project.getSupportFragmentManager().findFragmentByTag("LanguageDialog")).dismiss();

        AppRun.click(AppRun.tab(project, LaunchFragment.class), R.id.update_survey);
        View sheet = sheet(project, LaunchFragment.class);
        AppRun.click(sheet, R.id.language_layout);
        RecyclerView list = languages(project);
        assertEquals(2, list.getAdapter().getItemCount());
        TextView french = (TextView) AppRun.row(list, 1).findViewById(R.id.text);
        assertEquals("Français", french.getText().toString());
        french.performClick();
        AppRun.runTasks();
        assertEquals("Français", AppRun.text(sheet, R.id.selected_language));
        assertEquals("fr-fr", project.getSharedPreferences("CanvasApp", Context.MODE_PRIVATE).getString("Language", null));

        AppRun.tab(project, LaunchFragment.class).findViewById(R.id.launchButton).performClick();
        assertTrue(AppRun.bridge(AppRun.next(project)).getLaunch().contains("\"language\":\"fr-fr\""));
    }

    @Test
    public void selectedAndOrganisedColumnsShowInTheListsAndSurviveReopening() throws Exception
    {
        AppCompatActivity project = updated(AppRun.SAMPLED);
        View launch = AppRun.tab(project, LaunchFragment.class);
        AppRun.click(launch, R.id.download_samples);
        launch.findViewById(R.id.launchButton).performClick();
        Activity samples = AppRun.next(project);
        AppRun.row((RecyclerView) samples.findViewById(R.id.sample_list_recycler), 0).findViewById(R.id.btn_sample_launch).performClick();
        AppRun.bridge(AppRun.next(samples)).save("{\"Answers\":{"
                + "\"Q1\":{\"VariableName\":\"Q1\",\"Values\":[\"4\"]},"
                + "\"Q2\":{\"VariableName\":\"Q2\",\"Values\":[\"1\"]},"
                + "\"HH_Region\":{\"VariableName\":\"HH_Region\",\"Values\":[\"2\"]}}}", 2);

        sheet(project, LaunchFragment.class).findViewById(R.id.column_select_layout).performClick();
        Activity selector = AppRun.next(project);
        assertEquals(Arrays.asList("Q1 - How many people live here?", "Q2 - Which appliances do you own?"), names(selector));
        selector.findViewById(R.id.select_all).performClick();
        assertTrue(box(selector, "Q1").isChecked() && box(selector, "Q2").isChecked());
        selector.findViewById(R.id.clear_all).performClick();
        assertFalse(box(selector, "Q1").isChecked() || box(selector, "Q2").isChecked());
        box(selector, "Q2").performClick();
        SearchView search = (SearchView) selector.findViewById(R.id.search_columns);
        search.setQuery("Members", true);
        AppRun.runTasks();
        assertEquals(Arrays.asList("Q1 - How many people live here?"), names(selector));
        box(selector, "Q1").performClick();
        search.setQuery("", false);
        AppRun.runTasks();
        assertEquals("an empty search shows the whole tree", 2, names(selector).size());
        assertTrue("checks survive the search", AppRun.texts(selector.findViewById(R.id.toolbar)).contains("2 Columns Selected"));
        ((TabLayout) selector.findViewById(R.id.tab_layout)).getTabAt(1).select();
        AppRun.runTasks();
        assertEquals(Arrays.asList("HH_Name - Household name", "HH_Region - Region"), names(selector));
        box(selector, "HH_Region").performClick();
        ((TabLayout) selector.findViewById(R.id.tab_layout)).getTabAt(0).select();
        AppRun.runTasks();
        selector.findViewById(R.id.select_all).performClick();
        save(project, selector);
        assertEquals(Arrays.asList("Appliances", "Members", "Region"), AppRun.texts(header(launch)));

        sheet(project, ReviewFragment.class).findViewById(R.id.column_organise_layout).performClick();
        Activity organiser = AppRun.next(project);
        RecyclerView columns = (RecyclerView) organiser.findViewById(R.id.column_organiser_recycler);
        View first = AppRun.row(columns, 0);
        first.findViewById(R.id.drag_handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(Color.LTGRAY, ((ColorDrawable) first.getBackground()).getColor());
        ItemTouchHelper.Callback drag = callback(columns);
        drag.onMove(columns, columns.getChildViewHolder(first), columns.getChildViewHolder(AppRun.row(columns, 2)));
        // The drop two rows down moves Appliances to the end, so Members and Region shift up.
        assertEquals("Q1 -  Members", AppRun.text(AppRun.row(columns, 0), R.id.variable_text));
        drag.onSwiped(columns.getChildViewHolder(AppRun.row(columns, 0)), ItemTouchHelper.START);
        save(project, organiser);
        assertEquals(Arrays.asList("Region", "Appliances"), AppRun.texts(header(AppRun.tab(project, ReviewFragment.class))));

        project.finish();
        project = AppRun.start(project.getIntent());
        launch = AppRun.tab(project, LaunchFragment.class);
        assertEquals(Arrays.asList("Region", "Appliances"), AppRun.texts(header(launch)));
        assertEquals(Arrays.asList("  South", "  TV"), AppRun.texts(AppRun.row(list(launch), 0).findViewById(R.id.column_row_layout)));
    }

    @Test
    public void organiserDoesNotOverwriteColumnsItCouldNotRead() throws Exception
    {
        AppCompatActivity project = updated(AppRun.ANONYMOUS);
        String unreadable = "[{\"VariableName\":\"Q1\"}]";
        Files.write(Paths.get(FileRepo.PATH_COLUMNS_SELECTED), unreadable.getBytes());
        sheet(project, LaunchFragment.class).findViewById(R.id.column_organise_layout).performClick();
        Activity organiser = AppRun.next(project);
        pressSave(organiser);
        assertFalse(organiser.isFinishing());
        assertEquals(unreadable, new String(Files.readAllBytes(Paths.get(FileRepo.PATH_COLUMNS_SELECTED))));
    }

    @Test
    public void selectorWithoutQuestionnaireKeepsTheStoredColumns() throws Exception
    {
        AppCompatActivity project = (AppCompatActivity) AppRun.projectScreen(AppRun.ANONYMOUS);
        String stored = "[{\"VariableName\":\"Q1\", \"VariableText\":\"Satisfied\", \"VariableType\":\"1\", \"QuesGUID\":\"q1\"}]";
        Files.write(Paths.get(FileRepo.PATH_COLUMNS_SELECTED), stored.getBytes());
        sheet(project, LaunchFragment.class).findViewById(R.id.column_select_layout).performClick();
        save(project, AppRun.next(project));
        assertEquals(stored, new String(Files.readAllBytes(Paths.get(FileRepo.PATH_COLUMNS_SELECTED))));
    }

    @Test
    public void kioskLaunchNeedsTheProjectPassword() throws Exception
    {
        AppCompatActivity project = updated(AppRun.SAMPLED);
        View sheet = sheet(project, LaunchFragment.class);
        assertNull(kiosk(project, sheet, "Panel2023"));
        Intent intent = kiosk(project, sheet, "Panel2024");
        assertTrue(intent.getBooleanExtra("isKiosk", false));
        Activity survey = AppRun.start(intent);
        AppRun.bridge(survey).save("{\"Answers\":{}}", 2);
        AppRun.runTasks();
        assertFalse("kiosk mode stays on the survey", survey.isFinishing());
    }

    private static Intent kiosk(AppCompatActivity project, View sheet, String password)
    {
        sheet.findViewById(R.id.launch_kiosk_layout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input_kiosk_password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.runTasks();
        return shadowOf(project).getNextStartedActivity();
    }

    private static AppCompatActivity updated(String projectGuid) throws Exception
    {
        AppCompatActivity project = (AppCompatActivity) AppRun.projectScreen(projectGuid);
        AppRun.click(AppRun.tab(project, LaunchFragment.class), R.id.update_survey);
        return project;
    }

    private static View sheet(AppCompatActivity project, Class<? extends Fragment> type)
    {
        AppRun.click(AppRun.tab(project, type), R.id.launchSettings);
        return project.getSupportFragmentManager().findFragmentByTag("Dialog").getView();
    }

    private static RecyclerView languages(AppCompatActivity project)
    {
        return (RecyclerView) project.getSupportFragmentManager().findFragmentByTag("LanguageDialog").getView();
    }

    private static RecyclerView list(View tab)
    {
        return (RecyclerView) tab.findViewById(R.id.myList);
    }

    private static ViewGroup header(View tab)
    {
        return (ViewGroup) tab.findViewById(R.id.column_selected_layout);
    }

    private static void save(Activity project, Activity columnScreen)
    {
        pressSave(columnScreen);
        AppRun.returnTo(project, columnScreen);
    }

    private static void pressSave(Activity columnScreen)
    {
        for (View v : views(columnScreen.findViewById(R.id.toolbar)))
        {
            if (v instanceof TextView && "Save".equals(((TextView) v).getText().toString()))
            {
                v.performClick();
            }
        }
        AppRun.runTasks();
    }

    private static ItemTouchHelper.Callback callback(RecyclerView list) throws Exception
    {
        Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(1));
    }

    private static CheckBox box(Activity selector, String name)
    {
        for (View v : views(selector.findViewById(R.id.container_view)))
        {
            if (v.getId() == R.id.variable_text && ((TextView) v).getText().toString().startsWith(name + " - "))
            {
                return (CheckBox) ((View) v.getParent()).findViewById(R.id.checkBox_selector);
            }
        }
        throw new AssertionError(name);
    }

    /**
     * The tree rows shown by the column selector.
     */
    private static List<String> names(Activity selector)
    {
        List<String> names = new ArrayList<>();
        for (View v : views(selector.findViewById(R.id.container_view)))
        {
            if (v.getId() == R.id.variable_text && v.isShown())
            {
                names.add(((TextView) v).getText().toString());
            }
        }
        return names;
    }

    private static List<View> views(View root)
    {
        List<View> views = new ArrayList<>();
        views.add(root);
        for (int i = 0; i < views.size(); i++)
        {
            if (views.get(i) instanceof ViewGroup)
            {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int c = 0; c < group.getChildCount(); c++)
                {
                    views.add(group.getChildAt(c));
                }
            }
        }
        return views;
    }
}
