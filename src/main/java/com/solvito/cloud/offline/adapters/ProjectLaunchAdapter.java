/*
 * Lists survey respondents in grid-like rows: ID, status, creation time, questionnaire version, a
 * launch button, and one extra cell per configured column, filled from the respondent's user
 * variables. A Filter narrows the rows by a search string. animateTo instead morphs the shown list
 * into a given one with per-item notifications. Both act on filteredItems, which starts as the
 * very list passed in. So until a non-empty filter replaces it, removeItem, addItem and moveItem
 * change the caller's list.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Respondent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ProjectLaunchAdapter extends RecyclerView.Adapter<ProjectLaunchAdapter.ListItemViewHolder> implements Filterable {
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView survey_id;
        TextView status;
        TextView created_on;
        TextView version;
        ImageButton launch;
        LinearLayout columnRowLayout;

        public ListItemViewHolder(View v) {
            super(v);
            survey_id = (TextView) v.findViewById(R.id.txt_survey_id);
            status = (TextView) v.findViewById(R.id.txt_status);
            created_on = (TextView) v.findViewById(R.id.txt_created_on);
            version = (TextView) v.findViewById(R.id.txt_version);
            launch = (ImageButton) v.findViewById(R.id.btn_launch);
            columnRowLayout = (LinearLayout) v.findViewById(R.id.column_row_layout);

        }
    }
    Context context;
    private List<Respondent> items;
    /**
     * Holds what is shown. It starts as the same list object as items and is swapped by
     * publishResults.
     */
    private List<Respondent> filteredItems;
    private List<Column> headers;
    private SparseBooleanArray selectedItems;

    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    public ProjectLaunchAdapter(List<Respondent> modelData, OnItemClickListener.OnItemClickCallback onItemClickCallback, Context mContext, List<Column> headers) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        items = modelData;
        filteredItems= modelData;
        selectedItems = new SparseBooleanArray();
        this.onItemClickCallback = onItemClickCallback;
        this.context = mContext;
        this.headers = headers;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.project_launch_row_items, viewGroup, false);
        ListItemViewHolder viewHolder = new ListItemViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int pos) {
        Respondent model = filteredItems.get(pos);

        viewHolder.survey_id.setText(String.valueOf(model.ID));

        // The creation time is formatted day first, then month and year, followed by a 24-hour
        // time with seconds.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        viewHolder.created_on.setText(df.format(model.CreatedOn.getTime()));
        viewHolder.version.setText(String.valueOf(model.QuestionnaireVersion));
        viewHolder.status.setText(model.Status);

        // The button is reset to enabled and opaque on every bind because holders are reused.
        // Without this, a row disabled earlier would stay disabled for a different respondent.
        viewHolder.launch.setEnabled(true);
        viewHolder.launch.setClickable(true);
        viewHolder.launch.setAlpha(1f);
        viewHolder.launch.setOnClickListener(new OnItemClickListener(pos, onItemClickCallback));

        // SurveyStatus 2 or 3 greys the button to 40% opacity and stops clicks. The listener set
        // above stays attached.
        if (model.SurveyStatus == 2 || model.SurveyStatus == 3) {
            viewHolder.launch.setEnabled(false);
            viewHolder.launch.setClickable(false);
            viewHolder.launch.setAlpha(0.4f);
        }



        //adding Columns from column table to the columns of ProjectLaunch Grid View
        int headerCount = headers.size();
        // Each cell gets an equal weight of the row: four headers give 0.25 each. The same params
        // object, with 30 pixel side margins, is shared by every cell of this row. With no headers
        // the loop below adds nothing.
        float width = 1f / headerCount;
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, width);
        lparams.setMargins(30, 0, 30, 0);


        for (int i = 0; i < headerCount; i++) {
            Column column = headers.get(i);
            // The column row is made visible only once at least one header exists.
            if (viewHolder.columnRowLayout.getVisibility() == View.GONE) {
                viewHolder.columnRowLayout.setVisibility(View.VISIBLE);
            }
            TextView tv = new TextView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tv.setTextAppearance(R.style.gridRowStyle);
            } else {
                tv.setTextAppearance(context, R.style.gridRowStyle);
            }

            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            // The first user-variable map that has the column's variable name supplies the text.
            // If no map has it, the cell stays blank.
            List<HashMap<String, String>> userVariables = filteredItems.get(pos).UserVariables;
            for (HashMap<String, String> var : userVariables) {
                if (var.containsKey(column.VariableName)) {
                    tv.setText(var.get(column.VariableName));
                    break;
                }
            }

            tv.setLayoutParams(lparams);
            // Minimum and maximum width are both 200 pixels, so each cell is 200 pixels wide
            // whatever its text. Long text wraps to two lines and then ends in an ellipsis.
            tv.setMinWidth(200);
            tv.setMinimumWidth(200);
            tv.setMaxWidth(200);

            // This finds the same layout the holder keeps as columnRowLayout.
            LinearLayout vr = (LinearLayout) viewHolder.itemView.findViewById(R.id.column_row_layout);

            vr.addView(tv);
        }

        //dynamic columns addition ends
    }

    /**
     * Removes the cells this row received in onBindViewHolder, so the next bind of the holder
     * starts from an empty column layout.
     */
    @Override
    public void onViewRecycled(ListItemViewHolder holder) {
        super.onViewRecycled(holder);
        LinearLayout vr = (LinearLayout) holder.itemView.findViewById(R.id.column_row_layout);

        vr.removeAllViews();
    }

    @Override
    public int getItemCount() {
        return filteredItems.size();
    }

    /**
     * Replaces the headers used by later binds. Rows already shown keep their cells until they are
     * bound again.
     */
    public void setColumns(List<Column> columns) {
        this.headers = columns;
    }

    @Override
    public Filter getFilter() {

        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {

                String charString = charSequence.toString();
                // This runs on the filter's worker thread, so filteredItems, which the list reads,
                // is only replaced in publishResults on the UI thread.
                List<Respondent> results;

                // An empty query restores the full list itself, not a copy.
                if (charString.isEmpty()) {

                    results = items;
                } else {

                    List<Respondent> filteredList = new ArrayList<>();

                    String query = charString.toLowerCase();

                    for (Respondent row : items) {

                        List<HashMap<String, String>> user = row.UserVariables;

                        // flag turns false once the row has been added. That stops the scan of
                        // further maps, so a row is added at most once.
                        boolean flag = true;
                        // Status is compared in lower case against the lower-cased query. ID and
                        // version are compared as plain strings. Otherwise the column values are
                        // searched.
                        if (row.Status.toLowerCase().contains(query) || String.valueOf(row.ID).contains(query) || String.valueOf(row.QuestionnaireVersion).contains(query))  {
                            filteredList.add(row);
                            continue;
                        }
                        for(HashMap<String, String> maps : user) {
                            if(flag) {
                                for (HashMap.Entry<String, String> pair : maps.entrySet()) {

                                    // Any value in any map can match, compared in lower case. For
                                    // example, query "Nor" becomes "nor" and matches a value
                                    // "North".
                                    if (pair.getValue().toLowerCase().contains(query)) {
                                        filteredList.add(row);
                                        flag = false;
                                        break;
                                    }
                                }
                            }
                            else { break; }
                        }
                    }

                    results = filteredList;
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = results;
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                filteredItems = (ArrayList<Respondent>) filterResults.values;
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Removes the row at the shown position. It then marks that position and every row after it as
     * changed, so bound rows rebind with their new positions.
     */
    public Respondent removeItem(int position) {
        final Respondent model = filteredItems.remove(position);
        notifyItemRemoved(position);
        notifyItemChanged(position);
        notifyItemRangeChanged(position, filteredItems.size());
        return model;
    }

    public void addItem(int position, Respondent model) {
        filteredItems.add(position, model);
        notifyItemInserted(position);
        notifyItemChanged(position);
    }

    public void moveItem(int fromPosition, int toPosition) {
        final Respondent model = filteredItems.remove(fromPosition);
        filteredItems.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Runs in a fixed order. First it inserts missing models at their target index, then it drops
     * models absent from the target (walking backward), then it moves the rest into place. For
     * example, with shown [A, B, C] and target [C, A]: nothing is added, B is removed leaving [A,
     * C], and the move pass at position 1 moves A from 0 to 1, giving [C, A]. Matching uses
     * contains and indexOf, so it follows Respondent.equals.
     */
    public void animateTo(List<Respondent> models) {
        applyAndAnimateAdditions(models);
        applyAndAnimateRemovals(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<Respondent> newRespondents) {
        // Walking from the end keeps the indices of rows not yet visited valid after each removal.
        for (int i = filteredItems.size() - 1; i >= 0; i--) {
            final Respondent model = filteredItems.get(i);
            if (!newRespondents.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Respondent> newRespondents) {
        // Inserting at i places each new model at its index in the target, relative to the models
        // already before it.
        for (int i = 0, count = newRespondents.size(); i < count; i++) {
            final Respondent model = newRespondents.get(i);
            if (!filteredItems.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Respondent> newRespondents) {
        // Works from the last target position down, so the tail is settled first. A model not
        // found in filteredItems gives -1 and is skipped.
        for (int toPosition = newRespondents.size() - 1; toPosition >= 0; toPosition--) {
            final Respondent model = newRespondents.get(toPosition);
            final int fromPosition = filteredItems.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }
}
