/*
 * Shows a bottom sheet listing one project's survey languages and passes the tapped language to a
 * listener. newInstance stores the username and project GUID as arguments. onViewCreated reads
 * them, installs an empty adapter and starts LanguageTask. That task looks up the project in the
 * background and reads the Languages object from the survey properties of its current
 * questionnaire version into two parallel lists. onPostExecute then either hides the list behind a
 * Snackbar message or attaches the filled adapter. A listener set through
 * setOnLanguageChangeListener receives taps until onDetach clears it.
 */
package com.solvito.cloud.offline.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageListDialogFragment extends BottomSheetDialogFragment {

    private static final String ARG_USERNAME = "Username";
    private static final String ARG_PROJECT_GUID = "ProjectGuid";

    private String username;
    private String projectGuid;
    private RecyclerView recyclerView;
    /**
     * Display names and their keys from the Languages object, filled together by LanguageTask so
     * that the same index in both lists refers to one language; the row click relies on this
     * pairing.
     */
    private List<String> languages;
    private List<String> langKeys;
    /**
     * Built off the main thread by LanguageTask and attached to the RecyclerView only in
     * onPostExecute.
     */
    private LanguageAdapter adapter;

    private OnLanguageChangeListener mOnLanguageChangeListener;

    public LanguageListDialogFragment() {
    }

    /**
     * The values travel in the argument Bundle so they are still there if the system recreates the
     * fragment through the empty constructor.
     */
    public static LanguageListDialogFragment newInstance(String username, String projectGuid) {
        final LanguageListDialogFragment fragment = new LanguageListDialogFragment();
        final Bundle args = new Bundle();
        args.putString(ARG_USERNAME, username);
        args.putString(ARG_PROJECT_GUID, projectGuid);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_language_list_dialog, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The inflated layout's root is cast directly to RecyclerView, so the layout file must
        // have a RecyclerView as its root element.
        recyclerView = (RecyclerView) view;
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // An empty placeholder adapter is attached at once so the list has an adapter while the
        // background task runs.
        recyclerView.setAdapter(new LanguageAdapter(new ArrayList<String>()));
        this.projectGuid = getArguments().getString(ARG_PROJECT_GUID);
        this.username = getArguments().getString(ARG_USERNAME);
        // The task is started only after the arguments are read, because doInBackground uses
        // projectGuid and username.
        new LanguageTask().execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        // Once the listener is dropped, a tapped row does nothing and the sheet stays open,
        // because the click handler checks for null.
        mOnLanguageChangeListener = null;
        super.onDetach();
    }

    public void setOnLanguageChangeListener(OnLanguageChangeListener listener) {
        mOnLanguageChangeListener = listener;
    }

    public interface OnLanguageChangeListener {
        void onLanguageClicked(String language, String langKey);
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_language_list_dialog_item, parent, false));
            text = (TextView) itemView.findViewById(R.id.text);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a listener the tap is ignored and the sheet is not dismissed.
                    if (null != mOnLanguageChangeListener) {
                        // One adapter position indexes both lists, so the row at position 1
                        // reports languages.get(1) together with langKeys.get(1).
                        mOnLanguageChangeListener.onLanguageClicked(languages.get(getAdapterPosition()), langKeys.get(getAdapterPosition()));
                        dismiss();
                    }
                }
            });
        }
    }

    /**
     * Keeps its own reference to the list it is given, separate from the fragment's languages
     * field.
     */
    private class LanguageAdapter extends RecyclerView.Adapter<ViewHolder> {
        private List<String> languages;

        public LanguageAdapter(List<String> lang) {
            languages = lang;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            holder.text.setText(languages.get(position));
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }
    }

    /**
     * Raw AsyncTask with Object parameters and result; it hands its results back through the
     * fragment's fields, not through its return value.
     */
    private class LanguageTask extends AsyncTask {
        /**
         * Set only when reading the properties JSON throws; it selects which Snackbar text is
         * shown.
         */
        boolean isPropertiesFailed = false;

        @Override
        protected Object doInBackground(Object[] params) {
            FileRepo fileRepo = new FileRepo(getContext());
            JSONObject jsonObject;
            try {
                DBRepo dbRepo = DBRepo.getInstance(getContext());
                Project project = dbRepo.getProject(projectGuid, username);

                // Fresh lists are created on every run, before the file check, so onPostExecute
                // finds an empty list rather than null when no questionnaire file exists.
                languages = new ArrayList<>();
                langKeys = new ArrayList<>();

                // If there is no questionnaire file for the current version, both lists stay empty
                // and the no-questionnaire message is shown.
                if (fileRepo.isFileExists(FileRepo.PATH_QUESTIONNAIRE + File.separator + project.CurrentQreVersion)) {
                    jsonObject = fileRepo.getSurveyProperties(project.CurrentQreVersion).getJSONObject("Languages");
                    Iterator<String> iterator = jsonObject.keys();
                    String key;
                    while (iterator.hasNext()) {
                        key = iterator.next();
                        langKeys.add(key);
                        languages.add(jsonObject.getString(key));
                    }
                }

                adapter = new LanguageAdapter(languages);

            } catch (JSONException e) {
                e.printStackTrace();
                // Any languages added before the exception stay in the lists; the flag changes the
                // message only when the list ends up empty.
                isPropertiesFailed = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // An empty list hides the RecyclerView and explains why. A JSON failure asks the user
            // to update the survey; otherwise there was no questionnaire to read.
            if (languages.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                Snackbar.make(recyclerView, isPropertiesFailed ? "Survey languages could not be read. Please Update Survey." : "No Questionnaire to show survey languages.", Snackbar.LENGTH_LONG).show();
            } else {
                // Replaces the empty placeholder adapter installed in onViewCreated.
                recyclerView.setAdapter(adapter);
            }

            super.onPostExecute(o);
        }
    }
}
