/*
 * Shows each comment on one line as "nickname: content", colouring the nickname grey and the
 * content black through spans. Rows reuse a holder kept in the view tag. A null list shows no
 * rows.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.Comment;

import java.util.List;

public class CommentAdapter extends BaseAdapter {
    private Context context;
    private List<Comment> comments;
    private LayoutInflater inflater;

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return comments != null ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return comments != null ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Comment comment = comments.get(position);
        CommentViewHolder commentViewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_comment, null);
            commentViewHolder = new CommentViewHolder();
            commentViewHolder.commentView = (TextView) convertView.findViewById(R.id.tvComment);
            convertView.setTag(commentViewHolder);
        } else {
            commentViewHolder = (CommentViewHolder) convertView.getTag();
        }
        // Text is built only when both parts are non-empty; otherwise the TextView keeps whatever
        // it last held.
        if (!TextUtils.isEmpty(comment.getNickname()) && !TextUtils.isEmpty(comment.getContent())) {
            String fullComment = comment.getNickname() + ": " + comment.getContent();
            // nicknameBegin is always 0 because fullComment starts with that exact text; the
            // content is searched from the end, so its start is nickname length plus two even if
            // the same text also appears inside the nickname.
            int nicknameBegin = fullComment.indexOf(comment.getNickname() + ": ");
            int commentContentBegin = fullComment.lastIndexOf(comment.getContent());
            int[] indexArray = new int[] {nicknameBegin, commentContentBegin};
            SpannableStringBuilder commentBuilder = new SpannableStringBuilder(fullComment);
            // The grey span runs from 0 to nickname length + 1 and so covers the colon: for "Ann:
            // hi" it spans "Ann:" (0 to 4), the black span spans "hi" (5 to 7), and the space
            // between stays uncoloured.
            commentBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                    R.color.text_middle_gray)), indexArray[0],
                    indexArray[0] + comment.getNickname().length() + 1,
                    Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            commentBuilder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context,
                    android.R.color.black)), indexArray[1], indexArray[1] +
                    comment.getContent().length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            commentViewHolder.commentView.setText(commentBuilder);
        }
        return convertView;
    }

    private class CommentViewHolder {
        TextView commentView;
    }
}
