/*
 * Shows projects as rows with a name, a description and a round initial badge in the project's
 * colour. Tapping the row or its info button reports the row's bind-time position to the same
 * callback. removeItem, addItem, moveItem and animateTo edit the list passed to the constructor in
 * place and tell the recycler view what changed.
 */
package com.solvito.cloud.offline.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Project;

import java.util.List;

public class ProjectListAdapter extends RecyclerView.Adapter<ProjectListAdapter.ListItemViewHolder> {

    public  static final class ListItemViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout rowLayout;
        TextView name;
        TextView desc;
        ImageView img;
        ImageButton settings;

        public  ListItemViewHolder(View v) {
            super(v);
            rowLayout = (RelativeLayout) v.findViewById(R.id.relLayout);
            name = (TextView) v.findViewById(R.id.txt_name);
            desc = (TextView) v.findViewById(R.id.txt_desc);
            img = (ImageView) v.findViewById(R.id.image_view);
            settings = (ImageButton) v.findViewById(R.id.project_info);
        }
    }

    private List<Project> items;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    /**
     * A null list is rejected at once. The list is kept by reference, not copied.
     */
    public ProjectListAdapter(List<Project> modelData, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        items = modelData;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.project_list_row, viewGroup, false);
        ListItemViewHolder viewHolder = new ListItemViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int i) {
        Project model = items.get(i);

        viewHolder.name.setText(String.valueOf(model.ProjectName));
        viewHolder.desc.setText(String.valueOf(model.ProjectDescription));

        // The badge letter is the upper-cased first character, so "beta" gives "B". An empty name
        // keeps the letter empty.
        String letter = "";
        if(model.ProjectName.length() > 0){
            letter = model.ProjectName.substring(0, 1).toUpperCase();
        }
        TextDrawable drawable = TextDrawable.builder().buildRound(letter, model.Color);
        viewHolder.img.setImageDrawable(drawable);

        // Both listeners carry the same position i, fixed at bind time, so rows that move must be
        // bound again to report the right position.
        viewHolder.rowLayout.setOnClickListener(new OnItemClickListener(i, onItemClickCallback));
        viewHolder.settings.setOnClickListener(new OnItemClickListener(i, onItemClickCallback));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Besides the removal, the rows from position to the end are marked changed. They rebind, and
     * their click listeners get their new positions.
     */
    public Project removeItem(int position) {
        final Project model = items.remove(position);
        notifyItemRemoved(position);
        notifyItemChanged(position);
        notifyItemRangeChanged(position, items.size());
        return model;
    }

    public void addItem(int position, Project model) {
        items.add(position, model);
        notifyItemInserted(position);
        notifyItemChanged(position);
    }

    /**
     * Removing first and then inserting at toPosition matches how notifyItemMoved shifts the rows
     * in between by one.
     */
    public void moveItem(int fromPosition, int toPosition) {
        final Project model = items.remove(fromPosition);
        items.add(toPosition, model);
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Three passes in order. First, models missing from items are inserted at their index in
     * projects. Second, models not in projects are removed, walking backward. Third, models are
     * moved from the last target index down until each sits where projects puts it. Because
     * contains and indexOf use equals, matching follows Project.equals.
     */
    public void animateTo(List<Project> projects) {
        applyAndAnimateAdditions(projects);
        applyAndAnimateRemovals(projects);
        applyAndAnimateMovedItems(projects);
    }

    private void applyAndAnimateRemovals(List<Project> newProjects) {
        // Walking backward stops a removal from shifting indices that are still to be checked.
        for (int i = items.size() - 1; i >= 0; i--) {
            final Project model = items.get(i);
            if (!newProjects.contains(model)) {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<Project> newProjects) {
        for (int i = 0, count = newProjects.size(); i < count; i++) {
            final Project model = newProjects.get(i);
            if (!items.contains(model)) {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<Project> newProjects) {
        // After the first two passes every model in projects is in items, so each one is found,
        // and settling positions from the end leaves the list in the target order.
        for (int toPosition = newProjects.size() - 1; toPosition >= 0; toPosition--) {
            final Project model = newProjects.get(toPosition);
            final int fromPosition = items.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition) {
                moveItem(fromPosition, toPosition);
            }
        }
    }


}
