package com.solvito.cloud.offline;

/**
 * Implemented by the project screen's tab fragments; the host calls these when its selected tab
 * changes.
 */
public interface FragmentLifecycle {

    void onPauseFragment();

    void onResumeFragment();
}
