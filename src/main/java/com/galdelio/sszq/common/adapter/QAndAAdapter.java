/*
 * Lists help questions as numbered rows, each number being position + 1 and each text the question
 * of the QAndA at that position. Rows reuse a holder kept in the view tag. A null list shows no
 * rows.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.QAndA;

import java.util.List;

public class QAndAAdapter extends BaseAdapter {
    private Context context;
    private List<QAndA> questions;

    public QAndAAdapter(Context context, List<QAndA> questions) {
        this.context = context;
        this.questions = questions;
    }

    @Override
    public int getCount() {
        return questions != null ? questions.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return questions != null ? questions.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 1.
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QAndA question = questions.get(position);
        QuestionViewHolder viewHolder;
        if (convertView == null) {
            // Inflated with no parent and reused afterwards through the holder in the tag.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_help_center, null);
            viewHolder = new QuestionViewHolder();
            viewHolder.numberView = (TextView) convertView.findViewById(R.id.tvNum);
            viewHolder.questionView = (TextView) convertView.findViewById(R.id.tvQuestion);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (QuestionViewHolder) convertView.getTag();
        }
        // Position 0 shows "1.", position 9 shows "10.".
        viewHolder.numberView.setText((position + 1) + ".");
        viewHolder.questionView.setText(question.getQuestion());
        return convertView;
    }

    private class QuestionViewHolder {
        TextView numberView;
        TextView questionView;
    }
}
