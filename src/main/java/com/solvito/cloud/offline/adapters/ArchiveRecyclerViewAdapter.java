/*
 * Shows archived projects as rows with a name, a round initial badge in the project's colour and
 * an unarchive icon. The list passed in is kept by reference and read on each count and bind. A
 * tap on an unarchive icon reports that row's bind-time position to the callback given at
 * construction.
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
import com.solvito.cloud.offline.OnItemClickListener;
import com.solvito.cloud.offline.R;
import com.solvito.cloud.offline.models.Project;
import com.solvito.cloud.offline.models.Queue;
import com.solvito.cloud.offline.repos.FileRepo;
import com.solvito.cloud.offline.repos.WebRepo;

import java.util.List;

public class ArchiveRecyclerViewAdapter extends RecyclerView.Adapter<ArchiveRecyclerViewAdapter.ListItemViewHolder> {

    public  static final class ListItemViewHolder extends RecyclerView.ViewHolder {

        TextView name;
        ImageView img;
        ImageView img_unarchive;

        public  ListItemViewHolder(View v) {
            super(v);
            name = (TextView) v.findViewById(R.id.project_name);
            img = (ImageView) v.findViewById(R.id.image_view);
            img_unarchive = (ImageView) v.findViewById(R.id.img_unarchive);
        }

    }

    FileRepo fileRepo;
    Queue queue;
    WebRepo webRepo;
    private Context context;
    private List<Project> items;
    private List<Project> projectList;
    private OnItemClickListener.OnItemClickCallback onItemClickCallback;

    /**
     * A null list is rejected at once, so getItemCount and onBindViewHolder can read it without
     * checks. The callback is stored as given and is not checked.
     */
    public ArchiveRecyclerViewAdapter(List<Project> modelData, OnItemClickListener.OnItemClickCallback onItemClickCallback) {
        if (modelData == null) {
            throw new IllegalArgumentException("modelData must not be null");
        }
        items = modelData;
        this.onItemClickCallback = onItemClickCallback;
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The context and file repository are rebuilt from the parent each time a holder is
        // created.
        context = viewGroup.getContext();
        fileRepo = new FileRepo(context);

        View v;
        // The layout is chosen by the list size at the moment the holder is created: an empty list
        // gets the no_archive layout, any other size gets the row layout.
        if(items.size() == 0)
        {
             v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.no_archive, viewGroup, false);
        }
        else {
        v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.archive_list_items, viewGroup, false);}
        ListItemViewHolder viewHolder = new ListItemViewHolder(v);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ListItemViewHolder viewHolder, int i) {
        Project model = items.get(i);
        viewHolder.name.setText(String.valueOf(model.ProjectName));

        // The badge letter is the first character of the name in upper case, so "alpha" gives "A".
        // An empty name leaves the letter empty, so substring is never called on it.
        String letter = "";
        if(model.ProjectName.length() > 0){
            letter = model.ProjectName.substring(0, 1).toUpperCase();
        }
        TextDrawable drawable = TextDrawable.builder().buildRound(letter, model.Color);
        viewHolder.img.setImageDrawable(drawable);

        // A new listener is attached on every bind because holders are reused. It carries position
        // i, so a row must be bound again after it moves for the position to stay right.
        viewHolder.img_unarchive.setOnClickListener(new OnItemClickListener(i, onItemClickCallback));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

}
