/*
 * Lists the notifications stored locally for the user whose name arrives in the "UserName" intent
 * extra. onCreate sets up a vertical RecyclerView and starts LoadNotifications, which shows a
 * non-cancelable progress dialog, reads the list from the database on a background thread and then
 * binds it through a NotificationAdapter. The dialog field is shared between the task and
 * onDestroy so it can be dismissed whichever one ends first.
 */
package com.solvito.cloud.offline.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.adapters.NotificationAdapter;
import com.solvito.cloud.offline.models.Notification;
import com.solvito.cloud.offline.repos.DBRepo;

import java.util.HashMap;
import java.util.List;

public class NotificationActivity extends AppCompatActivity
{
    Context context;
    Bundle bundle;
    String userName;
    RecyclerView recyclerView;
    NotificationAdapter adapter;
    ProgressDialog pDialog;
    DBRepo dbRepo;

    /**
     * Each entry is a map from strings to notifications, as returned by the database repository
     * for one user.
     */
    private List<HashMap<String,Notification>> notificationList;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification);

        context = NotificationActivity.this;

        bundle = getIntent().getExtras();
        // Requires the extras bundle to be present; the username is the only value taken from it.
        userName = bundle.getString("UserName");

        recyclerView = (RecyclerView) findViewById(R.id.myList);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

         loadNotifications = new LoadNotifications();
         loadNotifications.execute();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing these and cancelling the task keeps a running load from binding results to a
        // destroyed screen; cancel(true) also interrupts the background thread if it is still
        // running.
        notificationList = null;
        dbRepo = null;
        loadNotifications.cancel(true);
        // A cancelled task skips onPostExecute, so its dialog is dismissed here.
        if (pDialog != null && pDialog.isShowing())
            pDialog.dismiss();
    }

    LoadNotifications loadNotifications;
    private class LoadNotifications extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            dbRepo = DBRepo.getInstance(context);
            // The query runs off the UI thread and stores its result in the shared field that
            // onPostExecute reads.
            notificationList = dbRepo.getNotifications(userName);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            if(pDialog.isShowing())
                pDialog.dismiss();

            // A new adapter is built on each load from the list fetched in the background.
            adapter = new NotificationAdapter(notificationList);
            recyclerView.setAdapter(adapter);

        }
    }
}
