package com.solvito.cloud.offline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.fragments.DFragment;
import com.solvito.cloud.offline.repos.DBRepo;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stub.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: runs the app as its user does, from the launcher activity, against the server
 * stand-in started in-process on a free port.
 */
public final class AppRun
{
    public static final String USER = "surveyor", PASSWORD = "Survey@123";
    public static final String ANONYMOUS = "3f2c9a1e-5b7d-4e8a-9c61-0d2e7f4a8b13";
    public static final String SAMPLED = "8a41d6c2-97e3-4b0f-a5d8-62c1e9f03b7a";

    private static HttpServer server;
    public static Path uploads;
    private static PausedExecutorService executor;

    private AppRun()
    {
    }

    /**
     * For @Before: a fresh stand-in with an empty upload folder, a fresh database, mounted storage
     * (the device's part) and AsyncTasks that run when runTasks() says so.
     */
    public static void setUp() throws Exception
    {
        if (server != null)
        {
            server.stop(0);
        }
        uploads = Files.createTempDirectory("uploads");
        server = StubServer.start(0, Paths.get("stubs/server/data"), uploads);
        Field instance = DBRepo.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        if (instance.get(null) != null)
        {
            ((DBRepo) instance.get(null)).close();
            instance.set(null, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    public static String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * Runs background tasks and the main looper until neither has work left.
     */
    public static void runTasks()
    {
        do
        {
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (executor.runAll() > 0);
    }

    /**
     * Runs the main looper, then the queued background tasks once; what they post back to the main
     * looper waits for the next call.
     */
    public static void runBackground()
    {
        shadowOf(Looper.getMainLooper()).idle();
        executor.runAll();
    }

    /**
     * What the Android launcher does: resolves the manifest's MAIN/LAUNCHER activity and starts it.
     */
    public static Activity launch() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        ResolveInfo info = context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(context, info.activityInfo.name);
        return start(launcher);
    }

    public static <T extends Activity> T start(Intent intent) throws Exception
    {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        @SuppressWarnings("unchecked")
        T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
        runTasks();
        return activity;
    }

    /**
     * The next activity the given one started, started in turn.
     */
    public static <T extends Activity> T next(Activity from) throws Exception
    {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /**
     * Points the app at the stand-in through the login screen's settings dialog.
     */
    public static void setServer(AppCompatActivity login)
    {
        shadowOf(login).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DFragment) login.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).getView();
        dialog.findViewById(R.id.editButton).performClick();
        ((EditText) dialog.findViewById(R.id.input_urltxt)).setText(url());
        dialog.findViewById(R.id.button_save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void login(Activity login, String user, String password)
    {
        ((EditText) login.findViewById(R.id.input_username)).setText(user);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        runTasks();
    }

    /**
     * Launcher, settings dialog, online login: the main screen of USER.
     */
    public static Activity mainScreen() throws Exception
    {
        AppCompatActivity login = (AppCompatActivity) launch();
        setServer(login);
        login(login, USER, PASSWORD);
        return next(login);
    }

    /**
     * The project screen of the given project, opened from the main screen's Home list.
     */
    public static Activity projectScreen(String projectGuid) throws Exception
    {
        return open(mainScreen(), projectGuid);
    }

    public static Activity open(Activity main, String projectGuid) throws Exception
    {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.myList);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            row(list, i).findViewById(R.id.relLayout).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            if (projectGuid.equals(opened.getStringExtra("ProjectGuid")))
            {
                return start(opened);
            }
        }
        throw new AssertionError("project not listed: " + projectGuid);
    }

    /**
     * The row view at a position, laid out as the list shows it.
     */
    public static View row(RecyclerView list, int position)
    {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The first view of a type in a view tree, such as a menu's action view in the action bar.
     */
    public static <T extends View> T find(View root, Class<T> type)
    {
        if (type.isInstance(root))
        {
            return type.cast(root);
        }
        if (root instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
            {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The view of the project screen's tab that shows a fragment of the given type.
     */
    public static View tab(Activity project, Class<? extends Fragment> type)
    {
        for (Fragment fragment : ((AppCompatActivity) project).getSupportFragmentManager().getFragments())
        {
            if (type.isInstance(fragment))
            {
                return fragment.getView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /**
     * Clicks the view with the given id inside parent, then runs what the click started.
     */
    public static void click(View parent, int id)
    {
        parent.findViewById(id).performClick();
        runTasks();
    }

    /**
     * The survey screen's JavaScript interface, through which the engine page calls the app.
     */
    public static LaunchSurveyActivity.SurveyBridge bridge(Activity survey)
    {
        WebView view = survey.findViewById(R.id.survey_web_view);
        return (LaunchSurveyActivity.SurveyBridge) shadowOf(view).getJavascriptInterface("Android");
    }

    /**
     * What Android does when an activity started for a result finishes: its result goes to the caller.
     */
    public static void returnTo(Activity caller, Activity finished)
    {
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        runTasks();
    }

    /**
     * The text of the TextView with the given id inside parent.
     */
    public static String text(View parent, int id)
    {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The texts of the TextViews in a view tree, in layout order.
     */
    public static List<String> texts(View root)
    {
        List<String> texts = new ArrayList<>();
        if (root instanceof TextView)
        {
            texts.add(((TextView) root).getText().toString());
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
        }
        return texts;
    }
}
