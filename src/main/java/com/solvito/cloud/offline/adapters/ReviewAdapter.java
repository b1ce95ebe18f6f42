/*
 * Binds a list of Review rows to a RecyclerView. Each row shows the review's RID, questionnaire
 * version and back-check status, plus one text column per Column header filled from the review's
 * UserVariables. The row's three buttons report taps through one shared OnItemClickCallback,
 * tagged with the row position. Column views are created on every bind and removed in
 * onViewRecycled, so those two methods must stay paired. The items list is changed in place by
 * removeItem, addItem and moveItem, and animateTo chains these to turn the current list into a new
 * one.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Review;

import java.util.HashMap;
import java.util.List;

public class ReviewAdapter extends RecyclerView.Adapter<ReviewAdapter.ListItemViewHolder> {

    Context context;
    private final List<Column> headers;
    private List<Review> items;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    /**
     * Only modelData is checked for null; the list is stored by reference, so the caller and the
     * adapter share it, and headers must be non-null because every bind reads its size.
     */
    public ReviewAdapter(
            List<Review> modelData,
            OnItemClickListener.OnItemClickCallback onItemClickCallback,
            Context mContext,
            List<Column> headers) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        this.items = modelData;
        this.onItemClickCallback = onItemClickCallback;
        context = mContext;
        this.headers = headers;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.review_row_items, viewGroup, false);
        return new ListItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int position) {
        final Review model = items.get(position);
        viewHolder.survey_id.setText(String.valueOf(model.RID));
        viewHolder.version.setText(String.valueOf(model.QuestionnaireVersion));
        // Only statuses 1 to 3 map to a label; any other value sets no text here.
        if (model.BackCheckStatus == 1) viewHolder.status.setText("NotDone");
        else if (model.BackCheckStatus == 2) viewHolder.status.setText("Accepted");
        else if (model.BackCheckStatus == 3) viewHolder.status.setText("Rejected");

        // Each button gets a fresh listener carrying this bind's position, so the shared callback
        // can tell which row was tapped.
        viewHolder.launch.setOnClickListener(new OnItemClickListener(position, onItemClickCallback));
        viewHolder.cancel.setOnClickListener((new OnItemClickListener(position, onItemClickCallback)));
        viewHolder.downloadMedia.setOnClickListener((new OnItemClickListener(position, onItemClickCallback)));

        int columnSize = headers.size();
        // Columns split the row width equally, so 4 headers give each TextView a weight of 0.25,
        // and one LayoutParams object is shared by all of them; with no headers the weight is
        // infinity, but the loop never runs and no column is added.
        float weight = 1f / columnSize;
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
        layoutParams.setMargins(30, 0, 30, 0);

        for (int index = 0; index < columnSize; index++) {
            Column column = headers.get(index);
            if (viewHolder.columnRowLayout.getVisibility() == View.GONE)
                viewHolder.columnRowLayout.setVisibility(View.VISIBLE);

            TextView tv = new TextView(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                tv.setTextAppearance(R.style.gridRowStyle);
            else
                tv.setTextAppearance(context, R.style.gridRowStyle);

            tv.setMaxLines(2);
            tv.setEllipsize(TextUtils.TruncateAt.END);

            HashMap varVal;
            // The review's variable maps are scanned in order, and the first map holding the
            // column's VariableName supplies the text; if no map holds it, the column stays blank.
            for (int i = 0; i < items.get(position).UserVariables.size(); i++) {
                varVal = items.get(position).UserVariables.get(i);
                if (varVal.containsKey(column.VariableName)) {
                    tv.setText(varVal.get(column.VariableName).toString());
                    break;
                }
            }

            tv.setLayoutParams(layoutParams);
            tv.setMinWidth(200);
            tv.setMinimumWidth(200);
            tv.setMaxWidth(200);

            // New views are appended to the container's existing children, which are cleared only
            // in onViewRecycled.
            LinearLayout vr = (LinearLayout) viewHolder.itemView.findViewById(R.id.column_row_layout);
            vr.addView(tv);
        }
    }

    @Override
    public void onViewRecycled(ListItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Clearing the per-bind column views lets the next bind of this holder start from an empty
        // container.
        LinearLayout vr = (LinearLayout) holder.itemView.findViewById(R.id.column_row_layout);
        vr.removeAllViews();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The shifted rows from this position onward are re-notified so they rebind, and their click
     * listeners pick up the new positions.
     */
    public Review removeItem(int position) {
        Review respondent = items.remove(position);
        notifyItemRemoved(position);
        notifyItemChanged(position);
        notifyItemRangeChanged(position, items.size());
        return respondent;
    }

    /**
     * The new row and the rows after it are re-notified because their positions rose by one.
     */
    public void addItem(int position, Review respondent) {
        items.add(position, respondent);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, items.size() - position);
    }

    /**
     * The rows between the two positions are re-notified because their positions changed.
     */
    public void moveItem(int fromPosition, int toPosition) {
        // Removing first and then inserting at toPosition gives the final order; moving from 1 to
        // 3 in [A,B,C,D] gives [A,C,D,B], and positions 1 to 3 are re-notified.
        final Review respondent = items.remove(fromPosition);

        items.add(toPosition, respondent);
        notifyItemMoved(fromPosition, toPosition);
        notifyItemRangeChanged(Math.min(fromPosition, toPosition), Math.abs(fromPosition - toPosition) + 1);
    }

    /**
     * Additions run first, then removals, then moves. Membership is tested with contains and
     * indexOf, so it depends on Review.equals.
     */
    public void animateTo(List<Review> respondents) {
        applyAndAnimateAdditions(respondents);
        applyAndAnimateRemovals(respondents);
        applyAndAnimateMovedItems(respondents);
    }

    private void applyAndAnimateRemovals(List<Review> newRespondents) {
        // Walking backwards means a removal never shifts the indices still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            final Review model = items.get(i);
            if (!newRespondents.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Review> newRespondents) {
        for (int i = 0, count = newRespondents.size(); i < count; i++) {
            final Review model = newRespondents.get(i);
            if (!items.contains(model)) {
                // A missing model goes in at its index in the new list, so with [A,C] shown and
                // [A,B,C] given, B is inserted at 1.
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Review> newRespondents) {
        // Runs from the last target index down and moves each model that is present but out of
        // place; models absent from items are skipped.
        for (int toPosition = newRespondents.size() - 1; toPosition >= 0; toPosition--) {
            final Review model = newRespondents.get(toPosition);
            final int fromPosition = items.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }

    /**
     * Caches one inflated row's fixed views, looked up once when the row is created.
     */
    public final static class ListItemViewHolder extends RecyclerView.ViewHolder {
        TextView survey_id, status, version;
        ImageButton launch, cancel, downloadMedia;
        LinearLayout columnRowLayout;

        public ListItemViewHolder(View itemView) {
            super(itemView);
            survey_id = (TextView) itemView.findViewById(R.id.txt_survey_id);
            status = (TextView) itemView.findViewById(R.id.txt_status);
            downloadMedia = (ImageButton) itemView.findViewById(R.id.ic_download_media);
            version = (TextView) itemView.findViewById(R.id.txt_version);
            launch = (ImageButton) itemView.findViewById(R.id.btn_launch);
            cancel = (ImageButton) itemView.findViewById(R.id.btn_cancel);
            columnRowLayout = (LinearLayout) itemView.findViewById(R.id.column_row_layout);
        }
    }
}
