/*
 * Binds Respondent rows to a RecyclerView list. Each row has an alternating background color, a
 * launch button, and one text column per Column header filled from the respondent's UserVariables.
 * A tap on the launch button reaches the OnSampleLaunchListener given to
 * setOnSampleLaunchListener, and does nothing if none is set. Column views are built on every bind
 * and removed in onViewRecycled.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.models.Respondent;

import java.util.HashMap;
import java.util.List;

public class SampleLaunchAdapter extends RecyclerView.Adapter<SampleLaunchAdapter.SampleItemViewHolder> {
    private final List<Respondent> items;
    private final List<Column> headers;
    Context context;
    private OnSampleLaunchListener mSampleLaunchListener;

    /**
     * The list is stored by reference and only modelData is null-checked; headers is read on every
     * bind.
     */
    public SampleLaunchAdapter(Context mContext, List<Respondent> modelData, List<Column> header) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        items = modelData;
        context = mContext;
        headers = header;
    }

    @Override
    public SampleItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.
                from(viewGroup.getContext()).
                inflate(R.layout.fragment_sample_list_dialog_item, viewGroup, false);
        return new SampleItemViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SampleItemViewHolder viewHolder, final int position) {
        final Respondent model = items.get(position);
        // Logs every bind at error level, using the RID as the tag and the position as the
        // message.
        Log.e(String.valueOf(model.RID), String.valueOf(position));

        // The click handler captures the position from bind time and checks for a listener when
        // tapped, so a listener set after binding still receives taps.
        viewHolder.launch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSampleLaunchListener != null) {
                    mSampleLaunchListener.onLaunchClick(v, position);
                }
            }
        });

        // Position 0 gets even_row, position 1 gets odd_row, and so on alternately.
        if (position % 2 == 1) {
            viewHolder.itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.odd_row, null));
        } else {
            viewHolder.itemView.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), R.color.even_row, null));
        }

        int columnSize = headers.size();
        // Each column gets an equal share of the row: 5 headers give a weight of 0.2 each, all
        // sharing one LayoutParams.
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
            // The first variable map containing the column's VariableName supplies the text; if
            // none contains it, the column stays blank.
            for (int i = 0; i < items.get(position).UserVariables.size(); i++) {
                varVal = items.get(position).UserVariables.get(i);
                if (varVal.containsKey(column.VariableName)) {
                    tv.setText(varVal.get(column.VariableName).toString());
                    break;
                }
            }

            tv.setLayoutParams(layoutParams);
            // Min and max widths are both set to 300 pixels for each column.
            tv.setMinWidth(300);
            tv.setMinimumWidth(300);
            tv.setMaxWidth(300);

            LinearLayout vr = (LinearLayout) viewHolder.itemView.findViewById(R.id.sample_list_row_layout);
            vr.addView(tv);
        }
    }

    @Override
    public void onViewRecycled(SampleItemViewHolder holder) {
        super.onViewRecycled(holder);
        // Removing the added columns on recycle stops a reused holder from stacking old columns
        // beside new ones.
        LinearLayout vr = (LinearLayout) holder.itemView.findViewById(R.id.sample_list_row_layout);
        vr.removeAllViews();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnSampleLaunchListener(OnSampleLaunchListener listener) {
        mSampleLaunchListener = listener;
    }

    /**
     * Receives the tapped launch button and the position its row was bound at.
     */
    public interface OnSampleLaunchListener {
        void onLaunchClick(View view, int position);
    }

    /**
     * Caches the launch button and the column container of one inflated row.
     */
    public final static class SampleItemViewHolder extends RecyclerView.ViewHolder {
        ImageButton launch;
        LinearLayout columnRowLayout;

        public SampleItemViewHolder(View itemView) {
            super(itemView);
            launch = (ImageButton) itemView.findViewById(R.id.btn_sample_launch);
            columnRowLayout = (LinearLayout) itemView.findViewById(R.id.sample_list_row_layout);
        }
    }
}
