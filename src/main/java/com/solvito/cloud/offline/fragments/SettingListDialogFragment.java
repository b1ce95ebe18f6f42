/*
 * Bottom-sheet settings menu for one project and user. newInstance packs the arguments, and
 * onActivityCreated reads them back after onCreateView has bound the rows. The language and column
 * rows are wired in every mode. The test, live and kiosk launch rows are hidden in review mode;
 * otherwise they are set up from the kiosk flag and the survey type. A tap either opens a child
 * dialog, starts an activity for a result, or dismisses the sheet and reports an int code to the
 * OnDialogDismiss listener, which callers register with setOnDialogDismiss; with no listener set,
 * the codes are dropped.
 */
package com.solvito.cloud.offline.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.activities.ColumnOrganiserActivity;
import com.solvito.cloud.offline.activities.ColumnSelectorActivity;
import com.solvito.cloud.offline.activities.LaunchSurveyActivity;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;

public class SettingListDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {


    private String username, projectGuid;
    private OnDialogDismiss onDialogDismiss;
    private LinearLayout languageLayout, testLaunchLayout, liveLaunchLayout, kioskLaunchLayout, columnSelectLayout, columnOrganiseLayout;
    private TextView selectedLanguage;
    /**
     * Overwritten from the arguments in onActivityCreated. A value of 1 selects the test launch
     * row and any other value the live row; the value is also sent as the test extra on a kiosk
     * launch.
     */
    private int surveyType = 1;

    public SettingListDialogFragment() {

    }

    /**
     * The Bundle keys written here must match the ones read in onActivityCreated. isKiosk is
     * compared with 1, so any other number leaves kiosk launch disabled.
     */
    public static SettingListDialogFragment newInstance(String username, String projectGuid, int surveyType, int isKiosk, boolean isReview) {
        SettingListDialogFragment fragment = new SettingListDialogFragment();
        Bundle args = new Bundle();
        args.putString("Username", username);
        args.putString("ProjectGuid", projectGuid);
        args.putInt("surveyType", surveyType);
        args.putInt("KioskEnabled", isKiosk);
        args.putBoolean("Review", isReview);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_setting_list_dialog, container, false);

        selectedLanguage = (TextView) v.findViewById(R.id.selected_language);
        languageLayout = (LinearLayout) v.findViewById(R.id.language_layout);
        columnSelectLayout = (LinearLayout) v.findViewById(R.id.column_select_layout);
        columnOrganiseLayout = (LinearLayout) v.findViewById(R.id.column_organise_layout);
        testLaunchLayout = (LinearLayout) v.findViewById(R.id.launch_test_layout);
        liveLaunchLayout = (LinearLayout) v.findViewById(R.id.launch_live_layout);
        kioskLaunchLayout = (LinearLayout) v.findViewById(R.id.launch_kiosk_layout);

        // Only these three rows get listeners here; the launch rows are wired in onActivityCreated
        // once the mode is known, so a launch row left without a listener ignores taps.
        languageLayout.setOnClickListener(this);
        columnSelectLayout.setOnClickListener(this);
        columnOrganiseLayout.setOnClickListener(this);

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so the launch rows bound there can already be changed; a
        // missing surveyType key reads as 0 from the Bundle, which shows the live row.
        username = getArguments().getString("Username");
        projectGuid = getArguments().getString("ProjectGuid");
        surveyType = getArguments().getInt("surveyType");
        int isKiosk = getArguments().getInt("KioskEnabled");
        boolean isReview = getArguments().getBoolean("Review");

        // Review mode hides all three launch rows and sets no launch listeners on them.
        if (isReview) {
            liveLaunchLayout.setVisibility(View.GONE);
            testLaunchLayout.setVisibility(View.GONE);
            kioskLaunchLayout.setVisibility(View.GONE);
        } else {
            if (isKiosk == 1) {
                kioskLaunchLayout.setOnClickListener(this);
            } else {
                // A disabled kiosk row stays visible but is dimmed to half opacity and has no
                // listener, so tapping it does nothing.
                kioskLaunchLayout.setAlpha(0.5f);
            }

            if (surveyType == 1) {
                testLaunchLayout.setOnClickListener(this);
                testLaunchLayout.setVisibility(View.VISIBLE);
                liveLaunchLayout.setVisibility(View.GONE);
            } else {
                liveLaunchLayout.setOnClickListener(this);
                testLaunchLayout.setVisibility(View.GONE);
                liveLaunchLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.language_layout:
                // show the language list and store the chosen language
                LanguageListDialogFragment languageListDialogFragment = LanguageListDialogFragment.newInstance(username, projectGuid);
                languageListDialogFragment.show(getActivity().getSupportFragmentManager(), "LanguageDialog");

                // The listener is attached after show; the callback only fires on a later user
                // choice, so this order still delivers it.
                languageListDialogFragment.setOnLanguageChangeListener(new LanguageListDialogFragment.OnLanguageChangeListener() {
                    @Override
                    public void onLanguageClicked(String lang, String key) {
                        selectedLanguage.setText(lang);

                        SharedPreferences sharedPreferences = getContext().getSharedPreferences("CanvasApp", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPreferences.edit();

                        // The key, not the displayed name, is stored under Language in the
                        // CanvasApp preferences; commit writes synchronously before returning.
                        editor.putString("Language",key);
                        editor.commit();
                    }
                });
                break;
            case R.id.column_select_layout:
                Intent intent = new Intent(getContext(), ColumnSelectorActivity.class);
                // Both column screens use request code 103, so onActivityResult treats them alike:
                // RESULT_OK closes the sheet and reports 104.
                startActivityForResult(intent, 103);
                break;

            case R.id.column_organise_layout:
                Intent organiserIntent = new Intent(getContext(), ColumnOrganiserActivity.class);
                startActivityForResult(organiserIntent, 103);
                break;

            case R.id.launch_test_layout:
                // The sheet is dismissed before the listener runs; the test row reports 102 and
                // the live row reports 101.
                dismiss();
                if(onDialogDismiss != null){
                    onDialogDismiss.dismissWithResult(102);
                }
                break;

            case R.id.launch_live_layout:
                dismiss();
                if(onDialogDismiss != null){
                    onDialogDismiss.dismissWithResult(101);
                }
                break;

            case R.id.launch_kiosk_layout:
                openDialog();
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 105 comes from the kiosk launch. Only result 106 is forwarded, and this branch
        // does not dismiss the sheet.
        if (requestCode == 105) {
            if (resultCode == 106 && onDialogDismiss != null) {
                onDialogDismiss.dismissWithResult(106);
            }
        } else if (requestCode == 103 && resultCode == Activity.RESULT_OK) {
            dismiss();
            if(onDialogDismiss != null){
                onDialogDismiss.dismissWithResult(104);
            }
        }
    }

    public void setOnDialogDismiss(OnDialogDismiss onDialogDismiss) {
        this.onDialogDismiss = onDialogDismiss;
    }

    /**
     * Builds the dialog from dialog_kiosk_password on each tap of the kiosk row; the positive
     * button reloads the project from DBRepo by projectGuid and username on every press.
     */
    private void openDialog() {
        // asks for the kiosk password before launching the survey in kiosk mode
        View subView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_kiosk_password, null);
        final EditText subEditText = (EditText) subView.findViewById(R.id.input_kiosk_password);
        final TextView errorText = (TextView) subView.findViewById(R.id.text_error);

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Password");
        builder.setView(subView);
        builder.create();
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                DBRepo dbRepo = DBRepo.getInstance(getContext());
                Project project = dbRepo.getProject(projectGuid, username);
                // Both the stored password and the typed text are lowercased before comparison.
                if (project.KioskPassword.toLowerCase().equals(subEditText.getText().toString().toLowerCase())) {
                    // On a match, the survey activity gets the kiosk flag, customer and project
                    // ids, survey type, current questionnaire version and username, and starts
                    // with code 105 so its result returns to onActivityResult. Example: a stored
                    // Abc and a typed aBC both become abc and match.
                    Intent intent = new Intent(getContext(), LaunchSurveyActivity.class);
                    intent.putExtra("isKiosk", true);
                    intent.putExtra("sid", project.CustomerID);
                    intent.putExtra("pid", project.ProjectGUID);
                    intent.putExtra("test", surveyType);
                    intent.putExtra("version", project.CurrentQreVersion);
                    intent.putExtra("userName", username);
                    startActivityForResult(intent,105);
                } else {
                    errorText.setText("Incorrect Password");
                }
            }
        });

        // Cancel has an empty handler, so it only closes the dialog.
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.show();
    }

    /**
     * This sheet passes the codes 101, 102, 104 and 106 to dismissWithResult.
     */
    public interface OnDialogDismiss {
        void dismissWithResult(int result);
    }
}
