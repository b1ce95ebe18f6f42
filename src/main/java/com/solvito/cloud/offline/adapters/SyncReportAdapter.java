package com.solvito.cloud.offline.adapters;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the sync report (DBRepo.getSyncReport): date, complete, terminated, total.
 */
public class SyncReportAdapter extends DayReportAdapter {

    public SyncReportAdapter(List<HashMap<String, Object>> items) {
        super(items, "complete", "terminated", "total");
    }
}
