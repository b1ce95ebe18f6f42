/*
 * Lists one user's archived projects and lets each one be unarchived. Once the activity exists,
 * the user name is read from the arguments under "UserName", the list is set up, and a background
 * task reads the archived projects from the database while a blocking progress dialog is shown.
 * When the task finishes it builds the adapter over the loaded list. Tapping a row's unarchive
 * icon clears that project's IsArchived flag in the database and removes the row. The click
 * callback and the task share the archivedProjectList field, which the task's constructor resets
 * to an empty list.
 */
package com.solvito.cloud.offline.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.adapters.ArchiveRecyclerViewAdapter;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to handle archive list fragment.
 *
 */
public class ArchiveListFragment extends Fragment {

    private Context context;
    private Bundle bundle;
    private List<Project> archivedProjectList;
    private ArchiveRecyclerViewAdapter adapter;
    private String userName;
    private RecyclerView recyclerView;
    private LinearLayoutManager llm;
    private LoadProjects loadProjects;
    /**
     * Handles row clicks by position. Only a click on the unarchive image acts, and while the list
     * is empty a toast asking for a refresh is shown instead.
     */
    private OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClicked(View view, int position) {
            int id = view.getId();
            if (archivedProjectList.size() > 0) {
                if (id == R.id.img_unarchive) {
                    DBRepo dbRepo = DBRepo.getInstance(context);
                    // Writes "0" to IsArchived for the clicked project's GUID and this user before
                    // the row leaves the list, so the GUID is still read from the clicked
                    // position.
                    dbRepo.updateStringField("IsArchived", String.valueOf(0), archivedProjectList.get(position).ProjectGUID, userName);
                    archivedProjectList.remove(position);
                    // The removal notice animates the row out, using the 500 ms set in
                    // onActivityCreated. The range change then rebinds the rows from the removed
                    // position onward, so their positions match the shortened list.
                    adapter.notifyItemRemoved(position);
                    adapter.notifyItemChanged(position);
                    adapter.notifyItemRangeChanged(position, archivedProjectList.size());
                    Toast.makeText(context, "project unarchived", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "Please refresh the grig for updated data", Toast.LENGTH_LONG).show();
            }
        }
    };

    public ArchiveListFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_archive_list, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        bundle = getArguments();
        // The arguments must be set before the fragment is shown and must name the user whose
        // archived projects are listed.
        userName = bundle.getString("UserName");

        recyclerView = (RecyclerView) getView().findViewById(R.id.myList);
        llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // Lengthens the remove animation to 500 ms so an unarchived row visibly slides away.
        recyclerView.getItemAnimator().setRemoveDuration(500);

        // Passing the fragment's callback lets the adapter built when the load completes route row
        // clicks back to this fragment.
        loadProjects = new LoadProjects(context, userName, onItemClickCallback);
        loadProjects.execute();
    }

    /**
     * Used to release the resources.
     */
    @Override
    public void onDetach() {
        // Drops the references to the context, data and views, and cancels the load so that its
        // completion does not build an adapter for a detached fragment.
        super.onDetach();
        context = null;
        bundle = null;
        userName = null;
        archivedProjectList = null;
        adapter = null;
        recyclerView = null;
        loadProjects.cancel(true);
    }

    /**
     * Used to release the resources.
     */
    @Override
    public void onDestroy() {
        // Performs the same release as onDetach; cancelling a task that is already cancelled or
        // finished has no further effect.
        super.onDestroy();
        context = null;
        bundle = null;
        userName = null;
        archivedProjectList = null;
        adapter = null;
        recyclerView = null;
        loadProjects.cancel(true);
    }

    /**
     * Used to load projects.
     */
    private class LoadProjects extends AsyncTask<Void, Void, Void> {
        private Context context;
        private DBRepo dbRepo;
        private ProgressDialog pDialog;
        private OnItemClickListener.OnItemClickCallback onItemClickCallback;
        private String userName;

        LoadProjects(Context mContext, String mUserName, OnItemClickListener.OnItemClickCallback mOnItemClickCallback) {
            // Resets the outer list, so a click that arrives before the load completes takes the
            // empty-list toast path.
            archivedProjectList = new ArrayList<>();
            context = mContext;
            userName = mUserName;
            dbRepo = DBRepo.getInstance(context);
            onItemClickCallback = mOnItemClickCallback;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(context);
            pDialog.setMessage("Please wait...");
            // Not cancellable: the dialog stays up until onPostExecute, or onCancelled when the
            // fragment is destroyed first, dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the UI thread and replaces the shared list with the database result for
            // this user.
            archivedProjectList = dbRepo.getAllArchivedProjects(userName);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the view check, so it closes even when there is no
            // view left to fill.
            if (pDialog.isShowing())
                pDialog.dismiss();
            // The view is gone when it was destroyed while the fragment stays, as on a back stack.
            if (getView() == null)
                return;
            LinearLayout parent = (LinearLayout) getView().findViewById(R.id.xx);
            RecyclerView rv = (RecyclerView) getView().findViewById(R.id.myList);

            adapter = new ArchiveRecyclerViewAdapter(archivedProjectList, onItemClickCallback);
            recyclerView.setAdapter(adapter);

            // When there are no archived projects, the list is hidden and the container turns
            // light gray.
            if (archivedProjectList.size() == 0) {
                rv.setVisibility(View.GONE);
                parent.setBackgroundColor(Color.LTGRAY);
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (pDialog.isShowing())
                pDialog.dismiss();
        }
    }

}
