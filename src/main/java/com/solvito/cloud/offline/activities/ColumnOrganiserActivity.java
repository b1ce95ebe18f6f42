/*
 * Lets the user reorder the stored selected columns by dragging them, then saves the new order.
 * onCreate builds a toolbar with a title and a Save button, sets up an empty list and adapter, and
 * starts SelectedColumnsTask. That task reads the columns from FileRepo off the UI thread and,
 * when it finishes, attaches the adapter and an ItemTouchHelper to the RecyclerView. Save runs
 * SaveColumnsTask, which writes selectedColumns back through FileRepo; success finishes with
 * RESULT_OK, and failure offers a retry. The close icon finishes with RESULT_CANCELED and writes
 * nothing.
 */
package com.solvito.cloud.offline.activities;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.adapters.ColumnOrganiserAdapter;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.utilities.DividerItemDecoration;
import com.solvito.cloud.offline.utilities.ItemTouchHelperCallback;

import java.util.ArrayList;
import java.util.List;

public class ColumnOrganiserActivity extends AppCompatActivity {

    private Context context;
    private CoordinatorLayout coordinatorLayout;
    private RecyclerView recyclerView;
    /**
     * The list that is shown, dragged and saved; it is replaced by the loaded list, or set to null
     * when loading fails.
     */
    private List<Column> selectedColumns;
    private ColumnOrganiserAdapter columnOrganiserAdapter;
    /**
     * Created only in SelectedColumnsTask.onPostExecute; the drag listener reads it when a drag
     * starts, by which time it exists.
     */
    private ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_column_organiser);
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.column_organise_coordinator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar row is built in code: the title on the left takes 0.7 of the weight and the
        // Save button on the right takes 0.3.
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
                new SaveColumnsTask().execute();
            }
        });
        TextView title = new TextView(this);
        title.setText("Organise Columns");
        // setTextAppearance(int) exists from API 23 (M); older devices use the Context form and
        // give the title smaller vertical padding.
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
                // The caller receives RESULT_CANCELED and nothing is written.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        // An empty list and adapter keep these fields non-null until the background load replaces
        // them.
        selectedColumns = new ArrayList<>();
        columnOrganiserAdapter = new ColumnOrganiserAdapter(this, selectedColumns);
        recyclerView = (RecyclerView) findViewById(R.id.column_organiser_recycler);
        recyclerView.addItemDecoration(
                new DividerItemDecoration(this, R.drawable.divider));
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);
        // The RecyclerView gets its layout manager first; the adapter itself is attached only when
        // this task finishes.
        new SelectedColumnsTask().execute();
    }

    private class SaveColumnsTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Snackbar.make(coordinatorLayout, "Saving...", Snackbar.LENGTH_LONG).show();

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // 0 means the list was written and -1 means FileRepo threw; onPostExecute branches on
            // this value.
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
            // Success returns RESULT_OK to the caller. On failure the screen stays open with a
            // RETRY action that runs a fresh task, because an AsyncTask instance can execute only
            // once.
            if (result > -1) {
                setResult(RESULT_OK);
                finish();
            } else {
                Snackbar snackbar = Snackbar.make(coordinatorLayout, "Error while Saving!", Snackbar.LENGTH_LONG)
                        .setAction("RETRY", new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new SaveColumnsTask().execute();
                            }
                        });

                snackbar.show();
            }
        }
    }


    private class SelectedColumnsTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object[] params) {
            try {
                // If loading throws, the adapter from onCreate is kept, the screen shows no
                // columns and says so, and the list is null so that Save fails rather than
                // overwrite the stored columns.
                selectedColumns = new ArrayList<>();
                FileRepo fileRepo = new FileRepo(context);
                selectedColumns = fileRepo.getSelectedColumns();
                columnOrganiserAdapter = new ColumnOrganiserAdapter(context, selectedColumns);
            } catch (Exception ex) {
                selectedColumns = null;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (selectedColumns == null)
                Snackbar.make(coordinatorLayout, "Error while Loading!", Snackbar.LENGTH_LONG).show();
            // The listener is set before the helper is built below, which works because startDrag
            // is only reached when a drag begins, after touchHelper is assigned.
            columnOrganiserAdapter.setOnDragListener(new ColumnOrganiserAdapter.OnStartDragListener() {
                @Override
                public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                    touchHelper.startDrag(viewHolder);
                }
            });
            // This runs on the UI thread, so the adapter built in the background is attached here
            // rather than in doInBackground.
            recyclerView.setAdapter(columnOrganiserAdapter);
            // The callback is given the same adapter that the RecyclerView shows, so drag moves
            // reach the list that Save writes.
            ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(columnOrganiserAdapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);
        }
    }

}
