package com.solvito.cloud.offline;

import android.view.View;

/**
 * Click listener for a list row (or a button in it) that reports the row's position to a callback.
 */
public class OnItemClickListener implements View.OnClickListener {

    public interface OnItemClickCallback {
        void onItemClicked(View view, int position);
    }

    private int position;
    private OnItemClickCallback onItemClickCallback;

    public OnItemClickListener(int position, OnItemClickCallback onItemClickCallback) {
        this.position = position;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public void onClick(View view) {
        onItemClickCallback.onItemClicked(view, position);
    }
}
