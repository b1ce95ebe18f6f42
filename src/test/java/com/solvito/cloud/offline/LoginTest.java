/*
 * Robolectric tests of the login screen; each test starts from AppRun.setUp and a fresh launch of
 * the launcher activity. The tests use the settings dialog to point the app at the local test
 * server, then log in online. They check what is stored: the token in the CanvasApp preferences
 * and the user row in DBRepo. They then drop the network to exercise offline login against that
 * stored user, and check how the remember-me checkbox decides the user name shown on the next
 * launch.
 */
package com.solvito.cloud.offline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.auth0.android.jwt.JWT;
import com.solvito.cloud.offline.activities.MainActivity;
import com.solvito.cloud.offline.fragments.DFragment;
import com.solvito.cloud.offline.models.User;
import com.solvito.cloud.offline.repos.DBRepo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The login screen's settings dialog, online and offline login, remember me.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
    /**
     * The login activity comes from a fresh launch in setUp for every test.
     */
    private AppCompatActivity login;

    @Before
    public void setUp() throws Exception
    {
        AppRun.setUp();
        login = (AppCompatActivity) AppRun.launch();
    }

    @Test
    public void settingsDialogShowsSavesAndCancels()
    {
        // The URL is read before the dialog opens, so the test can show that Cancel leaves it
        // unchanged.
        String stored = DBRepo.getInstance(login).getURL();
        shadowOf(login).clickMenuItem(R.id.action_settings);
        shadowOf(Looper.getMainLooper()).idle();
        View dialog = ((DFragment) login.getSupportFragmentManager().findFragmentByTag("Dialog Fragment")).getView();
        EditText url = (EditText) dialog.findViewById(R.id.input_urltxt);
        assertEquals(stored, url.getText().toString());
        // An unused port is typed in and then cancelled; the stored URL must not take it.
        url.setText("http://127.0.0.1:1/");
        dialog.findViewById(R.id.button_cancel).performClick();
        assertEquals(stored, DBRepo.getInstance(login).getURL());

        AppRun.setServer(login);
        assertEquals(AppRun.url(), DBRepo.getInstance(login).getURL());
    }

    @Test
    public void onlineLoginStoresTokenAndUserAndOpensMainScreen()
    {
        AppRun.setServer(login);
        // "Surveyor " has a capital letter and a trailing space, yet the user is found and passed
        // on as USER, so the name is expected to be trimmed and lowercased.
        AppRun.login(login, "Surveyor ", AppRun.PASSWORD);

        String token = login.getSharedPreferences("CanvasApp", Context.MODE_PRIVATE).getString("User_Token", "");
        User user = DBRepo.getInstance(login).getUser(AppRun.USER);
        // The userid claim in the token, 7, must match the ID of the stored user row.
        assertEquals(7, new JWT(token).getClaim("userid").asInt().intValue());
        assertEquals(7, user.ID);
        assertEquals(token, user.Token);
        assertNotEquals("only a hash of the password is stored", AppRun.PASSWORD, user.Password);
        android.content.Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(AppRun.USER, main.getStringExtra("UserName"));
    }

    @Test
    public void onlineLoginRefusesWrongPasswordAndEmptyFields()
    {
        AppRun.setServer(login);
        AppRun.login(login, AppRun.USER, "wrong");
        // A wrong password and empty fields both give the same message.
        assertEquals("Invalid Username or Password!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        AppRun.login(login, "", "");
        assertEquals("Invalid Username or Password!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
        // A failed online login must start no screen and store no user.
        assertNull(DBRepo.getInstance(login).getUser(AppRun.USER));
    }

    @Test
    public void offlineLoginUsesTheStoredUser() throws Exception
    {
        AppRun.setServer(login);
        AppRun.login(login, AppRun.USER, AppRun.PASSWORD);
        // This consumes the intent the online login started, so the later null check sees only
        // intents started offline.
        shadowOf(login).getNextStartedActivity();
        ConnectivityManager connectivity = (ConnectivityManager) login.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the login screen takes the offline path.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        Activity offline = AppRun.launch();
        // A user who was never stored online gets the first-time message instead of a login.
        AppRun.login(offline, "fieldlead", "Lead@456");
        assertEquals("Logging in first time. Please Try Online.", ShadowToast.getTextOfLatestToast());
        AppRun.login(offline, AppRun.USER, "wrong");
        assertEquals("Invalid Username or Password!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(offline).getNextStartedActivity());
        AppRun.login(offline, AppRun.USER, AppRun.PASSWORD);
        assertEquals(MainActivity.class.getName(), shadowOf(offline).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void rememberMeKeepsTheLastUserName() throws Exception
    {
        AppRun.setServer(login);
        AppRun.login(login, AppRun.USER, AppRun.PASSWORD);
        // Remember-me is on by default, so the next launch fills in the last user name.
        Activity again = AppRun.launch();
        assertEquals(AppRun.USER, ((EditText) again.findViewById(R.id.input_username)).getText().toString());

        ((CheckBox) again.findViewById(R.id.checkbox_remember)).setChecked(false);
        // Logging in with the box unchecked must write Remember_Me as false; the default of true
        // in getBoolean proves the value was stored.
        AppRun.login(again, AppRun.USER, AppRun.PASSWORD);
        SharedPreferences preferences = login.getSharedPreferences("CanvasApp", Context.MODE_PRIVATE);
        assertFalse(preferences.getBoolean("Remember_Me", true));
        // With remember-me off, the next launch shows an empty user name.
        assertEquals("", ((EditText) AppRun.launch().findViewById(R.id.input_username)).getText().toString());
    }
}
