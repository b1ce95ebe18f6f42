/*
 * Supplies the view for one node of a tree view: a row whose text is the node's string value.
 */
package com.solvito.cloud.offline.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.solvito.cloud.offline.R;
import com.unnamed.b.atv.model.TreeNode;

public class QuestionHolder extends TreeNode.BaseNodeViewHolder<String> {

    TextView tvValue;

    public QuestionHolder(Context context) {
        super(context);
    }

    @Override
    public View createNodeView(TreeNode node, final String value) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a null parent, the row's root layout attributes are not turned into layout params
        // here.
        final View view = inflater.inflate(R.layout.column_selector_question_row, null, false);

        // tvValue is overwritten on each call, so it refers to the most recently created row.
        tvValue = (TextView) view.findViewById(R.id.question_text);
        tvValue.setText(value);

        return view;
    }

}
