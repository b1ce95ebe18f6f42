/*
 * Shows the user's unarchived projects and keeps the local database in step with the server. Once
 * the activity exists, a background task fetches projects from the web repository and merges them
 * into the database for this user. It then reads the unarchived projects back and installs a new
 * adapter, and a pull-to-refresh runs the same task again. Tapping a row's info view opens a
 * project info dialog, any other tap opens ProjectActivity for that project, and a search action
 * filters the list by project name. The projectList field is kept in step with the adapter's list
 * because clicks index into it by position.
 */
package com.solvito.cloud.offline.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.activities.ProjectActivity;
import com.solvito.cloud.offline.adapters.ProjectListAdapter;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.WebRepo;
import com.solvito.cloud.offline.utilities.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Used to handle home fragment.
 *
 */
public class HomeFragment extends Fragment {
    public ProjectListAdapter adapter;
    public List<Project> projectList;
    public int position;
    private Context context;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout contentView;
    private WebRepo webRepo;
    private DBRepo dbRepo;
    private LoadProjects loadProjects;
    private String userName;
    /**
     * Looks up the clicked position in projectList, so that list must match the rows on screen,
     * including after a search.
     */
    private OnItemClickListener.OnItemClickCallback onItemClickCallback = new OnItemClickListener.OnItemClickCallback() {
        @Override
        public void onItemClicked(View view, int position) {
            Project project = projectList.get(position);
            if (view.getId() == R.id.project_info) {
                ProjectInfoDialogFragment projectInfoDialogFragment =
                        ProjectInfoDialogFragment.newInstance(project);
                projectInfoDialogFragment.show(getFragmentManager(), "Project Info Dialog");
            } else {
                // Passes the user name and the project's GUID, name and customer ID as extras to
                // the project screen.
                Intent intent = new Intent(getActivity(), ProjectActivity.class);
                intent.putExtra("Username", userName);
                intent.putExtra("ProjectGuid", project.ProjectGUID);
                intent.putExtra("ProjectName", project.ProjectName);
                intent.putExtra("CustomerId", project.CustomerID);
                startActivity(intent);
            }

        }
    };

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Required so that onCreateOptionsMenu is called and the search item is added.
        setHasOptionsMenu(true);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getContext();
        userName = getArguments().getString("UserName");
        // Starts empty, so the list shows no rows until the first load finishes.
        projectList = new ArrayList<>();
        webRepo = new WebRepo(context);
        dbRepo = DBRepo.getInstance(context);
        recyclerView = (RecyclerView) getView().findViewById(R.id.myList);
        contentView = (SwipeRefreshLayout) getView().findViewById(R.id.swipeRefreshLayout);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        adapter = new ProjectListAdapter(projectList, onItemClickCallback);
        recyclerView.setAdapter(adapter);
        loadProjects = new LoadProjects();
        loadProjects.execute();

        // Each pull creates a new task, because an AsyncTask instance can be executed only once.
        contentView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadProjects = new LoadProjects();
                loadProjects.execute();
            }
        });
    }

    /**
     * Used to reload the project items list when the configuration changes.
     *
     * @param newConfig - the new device configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reloads from the database on the UI thread instead of from the server, then resets the
        // adapter over the new list.
        super.onConfigurationChanged(newConfig);
        projectList = dbRepo.getAllUnArchivedProjects(userName);
        adapter = new ProjectListAdapter(projectList, onItemClickCallback);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_home, menu);
        MenuItem item = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // When search opens, a copy of the current list is taken and every query filters that
        // copy. Deleting characters therefore widens the results again instead of filtering an
        // already narrowed list.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<Project> itemListTemp = new ArrayList<>();
                for (Project item : projectList) {
                    itemListTemp.add(item);
                }

                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String query) {
                        List<Project> filteredProjectList;
                        if (query.length() != 0) {
                            filteredProjectList = filter(itemListTemp, query);
                        } else {
                            // An empty query brings back the full copy taken when search opened.
                            filteredProjectList = itemListTemp;
                        }
                        adapter.animateTo(filteredProjectList);
                        recyclerView.setAdapter(adapter);
                        recyclerView.scrollToPosition(0);
                        // Keeps click positions in line with the filtered rows.
                        projectList = filteredProjectList;
                        return true;
                    }
                });

            }
        });
    }

    /**
     * Keeps the projects whose ProjectName contains the query, ignoring case and preserving order.
     * For example, the query "AL" over "Alpha" and "Beta" is lowered to "al" and keeps only
     * "Alpha". An empty query returns the given list itself, not a copy.
     */
    private List<Project> filter(List<Project> models, String query) {
        List<Project> projectList;
        if (query.length() != 0) {
            query = query.toLowerCase();
            final List<Project> filteredModelList = new ArrayList<>();
            for (Project model : models) {
                final String text = model.ProjectName.toLowerCase();
                if (text.contains(query)) {
                    filteredModelList.add(model);
                }
            }
            projectList = filteredModelList;
        } else {
            projectList = models;
        }

        return projectList;
    }

    /**
     * Used to release the resources.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the repository fetched in onActivityCreated; the check covers a fragment
        // destroyed before that method ran.
        if (dbRepo != null)
            dbRepo.close();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Used to release the resources.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Removes any click listener on the swipe layout; the refresh listener stays in place.
        contentView.setOnClickListener(null);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Used to load projects.
     */
    private class LoadProjects extends AsyncTask<Void, Void, Void> {

        ProgressDialog pDialog;
        List<Project> projects;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A pull-to-refresh already shows the swipe spinner, so the blocking dialog is shown
            // only for other loads, such as the first one.
            if (!contentView.isRefreshing()) {
                pDialog = new ProgressDialog(context);
                pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pDialog.setMessage("Please wait...");
                pDialog.setCancelable(false);
                pDialog.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                List<Project> webProjectList = webRepo.getProjects();
                List<Project> dbProjectList = dbRepo.getAllProjects(userName);
                // The IDs already stored for this user decide below whether a project is updated
                // or inserted.
                HashSet<Integer> prInDb = new HashSet<>();
                for (Project project : dbProjectList) {
                    prInDb.add(project.ProjectID);
                }
                // With web IDs 1 and 2 and stored IDs 2 and 3, the merged list holds 1, 2 and 3.
                // Project 1 is inserted, while 2 and 3 get both their project and kiosk data
                // updated.
                List<Project> projectDif = getListDifference(webProjectList, dbProjectList);
                for (Project project : projectDif) {
                    if (prInDb.contains(project.ProjectID)) {
                        dbRepo.updateProject(project, userName);
                        dbRepo.updateKiosk(project, userName);
                    } else {
                        dbRepo.insertProject(project, userName);
                    }
                }

            } catch (Throwable e) {
                // Any failure, including a network one, is logged, and the local list is still
                // read and shown afterward.
                Logger.e(context, "Home", "error in loadProjects", e);
            }
            // The list is read here; projectList and the adapter are replaced in onPostExecute on
            // the UI thread, where clicks and search read them.
            projects = dbRepo.getAllUnArchivedProjects(userName);
            return null;
        }

        /**
         * Returns every web project in order, followed by each stored project whose ID the server
         * no longer returned. Those stored project objects have their AllowedAccess set to 2 in
         * place.
         */
        private List<Project> getListDifference(List<Project> webProjectList, List<Project> dbProjectList) {
            List<Project> projectList = new ArrayList<>();

            Set<Integer> set = new HashSet<>();
            for (Project project : webProjectList) {
                set.add(project.ProjectID);
                projectList.add(project);
            }
            for (Project project : dbProjectList) {
                if (!set.contains(project.ProjectID)) {
                    project.AllowedAccess = 2;
                    projectList.add(project);
                }
            }

            return projectList;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // pDialog stays null when the load came from a pull-to-refresh.
            if (pDialog != null && pDialog.isShowing())
                pDialog.dismiss();
            projectList = projects;
            adapter = new ProjectListAdapter(projectList, onItemClickCallback);
            recyclerView.setAdapter(adapter);
            // Stops the swipe spinner once a pull-to-refresh has finished loading.
            if (contentView.isRefreshing()) {
                contentView.setRefreshing(false);
            }
        }
    }

}
