/*
 * Shows a bottom sheet with a project's name, survey version, last questionnaire download time and
 * last sync time. newInstance copies these fields from a Project into the argument Bundle as
 * strings. onCreateView looks up the four text views, and onViewCreated, which runs after it,
 * reads the arguments back and fills them.
 */
package com.solvito.cloud.offline.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Project;

public class ProjectInfoDialogFragment extends BottomSheetDialogFragment {

    private String projectName;
    private String lastUpdated;
    private String lastSynced;
    private String surveyVersion;
    private String projectGuid;
    private String username;

    private TextView projectNameTextView;
    private TextView lastUpdatedTextView;
    private TextView lastSyncedTextView;
    private TextView surveyVersionTextView;

    public ProjectInfoDialogFragment() {
    }

    /**
     * String.valueOf always returns a non-null string, which is why the version check in
     * onViewCreated compares against "null" without a null test, unlike the two date checks.
     */
    public static ProjectInfoDialogFragment newInstance(Project project) {
        final ProjectInfoDialogFragment fragment = new ProjectInfoDialogFragment();
        final Bundle args = new Bundle();
        args.putString("ProjectGuid", project.ProjectGUID);
        args.putString("Username", project.Username);
        args.putString("ProjectName", project.ProjectName);
        args.putString("SurveyVersion", String.valueOf(project.CurrentQreVersion));
        args.putString("LastUpdated", project.QreDownloadedOn);
        args.putString("LastSynced", project.LastDataCollectionSyncedOn);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The views are looked up here because onViewCreated runs after this method returns and
        // sets their text.
        final View v = inflater.inflate(R.layout.fragment_projectinfo_list_dialog, container, false);
        projectNameTextView = (TextView) v.findViewById(R.id.title);
        surveyVersionTextView = (TextView) v.findViewById(R.id.survey_version);
        lastSyncedTextView = (TextView) v.findViewById(R.id.text_last_survey_synced);
        lastUpdatedTextView = (TextView) v.findViewById(R.id.text_last_survey_update);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // These keys must match the literal strings used in newInstance; if a key is renamed on
        // only one side, that value reads back as null.
        username = getArguments().getString("Username");
        projectName = getArguments().getString("ProjectName");
        surveyVersion = getArguments().getString("SurveyVersion");
        lastUpdated = getArguments().getString("LastUpdated");
        lastSynced = getArguments().getString("LastSynced");
        projectGuid = getArguments().getString("ProjectGuid");

        // The name is set without a check, so a null name leaves the title empty.
        projectNameTextView.setText(projectName);

        // The literal text "null", or null for a date the database never stored, means there is no
        // value. The view then keeps whatever text the layout gives it.
        if (!surveyVersion.equals("null")) {
            surveyVersionTextView.setText(surveyVersion);
        }

        if (lastSynced != null && !lastSynced.equals("null")) {
            lastSyncedTextView.setText(lastSynced);
        }

        if (lastUpdated != null && !lastUpdated.equals("null")) {
            lastUpdatedTextView.setText(lastUpdated);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
