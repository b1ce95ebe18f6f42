/*
 * Lets the user pick which survey variables become columns, using a checkable tree built from the
 * questionnaire JSON that FileRepo supplies, and saves the picks. ColumnVariableTask loads the
 * stored selection once and reads all columns for the current category (tab 0 gives 2, tab 1 gives
 * 3). It then filters them by an optional search query and builds a TreeNode tree that replaces
 * the view. Checks flow from each SelectableItemHolder into OnTreeNodeChecked, which walks down to
 * the leaves and keeps selectedColumns and selectionList in step, index for index, keyed by
 * VariableName. Save writes selectedColumns through FileRepo and finishes with RESULT_OK; the
 * close icon finishes with RESULT_CANCELED.
 */
package com.solvito.cloud.offline.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.adapters.SelectableItemHolder;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.repos.FileRepo;
import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnSelectorActivity extends AppCompatActivity implements View.OnClickListener,
        SearchView.OnQueryTextListener,
        SelectableItemHolder.TreeNodeCheckListener {

    private Context context;
    /**
     * Holds the VariableName of each entry in selectedColumns at the same index and is used for
     * indexOf lookups; every add or remove touches both lists at one index.
     */
    private List<String> selectionList;
    private CoordinatorLayout containerView;
    /**
     * The tree currently shown; each ColumnVariableTask replaces it whole.
     */
    private TreeNode root;
    /**
     * Null until the first ColumnVariableTask loads it from FileRepo.
     */
    private List<Column> selectedColumns;
    private AndroidTreeView tView;
    private SearchView searchView;
    /**
     * The category passed to getAllColumns: 2 for the first tab, 3 for the second.
     */
    private int selectedQuestionCategory = 2;
    private ImageButton selectAll, clearAll;
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        selectionList = new ArrayList<>();
        setContentView(R.layout.activity_column_selector);
        containerView = (CoordinatorLayout) findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        LinearLayout layout = new LinearLayout(this);
        layout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                0.7f));
        titleLayout.setPadding(0, 35, 0, 35);
        LinearLayout buttonLayout = new LinearLayout(this);
        buttonLayout.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.3f));
        buttonLayout.setGravity(Gravity.RIGHT);
        Button applyButton = (Button) getLayoutInflater().inflate(R.layout.button, null);
        applyButton.setText("Save");
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new SaveSelectedColumnsTask().execute();
            }
        });
        title = new TextView(this);
        title.setText("Select Columns");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            title.setTextAppearance(R.style.MedActionTitle);
        } else {
            titleLayout.setPadding(0, 10, 0, 10);
            //noinspection deprecation
            title.setTextAppearance(this, R.style.MedActionTitle);
        }
        layout.setPadding(0, 0, 20, 0);
        titleLayout.addView(title);
        buttonLayout.addView(applyButton);
        layout.addView(titleLayout);
        layout.addView(buttonLayout);
        toolbar.addView(layout);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        searchView = (SearchView) findViewById(R.id.search_columns);
        searchView.setActivated(true);
        searchView.setQueryHint("Search by Variable Name or VariableText");
        searchView.onActionViewExpanded();
        searchView.setIconified(false);
        // Typing alone does not filter: onQueryTextSubmit runs a search, and onQueryTextChange
        // only reloads when the text is cleared.
        searchView.setOnQueryTextListener(this);
        selectAll = (ImageButton) findViewById(R.id.select_all);
        clearAll = (ImageButton) findViewById(R.id.clear_all);
        selectAll.setOnClickListener(this);
        clearAll.setOnClickListener(this);
        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        // Each tab switch reloads the tree for the new category with no query, whatever the search
        // box shows.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tabLayout.getSelectedTabPosition() == 0) {
                    selectedQuestionCategory = 2;
                }
                if (tabLayout.getSelectedTabPosition() == 1) {
                    selectedQuestionCategory = 3;
                }
                new ColumnVariableTask().execute();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        // The first load uses category 2 and no query.
        new ColumnVariableTask().execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.select_all:
                // Adds each leaf of the current, possibly filtered, tree once, and keeps the
                // columns chosen outside it (another tab or filter).
                OnTreeNodeChecked(root, true);
                setTitleText();
                break;
            // Both lists are emptied first, so the walk below only unticks the views; picks
            // outside the current tree are dropped as well.
            case R.id.clear_all:
                selectedColumns.clear();
                selectionList.clear();
                OnTreeNodeChecked(root, false);
                setTitleText();
                break;
        }
    }

    @Override
    public boolean onQueryTextSubmit(String querySubmit) {
        // Returning false lets the SearchView also run its default submit handling.
        new ColumnVariableTask().execute(querySubmit);
        return false;
    }

    @Override
    public boolean onQueryTextChange(String queryText) {
        // Only a cleared box reloads, which brings back the unfiltered tree.
        if (queryText.equals("")) {
            new ColumnVariableTask().execute();
        }
        return false;
    }

    private class ColumnVariableTask extends AsyncTask {
        // Built off the UI thread and shown as root only in onPostExecute, so the tree shown is
        // never changed while it loads.
        private TreeNode tree;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Snackbar.make(containerView, "Looking for questionnaire", Snackbar.LENGTH_SHORT).show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                tree = TreeNode.root();
                String query = "";
                // The query is lower-cased here, and names and texts are lower-cased in
                // getTreeFromJson, so matching ignores case; an empty query matches everything
                // because every string contains "".
                if (params.length > 0) {
                    query = String.valueOf(params[0]).toLowerCase();
                }
                FileRepo fileRepo = new FileRepo(context);
                // The stored columns are read on the first load only, so a tab change or a search
                // keeps the checks made since, in step with selectionList.
                if (selectedColumns == null) {
                    selectedColumns = fileRepo.getSelectedColumns();
                }
                JSONObject jsonObject = fileRepo.getAllColumns(selectedQuestionCategory);
                JSONArray rootNodes = jsonObject.getJSONArray("RootNodes");
                // Appends stored names that are not yet tracked, in selectedColumns order, so the
                // two lists share indices after the first load.
                for (Column column : selectedColumns) {
                    int index = selectionList.indexOf(column.VariableName);
                    if (index == -1)
                        selectionList.add(column.VariableName);
                }
                for (int i = 0; i < rootNodes.length(); i++) {
                    JSONObject section = (JSONObject) rootNodes.get(i);
                    JSONArray questions;
                    // An object with SurveyObjectType 2 is treated as a section whose Children are
                    // the questions; any other object is wrapped in a one-element array and
                    // treated as a question itself.
                    if (section.getInt("SurveyObjectType") == 0x02) {
                        questions = section.getJSONArray("Children");
                    } else {
                        questions = new JSONArray();
                        questions.put(section);
                    }
                    for (int x = 0; x < questions.length(); x++) {
                        JSONObject object = questions.getJSONObject(x);
                        int type = object.getInt("SurveyObjectType");
                        int subType = object.getInt("SurveyObjectSubType");
                        // Objects of type 1 with subtype 0x0A, and any object with bit 0x40 of
                        // IconFlag set, are left out of the tree.
                        if (type == 0x01 && subType == 0x0A) {
                            continue;
                        }
                        if ((object.getInt("IconFlag") & 0x40) == 0x40) {
                            continue;
                        }
                        JSONArray children = object.getJSONArray("Children");
                        JSONObject disObjects = object.getJSONObject("DisplayText");
                        String dText = "";
                        // Only the en-us display text is used; without it the text stays empty and
                        // only the name can match a query.
                        if (disObjects.has("en-us")) {
                            dText = disObjects.getString("en-us");
                        }
                        String name = object.getString("SurveyObjectName");
                        TreeNode child = getTreeFromJson(children, name, dText, type, subType, query);
                        // A question is shown only if at least one descendant survived the filter,
                        // so a search that matches nothing leaves the tree empty.
                        if (child.getChildren().size() > 0) {
                            SelectableItemHolder holder = new SelectableItemHolder(context);
                            // context is this activity, which implements TreeNodeCheckListener.
                            holder.setTreeNodeCheckListener((SelectableItemHolder.TreeNodeCheckListener) context);
                            child.setViewHolder(holder);
                            tree.addChildren(child);
                        }
                    }
                }
            } catch (Exception ex) {
                // A JSON or read failure is only printed; onPostExecute still shows whatever part
                // of the tree was built.
                ex.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // root is swapped here on the UI thread, so select-all and clear-all act on the tree
            // the user sees.
            root = tree;
            setTitleText();
            if (root.size() == 0) {
                Snackbar.make(containerView, "No Questionnaire present to show here.", Snackbar.LENGTH_LONG).show();
            }
            tView = new AndroidTreeView(context, root);
            // Removes the previous tree view, so only the newest load is on screen.
            containerView.removeAllViews();
            containerView.addView(tView.getView());
        }
    }

    /**
     * Builds one node for a question or group and recursively adds its matching descendants. A
     * child with its own Children is kept only if its name or text matches the query, and its
     * contents are then filtered again one level down. A leaf is kept if its name or text matches,
     * and is marked IsSelected when its name is in selectionList. For the query "age", a group
     * "Demographics" is dropped even if it holds a leaf "AGE_1", while a group named "Age" keeps
     * only the leaves that match "age".
     */
    private TreeNode getTreeFromJson(JSONArray rootNodes, String name, String dText, int type, int subType, String query) throws JSONException {
        SelectableItemHolder.TreeIcon parentIcon = new SelectableItemHolder.TreeIcon();
        parentIcon.VariableText = dText;
        parentIcon.VariableName = name;
        parentIcon.Type = type;
        parentIcon.SubType = subType;
        SelectableItemHolder holder = new SelectableItemHolder(context);
        holder.setTreeNodeCheckListener(this);
        TreeNode parent = new TreeNode(parentIcon).setViewHolder(holder);
        for (int i = 0; i < rootNodes.length(); i++) {
            JSONObject childObj = (JSONObject) rootNodes.get(i);
            if (((childObj.getInt("IconFlag")) & 0x40) == 0x40) {
                continue;
            }
            int childObjType = childObj.getInt("SurveyObjectType");
            int childObjSubType = childObj.getInt("SurveyObjectSubType");
            JSONObject dis = childObj.getJSONObject("DisplayText");
            JSONObject properties = childObj.getJSONObject("Properties");
            // QuestionGUID is optional in Properties and stays null when absent; it is copied into
            // the Column when the leaf is checked.
            String questionGUID = null;
            if (properties.has("QuestionGUID")) {
                questionGUID = properties.getString("QuestionGUID");
            }
            String childDText = "";
            if (dis.has("en-us")) {
                childDText = dis.getString("en-us");
            }
            String varName = childObj.getString("SurveyObjectName");
            SelectableItemHolder.TreeIcon childIcon = new SelectableItemHolder.TreeIcon();
            childIcon.VariableText = childDText;
            childIcon.VariableName = varName;
            childIcon.SubType = childObjSubType;
            childIcon.Type = childObjType;
            childIcon.QuesGUID = questionGUID;
            SelectableItemHolder childHolder = new SelectableItemHolder(context);
            childHolder.setTreeNodeCheckListener(this);
            TreeNode tn = new TreeNode(childIcon).setViewHolder(childHolder);
            if (childObj.getJSONArray("Children").length() > 0) {
                if (varName.toLowerCase().contains(query) || childDText.toLowerCase().contains(query)) {
                    parent.addChild(getTreeFromJson(childObj.getJSONArray("Children"), varName, childDText, childObjType, childObjSubType, query));
                }
            } else {
                // A leaf whose name is already selected starts marked, which carries checks across
                // tab switches and searches.
                int index = selectionList.indexOf(childIcon.VariableName);
                if (index > -1) {
                    childIcon.IsSelected = true;
                }
                if (childIcon.VariableName.toLowerCase().contains(query) || childIcon.VariableText.toLowerCase().contains(query))
                    parent.addChild(tn);
            }
        }
        return parent;
    }

    @Override
    public void OnTreeNodeChecked(TreeNode node, boolean isChecked) {
        toggleSelection(node, isChecked);
        setTitleText();
    }

    private void toggleSelection(TreeNode node, boolean isChecked) {
        // The holder of every node on the way down is toggled, but only leaves change the lists.
        node.getViewHolder().toggleSelectionMode(isChecked);
        if (node.getChildren().size() == 0) {
            Column column = new Column();
            SelectableItemHolder.TreeIcon icon = (SelectableItemHolder.TreeIcon) node.getValue();
            if (icon != null) {
                column.QuesGUID = icon.QuesGUID;
                column.VariableText = icon.VariableText;
                // The subtype is stored as text; subtype 5, for example, becomes "5".
                column.VariableType = String.valueOf(icon.SubType);
                column.VariableName = icon.VariableName;
                // A leaf is added only when the call is a check and the node reports itself
                // selected; a name that is already listed is not added twice.
                if (isChecked && node.isSelected()) {
                    int index = selectionList.indexOf(column.VariableName);
                    if (index == -1) {
                        selectionList.add(column.VariableName);
                        selectedColumns.add(column);
                    }
                } else {
                    // Unchecking removes the entry at the index found in selectionList from both
                    // lists, which depends on the two sharing indices; a name that is not present
                    // is ignored.
                    int index = selectionList.indexOf(column.VariableName);
                    if (index > -1) {
                        selectedColumns.remove(index);
                        selectionList.remove(index);
                    }
                }
            }
        } else {
            // Groups recurse, so a check on a section reaches every leaf beneath it in the shown
            // tree.
            for (int i = 0; i < node.getChildren().size(); i++) {
                toggleSelection(node.getChildren().get(i), isChecked);
            }
        }
    }

    private void setTitleText() {
        // Counts selectedColumns, so the total includes picks that are not in the current tree.
        title.setText(selectedColumns.size() + " Columns Selected");
    }

    private class SaveSelectedColumnsTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Snackbar.make(containerView, "Saving...", Snackbar.LENGTH_LONG).show();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // 0 means the list was written and -1 means FileRepo threw.
            Integer response = 0;
            try {
                FileRepo fileRepo = new FileRepo(context);
                fileRepo.setSelectedColumns(selectedColumns);
            } catch (Exception ex) {
                response = -1;
            }
            return response;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            Integer result = (Integer) o;
            // On failure the screen stays open with a RETRY action, which starts a new task
            // because an AsyncTask instance runs only once.
            if (result > -1) {
                setResult(RESULT_OK);
                finish();
            } else {
                Snackbar snackbar = Snackbar.make(containerView, "Error while Saving!", Snackbar.LENGTH_LONG)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveSelectedColumnsTask().execute();
                            }
                        });

                snackbar.show();
            }
        }
    }
}
