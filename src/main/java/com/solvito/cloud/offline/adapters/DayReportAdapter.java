/*
 * Binds a list of per-day maps to report_row views; subclasses pick which three keys fill the
 * value columns, for example complete, partial and terminated in the collection report.
 */
package com.solvito.cloud.offline.adapters;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvito.cloud.offline.R;

import java.util.HashMap;
import java.util.List;

/**
 * One grid row per day of a report: the "date" value and the values of three count keys, in the
 * order of the report's column headers. Rows alternate between the odd and even row colours.
 */
abstract class DayReportAdapter extends RecyclerView.Adapter<DayReportAdapter.RowHolder> {

    /**
     * Looks up the four text views once per inflated row so binding does not search the layout
     * again.
     */
    static final class RowHolder extends RecyclerView.ViewHolder {

        TextView date;
        TextView value1;
        TextView value2;
        TextView value3;

        RowHolder(View v) {
            super(v);
            date = (TextView) v.findViewById(R.id.report_date);
            value1 = (TextView) v.findViewById(R.id.report_value_1);
            value2 = (TextView) v.findViewById(R.id.report_value_2);
            value3 = (TextView) v.findViewById(R.id.report_value_3);
        }
    }

    /**
     * The list is kept by reference, so its changes show only after the adapter is notified.
     */
    private List<HashMap<String, Object>> items;
    private String key1, key2, key3;

    /**
     * key1 to key3 fill value1 to value3 in that order, so they must match the order of the column
     * headers.
     */
    DayReportAdapter(List<HashMap<String, Object>> items, String key1, String key2, String key3) {
        this.items = items;
        this.key1 = key1;
        this.key2 = key2;
        this.key3 = key3;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.report_row, viewGroup, false);
        return new RowHolder(v);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        HashMap<String, Object> row = items.get(position);
        // String.valueOf turns a missing key or null value into the text "null".
        holder.date.setText(String.valueOf(row.get("date")));
        holder.value1.setText(String.valueOf(row.get(key1)));
        holder.value2.setText(String.valueOf(row.get(key2)));
        holder.value3.setText(String.valueOf(row.get(key3)));
        // Position 0 is the first (odd) row.
        int color = position % 2 == 0 ? R.color.odd_row : R.color.even_row;
        // The colour is set on every bind because a recycled row may have been bound at the other
        // parity before.
        holder.itemView.setBackgroundColor(ContextCompat.getColor(holder.itemView.getContext(), color));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
