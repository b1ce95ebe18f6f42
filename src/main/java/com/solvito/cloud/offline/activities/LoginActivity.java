/*
 * Signs a user in from a username and password form, either against the web service when a network
 * is connected or against the locally stored password hash when it is not. Clicking the login
 * button copies the trimmed inputs into fields and starts ValidateUser, which shows a modal
 * progress dialog, sets valid and message in the background, and on the UI thread either opens
 * MainActivity through showHome or shows message in a toast. A successful online login saves the
 * returned token in the "CanvasApp" preferences and inserts or updates the local User row, which
 * later offline logins depend on. The "Remember_Me" and "Last_User" preferences decide whether the
 * username is prefilled on the next resume.
 */
package com.solvito.cloud.offline.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.auth0.android.jwt.Claim;
import com.auth0.android.jwt.JWT;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.fragments.DFragment;
import com.solvito.cloud.offline.models.User;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.WebRepo;
import com.solvito.cloud.offline.utilities.Logger;

import java.io.FileNotFoundException;
import java.util.Date;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LoginActivity extends AppCompatActivity implements View.OnClickListener
{

    private FragmentManager fm;
    private EditText input_username, input_password;
    private Button login_btn;
    private Context context;
    /**
     * Written by onClick just before the task starts, then read by doInBackground, by hashPassword
     * for the salt and by showHome.
     */
    private String userName, password;
    private AppCompatCheckBox rememberCheckbox;
    private Boolean isRememberMe;
    /**
     * Result of the last login attempt, reset on each resume and read by onPostExecute to choose
     * between opening the home screen and showing the toast.
     */
    private Boolean valid;
    private SharedPreferences preferences;
    private WebRepo webRepo;
    public LoginActivity()
    {
        super();
        fm = getSupportFragmentManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        context = getApplicationContext();
        preferences = getSharedPreferences("CanvasApp", Context.MODE_PRIVATE);
        webRepo = new WebRepo(context);

        input_username = (EditText)findViewById(R.id.input_username);
        input_password = (EditText)findViewById(R.id.input_password);
        TextView textView = (TextView)findViewById(R.id.text_signup);
        rememberCheckbox = (AppCompatCheckBox)findViewById(R.id.checkbox_remember);

        textView.setClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        String text = "<a href='http://www.signup.example'> Sign up </a>";
        textView.setText(Html.fromHtml(text));

        login_btn = (Button)findViewById(R.id.btn_login);
        login_btn.setOnClickListener(this);


        // Each toggle is written to preferences at once, so the choice persists even if no login
        // follows.
        rememberCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                isRememberMe = isChecked;
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("Remember_Me", isChecked);
                editor.apply();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        valid = false;
        // Falls back to an empty string, so on first run and after a login without remember-me the
        // username field is left blank.
        String lastUser = preferences.getString("Last_User", "");
        input_username.setText(lastUser);
        // Defaults to true, so the box starts checked before the user has ever touched it;
        // setChecked fires the listener only when this changes the box's state, which writes the
        // same value back.
        isRememberMe = preferences.getBoolean("Remember_Me", true);
        rememberCheckbox.setChecked(isRememberMe);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            DFragment dFragment = new DFragment();

            dFragment.show(fm, "Dialog Fragment");
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs only after a login has succeeded, from onPostExecute. It remembers the username for the
     * next resume only when the box is checked, clears both inputs so returning to this screen
     * does not show the password, and passes the username to MainActivity.
     */
    public void showHome()
    {
        SharedPreferences.Editor editor = preferences.edit();

        if(isRememberMe)
        {
            editor.putString("Last_User", userName);
        }
        else
        {
            editor.putString("Last_User", "");

        }
        editor.apply();

        Intent myIntent = new Intent(this, MainActivity.class);
        myIntent.putExtra("UserName", userName);
        input_username.setText("");
        input_password.setText("");
        startActivity(myIntent);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.btn_login:
                // Trimmed and lowercased, so " Alice " becomes "alice"; the local lookup and the
                // password salt therefore ignore case and surrounding spaces, while the password
                // keeps its case.
                userName = input_username.getText().toString().trim().toLowerCase();
                password = input_password.getText().toString().trim();
                validateUser = new ValidateUser();
                validateUser.execute();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        finish();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    private ValidateUser validateUser;

    /**
     * Each click creates a new task, because an AsyncTask instance can be executed only once.
     */
    class ValidateUser extends AsyncTask<Void, Void, Void>
    {
        ProgressDialog pDialog;
        String message;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(LoginActivity.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot tap login again while the attempt runs.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        @Override
        protected Void doInBackground(Void... params)
        {
            DBRepo dbRepo = DBRepo.getInstance(context);
            WebRepo webRepo = new WebRepo(context);

            try
            {

                // Empty input is rejected before any network or database access.
                if(userName.isEmpty() || password.isEmpty())
                {
                    valid = false;
                    message = "Invalid Username or Password!";
                }
                else if(isNetworkAvailable())
                {

                    // An empty token means the server refused the credentials.
                    String token = webRepo.validateUser(userName, password);

                    if(!token.isEmpty())
                    {
                        SharedPreferences prefs = context.getSharedPreferences("CanvasApp", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("User_Token", token);
                        // commit writes synchronously, which is acceptable here since this runs
                        // off the UI thread.
                        ed.commit();

                        valid = true;

                        // The hash is stored on each online login so a later offline login can
                        // compare against the current password.
                        String hashedPassword = hashPassword(password);

                        User user = dbRepo.getUser(userName);

                        // An existing row keeps its ID and offline-login time and only has its
                        // token, password hash and online-login time refreshed.
                        if(user != null)
                        {
                            user.UserName = userName;
                            user.LastOnlineLogin = new Date().getTime();
                            user.Token = token;
                            user.Password = hashedPassword;

                            dbRepo.updateUser(user);
                        }
                        else
                        {
                            User newUser = new User();
                            // A new row takes its ID from the token's "userid" claim rather than
                            // from local data.
                            newUser.ID = getIdFromPayload(token);
                            newUser.UserName = userName;
                            newUser.Token = token;
                            newUser.Password = hashedPassword;
                            newUser.LastOnlineLogin = new Date().getTime();

                            dbRepo.insertUser(newUser);

                        }
                    }
                    else
                    {
                        message = "Invalid Username or Password!";
                    }

                }
                else
                {

                    try
                    {
                        // Offline, the entered password is hashed with the same salt and iteration
                        // settings and compared as a Base64 string with the stored value.
                        String hashedpassword = hashPassword(password);

                        User user = dbRepo.getUser(userName);

                        if(user == null)
                        {
                            // Without a stored row there is no hash to compare, so the first login
                            // on a device must happen online.
                            message = "Logging in first time. Please Try Online.";
                        }
                        else
                        {
                            if(user.Password .equals(hashedpassword))
                            {
                                valid = true;
                                user.LastOfflineLogin = new Date().getTime();
                                dbRepo.updateUser(user);
                            }
                            else
                            {
                                message = "Invalid Username or Password!";
                            }
                        }

                    }
                    catch(Exception ex)
                    {
                        valid = false;
                        message = "Unable to login, please try again!";
                    }
                }




            }
            catch(FileNotFoundException ex)
            {
                // A FileNotFoundException from the online branch is reported as rejected
                // credentials.
                message = "Invalid Username or Password!";

                valid = false;
            }
            catch (Exception ex) {
                // Any other failure, such as a dropped connection during the web call, is logged
                // and then the local credentials are checked only to choose the message.
                Logger.e(context, "Login", ex.toString());

                dbRepo = DBRepo.getInstance(context);
                String hashedpassword = hashPassword(password);
                valid = dbRepo.validateUser(userName, hashedpassword);

                if(valid)
                {
                    message = "Your internet connection is poor, Please, try offline Login!";
                }
                else
                {
                    message = "Your internet connection is poor, Please, try after sometime!";
                }
                // Login still fails here even when the local hash matches; the message just tells
                // the user whether an offline attempt would succeed.
                valid = false;
            }

            return null;
        }

        /**
         * Decodes the token's payload and reads the "userid" claim as an integer.
         */
        private int getIdFromPayload(String token) {
            JWT jwt = new JWT(token);
            Claim userId = jwt.getClaim("userid");
            int id = userId.asInt();
            return id;
        }

        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so both the dialog and the toast can be handled
            // here.
            if(pDialog.isShowing())
                pDialog.dismiss();

            if(valid)
            {
                showHome();
            }
            else
            {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Reports only whether an active network is connected, not whether the server is
         * reachable; poor connections therefore end in the generic exception handler instead.
         */
        public boolean isNetworkAvailable() {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            // getActiveNetworkInfo returns null when there is no default network, which counts as
            // offline.
            return activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        // Only a salted PBKDF2 hash of the password is stored and compared, in Base64.
        public String hashPassword(String message)
        {
            String s;
            String salt = "SALT_PLACEHOLDER";
            // The salt combines a fixed string with the lowercased username, so two users with the
            // same password get different hashes.
            s = salt + userName;
            try
            {
                // PBKDF2 with HMAC-SHA1 runs 10000 iterations and asks for a 256-bit key, so the
                // encoded hash is 32 bytes long.
                byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(message.toCharArray(), s.getBytes("UTF-8"), 10000, 256)).getEncoded();
                // 32 bytes encode to 44 Base64 characters, and NO_WRAP keeps them on one line so
                // the stored and computed strings compare exactly.
                return Base64.encodeToString(hash, Base64.NO_WRAP);
            }
            catch (Exception ex)
            {
                // Wraps failures as unchecked; in the offline branch the inner catch turns this
                // into the retry message.
                throw new RuntimeException(ex);
            }
        }
    }
}
