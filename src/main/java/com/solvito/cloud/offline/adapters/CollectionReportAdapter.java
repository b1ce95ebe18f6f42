package com.solvito.cloud.offline.adapters;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the collection report (DBRepo.getCollectionReport): date, complete, partial, terminated.
 */
public class CollectionReportAdapter extends DayReportAdapter {

    public CollectionReportAdapter(List<HashMap<String, Object>> items) {
        super(items, "complete", "partial", "terminated");
    }
}
