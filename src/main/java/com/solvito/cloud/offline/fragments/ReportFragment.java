/*
 * Shows one of four project reports (summary, collection, sync or review) in a list, optionally
 * limited to a From/To date range. PopulateReports loads the project from the Username and
 * ProjectGuid arguments, binds all views and listeners, clears the range and draws the report
 * selected in the spinner. The spinner, the submit button and the reset button all route through
 * changeReport. It matches the selected text to one create method, which queries DBRepo with date1
 * and date2, chooses which header columns show and installs a new adapter. Once a project has been
 * loaded, PopulateReports runs again on every resume.
 */
package com.solvito.cloud.offline.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.solvito.cloud.offline.FragmentLifecycle;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.adapters.CollectionReportAdapter;
import com.solvito.cloud.offline.adapters.ReviewReportAdapter;
import com.solvito.cloud.offline.adapters.SummaryReportAdapter;
import com.solvito.cloud.offline.adapters.SyncReportAdapter;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.repos.DBRepo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ReportFragment extends Fragment implements View.OnClickListener, FragmentLifecycle {

    Context context;
    EditText txt_from, txt_to;
    LinearLayout layoutHeaders;
    private SimpleDateFormat dateFormatter;
    ImageButton frm_cal, to_cal, reset, submit;
    Project project;
    DBRepo dbRepo;
    RecyclerView recyclerView;
    TextView total_synced, synced_value;
    /**
     * Rows of the report currently shown; every create method replaces them and onDestroy clears
     * them.
     */
    List<HashMap<String, Object>> hashMapList;

    Spinner reportHeading;
    /**
     * Range bounds in epoch milliseconds, each holding the start of its day as parsed by
     * dateFormatter. Both are 0 after PopulateReports or reset, and the queries receive 0 when no
     * range is chosen.
     */
    long date1, date2;
    TextView txt_date_heading, txt_1, txt_2, txt_3;
    LinearLayout dividerLayout;

    SummaryReportAdapter summaryReportAdapter;
    CollectionReportAdapter collectionReportAdapter;
    ReviewReportAdapter reviewReportAdapter;
    SyncReportAdapter syncReportAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    public ReportFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_report, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        PopulateReports();

    }

    /**
     * Runs from onViewCreated and again on each resume. Every run rebinds all views, sets new
     * listeners and clears the date fields and bounds, so a chosen range does not survive a
     * resume.
     */
    public void PopulateReports() {
        context = getContext();
        dbRepo = DBRepo.getInstance(context);
        String userName = getArguments().getString("Username");
        String projectGuid = getArguments().getString("ProjectGuid");
        // The resume callbacks treat a non-null project as the sign that this method has already
        // run.
        project = dbRepo.getProject(projectGuid, userName);

        layoutHeaders = (LinearLayout) getView().findViewById(R.id.layout_grid_header);
        dividerLayout = (LinearLayout) getView().findViewById(R.id.dividerLayout);
        // The date pickers write text in this same dd/MM/yyyy pattern, so a picked date always
        // parses back on submit.
        dateFormatter = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        txt_from = (EditText) getView().findViewById(R.id.from_txt);
        txt_to = (EditText) getView().findViewById(R.id.to_txt);
        frm_cal = (ImageButton) getView().findViewById(R.id.from_cal);
        to_cal = (ImageButton) getView().findViewById(R.id.to_cal);
        reset = (ImageButton) getView().findViewById(R.id.reset);
        submit = (ImageButton) getView().findViewById(R.id.submit);
        reportHeading = (Spinner) getView().findViewById(R.id.spinner);
        date1 = 0;
        date2 = 0;

        txt_date_heading = (TextView) getView().findViewById(R.id.txt_date_heading);
        txt_1 = (TextView) getView().findViewById(R.id.txt_1);
        txt_2 = (TextView) getView().findViewById(R.id.txt_2);
        txt_3 = (TextView) getView().findViewById(R.id.txt_3);
        // The column headings stay hidden until a collection, sync or review report shows them.
        txt_date_heading.setVisibility(View.GONE);
        txt_1.setVisibility(View.GONE);
        txt_2.setVisibility(View.GONE);
        txt_3.setVisibility(View.GONE);

        txt_from.setText("");
        txt_to.setText("");
        total_synced = (TextView) getView().findViewById(R.id.total_synced);
        synced_value = (TextView) getView().findViewById(R.id.synced_value);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // parse gives the start of the chosen day. An empty or malformed field throws,
                    // leaves both bounds as they were and is shown to the user.
                    long from = dateFormatter.parse(txt_from.getText().toString()).getTime();
                    date2 = dateFormatter.parse(txt_to.getText().toString()).getTime();
                    date1 = from;

                    // The report currently selected is redrawn with the new bounds; the spinner
                    // selection itself does not change.
                    String selectedText = reportHeading.getSelectedItem().toString();
                    changeReport(selectedText);
                } catch (Exception e) {
                    Log.e("dateParse", e.toString());
                    Toast.makeText(getContext(), "Please select both From and To dates.", Toast.LENGTH_LONG).show();
                }


            }
        });


        reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txt_from.setText("");
                txt_to.setText("");
                // Setting both bounds back to 0 returns the selected report to its unfiltered
                // form.
                date1 = 0;
                date2 = 0;
                String selectedText = reportHeading.getSelectedItem().toString();
                changeReport(selectedText);

            }
        });

        frm_cal.setOnClickListener(this);
        to_cal.setOnClickListener(this);
        txt_from.setOnClickListener(this);
        txt_to.setOnClickListener(this);

        recyclerView = (RecyclerView) getView().findViewById(R.id.myList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);

        reportHeading.setOnItemSelectedListener(new ItemSelectedListener());

        // Falls back to the summary report when the spinner has no adapter; otherwise the selected
        // item's text decides which report is drawn.
        String selectedText = "Summary Report";
        if (reportHeading.getAdapter() != null)
            selectedText = reportHeading.getAdapter().getItem(reportHeading.getSelectedItemPosition()).toString();

        changeReport(selectedText);

    }


    public class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String selectedItem = parent.getItemAtPosition(pos).toString();
            changeReport(selectedItem);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    private void changeReport(String selectedItem) {
        // Reports are matched on display text, so the spinner entries must read exactly these four
        // strings; any other text leaves the current report on screen.
        if (selectedItem.equals("Summary Report")) {
            createSummaryReport();
        } else if (selectedItem.equals("Collection Report")) {
            createCollectionReport();
        } else if (selectedItem.equals("Sync Report")) {
            createSyncReport();
        } else if (selectedItem.equals("Review Report")) {
            createReviewReport();
        }
    }

    /**
     * The summary report is the only one without column headings or a synced total, so everything
     * the other reports may have made visible is hidden again here.
     */
    private void createSummaryReport() {

        layoutHeaders.setVisibility(View.GONE);
        dividerLayout.setVisibility(View.GONE);
        txt_date_heading.setVisibility(View.GONE);
        txt_1.setVisibility(View.GONE);
        txt_2.setVisibility(View.GONE);
        txt_3.setVisibility(View.GONE);
        total_synced.setVisibility(View.GONE);
        synced_value.setVisibility(View.GONE);

        hashMapList = dbRepo.getSummaryReport(date1, date2, project.Username, project.ProjectGUID);
        summaryReportAdapter = new SummaryReportAdapter(hashMapList);
        recyclerView.setAdapter(summaryReportAdapter);
    }

    /**
     * Labels the three columns Complete, Partial and Terminated, and hides the synced total that a
     * review report may have shown.
     */
    private void createCollectionReport() {

        hashMapList = dbRepo.getCollectionReport(date1, date2, project.Username, project.ProjectGUID);

        total_synced.setVisibility(View.GONE);
        synced_value.setVisibility(View.GONE);

        layoutHeaders.setVisibility(View.VISIBLE);
        dividerLayout.setVisibility(View.VISIBLE);
        txt_date_heading.setVisibility(View.VISIBLE);
        txt_1.setVisibility(View.VISIBLE);
        txt_2.setVisibility(View.VISIBLE);
        txt_3.setVisibility(View.VISIBLE);

        txt_1.setText("Complete");
        txt_2.setText("Partial");
        txt_3.setText("Terminated");

        collectionReportAdapter = new CollectionReportAdapter(hashMapList);
        recyclerView.setAdapter(collectionReportAdapter);
    }

    /**
     * Uses the same header row as the collection report, labelled Complete, Terminated and Total.
     */
    private void createSyncReport() {

        hashMapList = dbRepo.getSyncReport(date1, date2, project.Username, project.ProjectGUID);

        total_synced.setVisibility(View.GONE);
        synced_value.setVisibility(View.GONE);

        layoutHeaders.setVisibility(View.VISIBLE);
        dividerLayout.setVisibility(View.VISIBLE);
        txt_date_heading.setVisibility(View.VISIBLE);
        txt_1.setVisibility(View.VISIBLE);
        txt_2.setVisibility(View.VISIBLE);
        txt_3.setVisibility(View.VISIBLE);

        txt_1.setText("Complete");
        txt_2.setText("Terminated");
        txt_3.setText("Total");

        syncReportAdapter = new SyncReportAdapter(hashMapList);
        recyclerView.setAdapter(syncReportAdapter);
    }

    /**
     * Unlike the other reports, the review query gets an inclusive end of day as its upper bound.
     * With no end date it uses the current time instead, while date1 may still be 0.
     */
    private void createReviewReport() {
        long tempDate2;
        if (date2 != 0) {
            // 24 × 60 × 60 × 1000 = 86,400,000 ms is one day, and the L suffix makes the product a
            // long. Adding that to midnight of the chosen day and subtracting 1 gives 23:59:59.999
            // of that same day.
            tempDate2 = date2 + (24 * 60 * 60 * 1000L) - 1;
        } else {
            tempDate2 = Calendar.getInstance().getTimeInMillis();
        }
        hashMapList = dbRepo.getReviewReport(date1, tempDate2, project.Username, project.ProjectGUID);

        layoutHeaders.setVisibility(View.VISIBLE);
        dividerLayout.setVisibility(View.VISIBLE);
        txt_date_heading.setVisibility(View.VISIBLE);
        txt_1.setVisibility(View.VISIBLE);
        txt_2.setVisibility(View.VISIBLE);
        txt_3.setVisibility(View.VISIBLE);

        total_synced.setVisibility(View.VISIBLE);
        synced_value.setVisibility(View.VISIBLE);
        txt_1.setText("Accepted");
        txt_2.setText("Rejected");
        txt_3.setText("Cancelled");

        reviewReportAdapter = new ReviewReportAdapter(hashMapList);
        recyclerView.setAdapter(reviewReportAdapter);

        // The synced count uses the same bounds as the rows, so the total and the list cover the
        // same period.
        int count = dbRepo.totalReviewSynced(date1, tempDate2, project);
        synced_value.setText(String.valueOf(count));
    }


    /**
     * Handles both the calendar buttons and taps on the date text fields. Each opens a date picker
     * starting at today and writes the picked date into its field as text; nothing is queried
     * until submit is pressed.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == frm_cal.getId() || id == txt_from.getId()) {

            Calendar newCalendar = Calendar.getInstance();
            DatePickerDialog fromDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    // Calendar months are zero-based, as DatePicker supplies them. The time of day
                    // is kept but never formatted, so submit later parses the text back as
                    // midnight.
                    newDate.set(year, monthOfYear, dayOfMonth);
                    txt_from.setText(dateFormatter.format(newDate.getTime()));
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

            fromDatePickerDialog.show();
        }


        if (id == to_cal.getId() || id == txt_to.getId()) {
            Calendar newCalendar = Calendar.getInstance();
            DatePickerDialog toDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                    Calendar newDate = Calendar.getInstance();
                    newDate.set(year, monthOfYear, dayOfMonth);
                    txt_to.setText(dateFormatter.format(newDate.getTime()));
                }

            }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

            toDatePickerDialog.show();

        }
    }

    /**
     * Closes the DBRepo obtained in PopulateReports and drops the report rows when the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (dbRepo != null) {
            dbRepo.close();
        }
        hashMapList = null;
    }

    /**
     * Part of FragmentLifecycle. It redraws only if PopulateReports has already loaded a project,
     * which means the view exists.
     */
    @Override
    public void onResumeFragment() {
        super.onResume();
        if (project != null)
            PopulateReports();

    }

    @Override
    public void onPauseFragment() {

    }

    /**
     * Redraws from scratch each time the fragment returns to the foreground after the first load,
     * so newly stored data appears; the date fields are cleared as part of this.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (project != null)
            PopulateReports();
    }
}
