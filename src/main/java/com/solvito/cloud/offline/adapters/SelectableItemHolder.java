/*
 * Builds the row view for one node of a selectable tree: a checkbox indented by depth, a label
 * from the node's TreeIcon, expand and collapse arrows, and a type icon chosen by Type and
 * SubType. Checking the box sets the node's selection and forwards the change to a
 * TreeNodeCheckListener when one is set. The box starts from TreeIcon.IsSelected, and
 * toggleSelectionMode later forces the box and the node to one state. nodeSelector and tvValue
 * hold the views from the latest createNodeView call.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.unnamed.b.atv.model.TreeNode;

public class SelectableItemHolder extends TreeNode.BaseNodeViewHolder<SelectableItemHolder.TreeIcon> {

    private CheckBox nodeSelector;
    private TextView tvValue;
    private TreeNodeCheckListener treeNodeCheckListener;

    public SelectableItemHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(final TreeNode node, TreeIcon value) {
        LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.column_selector_row, null, false);

        final ImageView radio = (ImageView) view.findViewById(R.id.radio_icon),
                checkbox = (ImageView) view.findViewById(R.id.checkbox_icon),
                grid = (ImageView) view.findViewById(R.id.grid_icon),
                dateTime = (ImageView) view.findViewById(R.id.date_time_icon),
                textIcon = (ImageView) view.findViewById(R.id.text_icon),
                numericIcon = (ImageView) view.findViewById(R.id.numeric_icon),
                likeDislikeIcon = (ImageView) view.findViewById(R.id.like_dislike_icon),
                ratingIcon = (ImageView) view.findViewById(R.id.rating_icon),
                expandedIcon = (ImageView) view.findViewById(R.id.expanded_icon),
                collapsedIcon = (ImageView) view.findViewById(R.id.collapsed_icon);

        tvValue = (TextView) view.findViewById(R.id.variable_text);
        nodeSelector = (CheckBox) view.findViewById(R.id.checkBox_selector);
        // The label reads as the variable name, a spaced dash, then the variable text.
        tvValue.setText(value.VariableName + " - " + value.VariableText);

        // Indent the selector according to the node's depth in the tree
        int level = node.getLevel();
        // The layout's own padding is the base for level 1, and each deeper level adds 50; with a
        // base of 20, level 1 gets 20, level 2 gets 70 and level 3 gets 120.
        int paddingLeft = (level * 50) + (nodeSelector.getPaddingLeft() - 50);
        nodeSelector.setPadding(paddingLeft, 0, 0, 0);
        // This listener is attached before the initial setChecked below, so a node with IsSelected
        // true fires it once during creation.
        nodeSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                node.setSelected(isChecked);
                if (treeNodeCheckListener != null)
                    treeNodeCheckListener.OnTreeNodeChecked(node, isChecked);
            }
        });

        node.setSelected(value.IsSelected);
        nodeSelector.setChecked(node.isSelected());

        // On a leaf the collapsed arrow is removed and the expanded arrow is made INVISIBLE, so it
        // still reserves its space.
        if (node.isLeaf()) {
            expandedIcon.setVisibility(View.INVISIBLE);
            collapsedIcon.setVisibility(View.GONE);
        }

        node.setClickListener(new TreeNode.TreeNodeClickListener() {
            @Override
            public void onClick(TreeNode node, Object value) {
                // The arrows are chosen from isExpanded as read when the click arrives, and clicks
                // on leaves change nothing.
                if (!node.isLeaf()) {
                    if (!node.isExpanded()) {
                        expandedIcon.setVisibility(View.VISIBLE);
                        collapsedIcon.setVisibility(View.GONE);
                    } else {
                        expandedIcon.setVisibility(View.GONE);
                        collapsedIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Show the icon matching the question's type and sub-type
        if (value.Type == 10 && value.SubType == 1) {
            radio.setVisibility(View.VISIBLE);
        } else if (value.Type == 10 && value.SubType == 2) {
            checkbox.setVisibility(View.VISIBLE);
        } else if (value.Type == 10 && value.SubType == 3) {
            textIcon.setVisibility(View.VISIBLE);
        } else if (value.Type == 10 && value.SubType == 5) {
            dateTime.setVisibility(View.VISIBLE);
        } else if (value.Type == 10 && value.SubType == 4) {
            numericIcon.setVisibility(View.VISIBLE);
        }
        // This Type 1 chain is tested separately from the Type 10 chain, and each chain reveals at
        // most one icon. Five SubTypes share the grid icon, and any pair matching neither chain
        // leaves the type icons as the layout sets them.
        if (value.Type == 1 && value.SubType == 1) {
            radio.setVisibility(View.VISIBLE);
        } else if (value.Type == 1 && value.SubType == 2) {
            checkbox.setVisibility(View.VISIBLE);
        } else if ((value.Type == 1 && value.SubType == 13) || (value.Type == 1 && value.SubType == 15) ||
                (value.Type == 1 && value.SubType == 12) || (value.Type == 1 && value.SubType == 14) ||
                (value.Type == 1 && value.SubType == 11)) {
            grid.setVisibility(View.VISIBLE);
        } else if (value.Type == 1 && value.SubType == 5) {
            dateTime.setVisibility(View.VISIBLE);
        } else if (value.Type == 1 && value.SubType == 4) {
            numericIcon.setVisibility(View.VISIBLE);
        } else if (value.Type == 1 && value.SubType == 3) {
            textIcon.setVisibility(View.VISIBLE);
        } else if (value.Type == 1 && value.SubType == 22) {
            likeDislikeIcon.setVisibility(View.VISIBLE);
        } else if (value.Type == 1 && value.SubType == 18) {
            ratingIcon.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public void toggleSelectionMode(boolean editModeEnabled) {
        // The box exists only after createNodeView has run. Checking it also fires the change
        // listener, which sets the node again and notifies the check listener if the state
        // changed.
        if (nodeSelector != null)
            nodeSelector.setChecked(editModeEnabled);

        // mNode is updated even when no view has been built yet.
        mNode.setSelected(editModeEnabled);
    }

    /**
     * Setting the listener before createNodeView means it also hears the initial check of a
     * pre-selected node.
     */
    public void setTreeNodeCheckListener(TreeNodeCheckListener listener) {
        this.treeNodeCheckListener = listener;
    }

    public interface TreeNodeCheckListener {
        void OnTreeNodeChecked(TreeNode node, boolean isChecked);
    }

    /**
     * Holds a node's data: Type and SubType pick the icon, VariableName and VariableText form the
     * label, and IsSelected sets the starting check state; QuesGUID is not read here.
     */
    public static class TreeIcon {
        public int Type, SubType;
        public String QuesGUID, VariableName, VariableText;
        public boolean IsSelected;
    }
}
