package com.solvito.cloud.offline.adapters;

import java.util.HashMap;
import java.util.List;

/**
 * Rows of the review report (DBRepo.getReviewReport): date, accepted, rejected, cancelled.
 */
public class ReviewReportAdapter extends DayReportAdapter {

    public ReviewReportAdapter(List<HashMap<String, Object>> items) {
        super(items, "accepted", "rejected", "cancelled");
    }
}
