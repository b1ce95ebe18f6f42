/*
 * Shows one label and count per list entry in report_summary_row views, taking both from the
 * entry's map.
 */
package com.solvito.cloud.offline.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvito.cloud.offline.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rows of the summary report (DBRepo.getSummaryReport): each entry holds one label -> count pair.
 */
public class SummaryReportAdapter extends RecyclerView.Adapter<SummaryReportAdapter.SummaryHolder> {

    static final class SummaryHolder extends RecyclerView.ViewHolder {

        TextView label;
        TextView count;

        SummaryHolder(View v) {
            super(v);
            label = (TextView) v.findViewById(R.id.report_label);
            count = (TextView) v.findViewById(R.id.report_count);
        }
    }

    /**
     * Kept by reference; getItemCount follows its current size.
     */
    private List<HashMap<String, Object>> items;

    public SummaryReportAdapter(List<HashMap<String, Object>> items) {
        this.items = items;
    }

    @Override
    public SummaryHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_summary_row, viewGroup, false);
        return new SummaryHolder(v);
    }

    @Override
    public void onBindViewHolder(SummaryHolder holder, int position) {
        // Each entry sets both views, so with more than one entry in a map the last one in the
        // map's iteration order is what stays shown; an empty map leaves whatever the recycled row
        // showed.
        for (Map.Entry<String, Object> entry : items.get(position).entrySet()) {
            holder.label.setText(entry.getKey());
            holder.count.setText(String.valueOf(entry.getValue()));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
