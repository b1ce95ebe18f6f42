/*
 * Shows notifications as rows with a project name, a description, a round initial badge and how
 * long ago the notification arrived. Each list entry is a map from project name to its
 * notification. The row uses the last key met while iterating that map and looks up its
 * notification by that key.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Notification;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Binds notifications, keyed by project name, to the recycler view widget
 */
public class NotificationAdapter extends RecyclerView.Adapter<NotificationAdapter.ListItemViewHolder> {

    public  static final class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView projectName;
        TextView description;
        ImageView img;
        TextView timeOfNotification;

        public  ListItemViewHolder(View v) {
            super(v);
            projectName = (TextView) v.findViewById(R.id.project_name);
            description = (TextView) v.findViewById(R.id.description);
            timeOfNotification = (TextView) v.findViewById(R.id.time);
            img = (ImageView) v.findViewById(R.id.image_view);
        }

    }

    private Context context;
    private List<HashMap<String, Notification>> items;

    public NotificationAdapter(List<HashMap<String, Notification>> modelData) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        items = modelData;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.notification_items_list, viewGroup, false);

        ListItemViewHolder viewHolder = new ListItemViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int i) {
        HashMap<String, Notification> model = items.get(i);

        // If a map holds several keys, each pass of the loop overwrites the name and the badge, so
        // the last key iterated wins. The badge colour is random and changes on every bind.
        String projectName = null;
        ColorGenerator generator = ColorGenerator.MATERIAL;
        TextDrawable drawable = null;
        for(String key : model.keySet()) {
            projectName = key;

            String letter = projectName.substring(0, 1).toUpperCase();
            drawable = TextDrawable.builder().buildRound(letter, generator.getRandomColor());
        }

        viewHolder.projectName.setText(String.valueOf(projectName));

        Notification notification = model.get(projectName);
        viewHolder.description.setText(String.valueOf(notification.Description));

        Date now = new Date();
        // Age in whole seconds: the current time minus NotificationTime, with both read as
        // milliseconds.
        long duration  = (now.getTime() - notification.NotificationTime) / 1000; // 1 sec = 1000 milliseconds
        String timeMetric = "secs";

        // Only strictly more than 60 seconds becomes minutes, so exactly 60 shows "60 secs" while
        // 90 shows "1 mins".
        if(duration > 60) {
            duration = duration / 60;
            timeMetric = "mins";
        }

        // Minutes roll into hours at 60, and hours into days at 24, each by integer division. For
        // example, 3600 s gives 60 mins and then "1 hrs"; 86400 s gives 1440 mins, then 24 hrs,
        // then "1 days".
        if(duration >= 60) {
            duration = duration / 60;
            timeMetric = "hrs";

            if(duration >= 24) {
                duration = duration / 24;
                timeMetric = "days";
            }
        }

        viewHolder.timeOfNotification.setText(duration + " " + timeMetric + " ago");


        viewHolder.img.setImageDrawable(drawable);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
