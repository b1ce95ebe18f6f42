/*
 * Shows the signed-in user's survey samples for one project as a searchable list with one header
 * per sample variable, and opens a survey launch screen for the chosen sample. Loading runs in two
 * chained background tasks: SampleListTask reads the respondents from the database, then
 * SampleDataTask reads each respondent's answer file, resolves question and option texts from the
 * current questionnaire version and builds the adapter and header row. Submitting a non-empty
 * search reruns the chain with the query as a filter, and clearing the search field reruns it
 * unfiltered. When the launched survey reports result 106, that result is passed back to this
 * screen's caller and the screen closes.
 */
package com.solvito.cloud.offline.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.adapters.SampleLaunchAdapter;
import com.solvito.cloud.offline.dto.Answers;
import com.solvito.cloud.offline.models.Answer;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Respondent;
import com.solvito.cloud.offline.repos.DBRepo;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.utilities.DividerItemDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SampleListActivity extends AppCompatActivity implements SearchView.OnQueryTextListener {
    private Context context;
    private DBRepo dbRepo;
    /**
     * Read from the "Mode" extra, defaulting to 1. It selects which samples the database returns
     * and is forwarded to the launch screen as "test".
     */
    private int surveyType = 1;
    private String username, projectGuid;
    private Project project;
    private List<Respondent> sampleList;
    private RecyclerView recyclerView;
    private SampleLaunchAdapter adapter;
    private SearchView searchView;
    private LinearLayout sampleVarLayout;
    /**
     * Maps a category variable's name to a HashMap of option code to English option text. It is
     * held by the activity, so options loaded during one reload are reused by later searches
     * instead of being read again.
     */
    private HashMap<String, Object> variableOptMap = new HashMap<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sample_list_dialog);
        context = this;
        recyclerView = (RecyclerView) findViewById(R.id.sample_list_recycler);
        sampleVarLayout = (LinearLayout) findViewById(R.id.sample_var_layout);
        searchView = (SearchView) findViewById(R.id.search_samples);
        dbRepo = DBRepo.getInstance(this);

        Intent intent = getIntent();
        surveyType = intent.getIntExtra("Mode", 1);
        username = intent.getStringExtra("Username");
        projectGuid = intent.getStringExtra("ProjectGuid");

        project = dbRepo.getProject(projectGuid, username);
        sampleList = new ArrayList<Respondent>();
        // Starts with an empty adapter and no columns so the list is attached at once.
        // SampleDataTask later replaces it with a filled one.
        adapter = new SampleLaunchAdapter(this, sampleList, new ArrayList<Column>());
        recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(adapter);
        searchView.setQueryHint("Search");
        searchView.setOnQueryTextListener(this);

        // The first load runs with no query, so every sample returned by the database is listed.
        new SampleListTask().execute();
    }

    /**
     * The dialog cannot be cancelled, so it stays up until SampleDataTask dismisses it in
     * onPostExecute.
     */
    private ProgressDialog getProgressDialog(String message, Context context) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        return progress;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled. Empty or null queries start no reload.
        if(query!=null && !query.isEmpty()) {
            new SampleListTask().execute(query);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Only clearing the field reloads, which restores the unfiltered list after a search.
        // Typing itself does not search. Returning false leaves default handling in place.
        if(newText.isEmpty()){
            new SampleListTask().execute();
        }
        return false;
    }

    /**
     * First stage of a reload. It fetches the respondents off the UI thread and passes the
     * optional search query on to SampleDataTask.
     */
    private class SampleListTask extends AsyncTask {
        /**
         * Stays null when the task is started without arguments, which means no filtering.
         */
        String searchQ = null;
        @Override
        protected Object doInBackground(Object[] params) {
            sampleList = dbRepo.getSampleList(username, projectGuid, surveyType);
            if (params.length > 0) {
                searchQ = String.valueOf(params[0]);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            // The second task is started only after the database read has finished, so it sees the
            // freshly loaded sampleList.
            new SampleDataTask().execute(searchQ);
        }
    }

    private class SampleDataTask extends AsyncTask {
        FileRepo fileRepo;
        List<Column> sampleColumns = new ArrayList<Column>();
        ProgressDialog progressDialog;
        List<Respondent> filteredResp = new ArrayList<>();
        List<Column> selectedColumns = new ArrayList<Column>();
        // The list this task's adapter shows, which its launch listener indexes by position even
        // after a later reload has replaced sampleList.
        List<Respondent> shownList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = getProgressDialog("Looking for Samples to Launch", context);
            progressDialog.show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            String searchQuery = null;
            // Starting with a null searchQ still passes one null element, so both the length and
            // the null check are needed to keep the filter off.
            if (params.length > 0 && params[0] != null)
                searchQuery = String.valueOf(params[0]);
            fileRepo = new FileRepo(context);
            List<String> addedColumnVars = new ArrayList<>();
            boolean allowAllSampleVariables = true;
            // When the user has saved a column selection, it alone fixes the headers. Otherwise
            // every distinct variable found in the answer files becomes a column, in the order
            // first met.
            selectedColumns = fileRepo.getSelectedColumns();
            if (selectedColumns.size() > 0) {
                sampleColumns = selectedColumns;
                allowAllSampleVariables = false;
            }
            for (int i = 0; i < sampleList.size(); i++) {
                // Each respondent's displayed values are rebuilt from its answer file on every
                // reload.
                sampleList.get(i).UserVariables = new ArrayList<>();
                String sampleData = fileRepo.readFile(FileRepo.PATH_SAMPLES + File.separator + sampleList.get(i).RID + ".json");
                Answers answers = new Gson().fromJson(sampleData, Answers.class);
                // A respondent without a readable answer file gets no values. It stays in the list
                // when there is no query but can never match a search.
                if (answers != null) {
                    boolean allowFilter = false;
                    for (String key : answers.Answers.keySet()) {
                        Column column = new Column();
                        Answer answer = answers.Answers.get(key);
                        column.VariableName = answer.VariableName;
                        column.VariableType = String.valueOf(answer.VariableType);
                        column.QuesGUID = answer.QuestionID;
                        column.VariableText = answer.VariableName;
                        try {
                            String questionnairePath = FileRepo.PATH_QUESTIONNAIRE + File.separator + project.CurrentQreVersion + File.separator + "Questions" + File.separator + answer.QuestionID + ".json";
                            String question = fileRepo.readFile(questionnairePath);
                            JSONObject jsonObject = new JSONObject(question);
                            // If the question file cannot be parsed, the header text keeps the
                            // variable name set above.
                            column.VariableText = jsonObject.getJSONObject("Text").getString("en-us");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        boolean isCategory = false;
                        // Variable types 1 and 2 are category variables whose stored codes are
                        // translated into option texts. loadMap uses the same rule.
                        if (answer.VariableType == 1 || answer.VariableType == 2)
                            isCategory = true;

                        // Option texts are loaded once per variable name. One loadMap call also
                        // fills in every other category variable of the same question.
                        if (!variableOptMap.containsKey(column.VariableName) && isCategory) {
                            loadMap(column.QuesGUID);
                        }

                        String answerText = getAnswerText(answer.Values, column.VariableName, isCategory);
                        // The match is a case-insensitive substring test on the displayed text.
                        // With query "yes", the text "  Yes  No" matches, so one matching answer
                        // is enough to keep the respondent.
                        if (answerText != null && searchQuery != null && answerText.toLowerCase().contains(searchQuery.toLowerCase())) {
                            allowFilter = true;
                        }
                        HashMap<String, String> ans = new HashMap<>();
                        ans.put(answer.VariableName, answerText);
                        sampleList.get(i).UserVariables.add(ans);

                        // Without a saved selection, addedColumnVars keeps a variable that appears
                        // in many files down to a single column.
                        if (addedColumnVars.indexOf(column.VariableName) == -1 && allowAllSampleVariables) {
                            sampleColumns.add(column);
                            addedColumnVars.add(column.VariableName);
                        }
                    }
                    if (allowFilter) {
                        filteredResp.add(sampleList.get(i));
                    }
                }
            }
            // The filtered list replaces sampleList only when a query was given. Otherwise all
            // respondents stay listed.
            if (searchQuery != null) {
                sampleList = filteredResp;
            }
            // The adapter and the launch listener both use this list, so list positions map to the
            // same respondents.
            shownList = sampleList;
            adapter = new SampleLaunchAdapter(context, shownList, sampleColumns);
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Clears headers left from the previous reload before adding the new set.
            sampleVarLayout.removeAllViews();
            int size = sampleColumns.size();
            if (size > 0) {
                // Gives each header an equal share of the row. For example, 4 columns give each a
                // weight of 0.25.
                float weight = 1f / size;
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
                layoutParams.setMargins(30, 0, 30, 0);
                for (Column column : sampleColumns) {
                    // The header row is revealed only when at least one column exists. With no
                    // columns it keeps whatever visibility it already had.
                    if (sampleVarLayout.getVisibility() == View.GONE)
                        sampleVarLayout.setVisibility(View.VISIBLE);
                    TextView textView = new TextView(context);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        textView.setTextAppearance(R.style.gridHeaderStyle);
                    else
                        textView.setTextAppearance(context, R.style.gridHeaderStyle);
                    // Falls back to the variable name when no question text was found.
                    textView.setText((column.VariableText.equals("")) ? column.VariableName : column.VariableText);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setMaxLines(2);
                    textView.setLayoutParams(layoutParams);
                    textView.setMinWidth(300);
                    textView.setMinimumWidth(300);
                    textView.setMaxWidth(300);

                    sampleVarLayout.addView(textView);
                }
            }
            adapter.setOnSampleLaunchListener(new SampleLaunchAdapter.OnSampleLaunchListener() {
                @Override
                public void onLaunchClick(View view, int position) {
                    // The position reported by the adapter indexes shownList, the same list the
                    // adapter shows.
                    Respondent sample = shownList.get(position);
                    Intent intent = new Intent(context, LaunchSurveyActivity.class);
                    intent.putExtra("sid", project.CustomerID);
                    intent.putExtra("pid", project.ProjectGUID);
                    intent.putExtra("cid", sample.CampaignID);
                    intent.putExtra("dlid", sample.DistListID);
                    intent.putExtra("smpid", sample.SampleID);
                    intent.putExtra("version", project.CurrentQreVersion);
                    intent.putExtra("test", surveyType);
                    intent.putExtra("userName", username);
                    intent.putExtra("rid", String.valueOf(sample.RID));
                    // Request code 105 is what onActivityResult checks to pass the launched
                    // survey's result back.
                    startActivityForResult(intent, 105);
                }
            });
            // The new adapter is attached only after its listener is set, so taps on any row can
            // launch a survey.
            recyclerView.setAdapter(adapter);
            progressDialog.dismiss();
            searchView.clearFocus();
            // Clearing focus and hiding the keyboard reveals the refreshed list after a search is
            // submitted.
            InputMethodManager in = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
            // The count is of the listed samples, so after a search it shows how many matched.
            Toast.makeText(context, shownList.size() + " Samples" , Toast.LENGTH_LONG).show();
            super.onPostExecute(result);
        }

        private String getAnswerText(HashSet<String> values, String variableName, boolean isCategory) {
            // For category variables, each option text is prefixed with two spaces, in HashSet
            // order. Codes {"1","2"} with texts "Yes","No" give "  Yes  No" or "  No  Yes"; without
            // loaded options (question file missing or unreadable) the codes are shown. For other
            // variables the result is the last value iterated, or "" when there are none.
            String text = "";
            HashMap<String, String> options = (HashMap<String, String>) variableOptMap.get(variableName);
            if (isCategory)
                for (String answerCode : values) {
                    String optText = options != null ? options.get(answerCode) : answerCode;
                    text += "  " + optText;
                }
            else
                for (String answerValue : values)
                    text = answerValue;
            return text;
        }

        private void loadMap(String quesGUID) {
            // Reads the question file of the project's current questionnaire version. Its
            // "Variables" object holds one entry per variable id, each with a type, a name and,
            // for category variables, an options object keyed by code.
            String data = fileRepo.readFile(FileRepo.PATH_QUESTIONNAIRE + File.separator + project.CurrentQreVersion + File.separator + "Questions" + File.separator + quesGUID + ".json");
            JSONObject json = null;
            try {
                json = new JSONObject(data).getJSONObject("Variables");
                Iterator<String> iterator = json.keys();
                while (iterator.hasNext()) {
                    String varId = iterator.next();
                    JSONObject variable = json.getJSONObject(varId);
                    // Only category variables have option texts worth mapping. A variable whose
                    // name is already mapped is skipped, so the first loaded texts are kept.
                    if (variable.getInt("VariableType") == 1 || variable.getInt("VariableType") == 2) {
                        if (!variableOptMap.containsKey(variable.getString("Name"))) {
                            JSONObject options = variable.getJSONObject("Options");
                            Iterator<String> optCodes = options.keys();
                            HashMap<String, String> optTextMap = new HashMap<>();
                            while (optCodes.hasNext()) {
                                String optCode = optCodes.next();
                                String optText = options.getJSONObject(optCode).getJSONObject("Text").getString("en-us");
                                optTextMap.put(optCode, optText);
                            }
                            // The map is stored only after all of its options are read. If a JSON
                            // error occurs partway through, that variable is left out, but maps
                            // stored earlier remain.
                            variableOptMap.put(variable.getString("Name"), optTextMap);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result 106 from the launched survey closes this screen and forwards 106 to the
        // caller. Any other result leaves the list open.
        if (requestCode == 105 && resultCode == 106) {
            Intent returnIntent = new Intent();
            setResult(106, returnIntent);
            finish();
        }
        super.onActivityResult(requestCode,resultCode,data);
    }
}
