/*
 * Backs a drag-to-reorder list of columns, with each row showing the variable name and its text.
 * Touching a row's drag handle asks the registered OnStartDragListener to start a drag. The touch
 * helper then calls onItemMove and onItemDismiss, which change the columns list in place and tell
 * the recycler view what moved. setOnDragListener must be called before drags can start from the
 * handle.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Column;
import com.solvito.cloud.offline.utilities.ItemTouchHelperCallback;

import java.util.List;

public class ColumnOrganiserAdapter extends RecyclerView.Adapter<ColumnOrganiserAdapter.ColumnHolder>
        implements ItemTouchHelperCallback.ItemTouchHelperAdapter {
    /**
     * Implemented by the screen that owns the touch helper, so the adapter can hand over a holder
     * when its handle is pressed.
     */
    public interface OnStartDragListener {
        void onStartDrag(RecyclerView.ViewHolder holder);
    }

    public class ColumnHolder extends RecyclerView.ViewHolder implements ItemTouchHelperCallback.ItemTouchHelperViewHolder {
        public final TextView variableText;
        public final ImageView dragHandle;

        public ColumnHolder(View itemView) {
            super(itemView);
            this.variableText = (TextView) itemView.findViewById(R.id.variable_text);
            this.dragHandle = (ImageView) itemView.findViewById(R.id.drag_handle);
        }

        /**
         * Called when the row is picked up for dragging or swiping. The grey background marks it
         * as the active row.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemClear() {
            // A transparent background undoes the grey from onItemSelected.
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * This is the caller's list itself, not a copy, so removals and moves made here are visible to
     * the caller.
     */
    List<Column> columns;
    Context mContext;
    OnStartDragListener mDragStartListener;

    public ColumnOrganiserAdapter(Context mContext, List<Column> columns) {
        this.mContext = mContext;
        this.columns = columns;
    }

    @Override
    public ColumnHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        //Inflate the layout, initialize the holder
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.column_organiser_row, parent, false);
        ColumnHolder holder = new ColumnHolder(v);
        return holder;
    }

    @Override
    public void onBindViewHolder(final ColumnHolder holder, int position) {
        Column column = columns.get(position);

        // Rows read as "name -  text", with two spaces after the dash.
        holder.variableText.setText(column.VariableName + " -  " + column.VariableText);

        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Without a registered listener, touches on the handle do nothing.
                if (mDragStartListener != null) {
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                }
                // Returning false leaves the touch unconsumed, so other handlers on the view still
                // receive it.
                return false;
            }
        });
    }

    @Override
    public int getItemCount() {
        return columns.size();
    }

    @Override
    public void onItemDismiss(int position) {
        // Removing the entry before notifying keeps getItemCount in step with the removal the
        // recycler view is told about.
        columns.remove(position);
        notifyItemRemoved(position);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Moves the entry the way notifyItemMoved moves its row, so the rows in between shift by
        // one even when the drop target is more than one row away.
        columns.add(toPosition, columns.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
    }

    public void setOnDragListener(OnStartDragListener onDragListener){
        this.mDragStartListener = onDragListener;
    }

}
