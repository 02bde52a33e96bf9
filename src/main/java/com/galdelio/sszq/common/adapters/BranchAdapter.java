/*
 * Binds a question's answer branches to list rows, each showing the branch text and, for picture
 * questions, a photo. getView builds a row once, attaches its click listeners and stores a
 * BranchHolder in the view's tag. On every bind it refreshes the position and photo tags those
 * listeners read, then sets the text size, the image and the selection background. Clicking the
 * text posts message 999 to the supplied handler; clicking the photo may open it full screen.
 * setAnswered changes how selected branches are drawn and redraws the list.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.sszq.common.entities.Branch;
import com.galdelio.sszq.common.entities.Question;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class BranchAdapter extends BaseAdapter {

    Context context;
    /**
     * Compared with "redo" in getView; together with answered it picks the background of selected
     * branches.
     */
    private String mode;
    private boolean answered;
    private List<Branch> branches;
    Question question;
    Handler handler;


    public BranchAdapter(Context context, Question question, String mode, boolean answered, Handler handler) {
        this.context = context;
        this.question = question;
        this.branches = question.getBranches();
        this.mode = mode;
        this.answered = answered;
        this.handler = handler;
    }


    /**
     * Only the selected-branch background depends on answered, so notifyDataSetChanged follows to
     * rebind the visible rows.
     */
    public void setAnswered(boolean answered) {
        this.answered = answered;
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return branches != null ? branches.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return branches != null ? branches.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // branches is assumed non-null here because the list only asks for positions below
        // getCount, which is 0 when branches is null.
        final Branch branch = branches.get(position);
        final View view;
        final BranchHolder holder;
        // Listeners are attached only when a row is first inflated, and recycled rows keep them.
        // They therefore read the current position and photo URL from view tags that are set on
        // every bind, rather than capturing them.
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_branch, null);
            holder = new BranchHolder();
            holder.nameView = (TextView)view.findViewById(R.id.tvBranchName);
            holder.nameView.setOnClickListener(new BranchClickListener(view, holder) {
                @Override
                public void onAction(View v, View view, BranchHolder holder) {
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 999;
                        // The tag holds the position of the branch currently bound to this row,
                        // because it is refreshed in both arms of the convertView check.
                        msg.arg1 = (Integer)holder.nameView.getTag();
                        msg.obj = view;
                        handler.sendMessage(msg);
                    }
                }
            });
            holder.photoView = (SimpleDraweeView) view.findViewById(R.id.sdView);
            // The photo setup depends only on the question type, which is fixed for the adapter,
            // so deciding it at inflation time also holds for recycled rows.
            if(question.getType().equals("picture_single") || question.getType().equals("picture_multi")){
                holder.photoView.setVisibility(View.VISIBLE);
                holder.photoView.setOnClickListener(new BranchClickListener(view, holder){
                    @Override
                    public void onAction(View v, View view, BranchHolder holder) {
                        // The full-screen preview opens only while the question still needs an
                        // answer; otherwise the click does nothing.
                        if(question.isNeedAnswer()){
                            String url = (String)holder.photoView.getTag();
                            DialogUtils.showFullScreenImage(context, null, url, null);
                        }
                    }
                });
                // The text view gets a fixed height of 60dp converted to pixels and a top margin
                // of minus that height, which shifts it up by its whole height within the row.
                int padding = ScreenUtil.dp2px(context, 60);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, padding);
                params.setMargins(0, -padding, 0, 0);
                holder.nameView.setLayoutParams(params);
            } else {
                holder.photoView.setVisibility(View.GONE);
            }
            holder.nameView.setTag(position);
            holder.photoView.setTag(branch.getDisplay_photo());
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (BranchHolder) view.getTag();
            holder.nameView.setTag(position);
            holder.photoView.setTag(branch.getDisplay_photo());
        }

        //设置文字大小
        if (branch.getDisplay_value().length() < 10) {
            // Labels under 10 characters use the medium size, 10 to 19 characters the xxmedium
            // size, and 20 or more the small size; a 15-character label takes the xxmedium case.
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.app_text_size_medium));
        } else if (branch.getDisplay_value().length() < 20) {
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.app_text_size_xxmedium));
        } else {
            holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.app_text_size_small));
        }
        holder.nameView.setText(branch.getDisplay_value());

        // Visibility was set at inflation from the question type, so it stands in for the
        // picture-question check here.
        if (holder.photoView.getVisibility() == View.VISIBLE) {
            String url = ImageUrls.getThumbnailUrl(branch.getDisplay_photo());
            Uri uri = Uri.parse(url);
            holder.photoView.setImageURI(uri);
        }

        // A selected branch is drawn in the clickable white style in redo mode before the question
        // is answered again, and in the yellow style otherwise; unselected branches always get the
        // gray-bordered white style.
        if (branch.isSelected()) {
            if (mode.equals("redo") && !answered) {    //重新填写模式，重新填写前
                holder.nameView.setBackgroundResource(R.drawable.radius_45dp_col_click_white_border_black);
            } else {
                holder.nameView.setBackgroundResource(R.drawable.radius_45dp_col_yellow_border_black);
            }
        } else {
            holder.nameView.setBackgroundResource(R.drawable.radius_45dp_col_white_border_gray);
        }

        return view;
    }



    /**
     * Keeps the row view and holder given at creation, so a subclass's onAction receives them
     * along with the clicked view v.
     */
    abstract class BranchClickListener implements View.OnClickListener {

        View view;
        BranchHolder holder;

        public BranchClickListener(View view, BranchHolder holder){
            this.view = view;
            this.holder = holder;
        }

        @Override
        public void onClick(View v) {
            onAction(v, view, holder);
        }

        public abstract void onAction(View v, View view, BranchHolder holder);
    }


    class BranchHolder {
        TextView nameView;
        SimpleDraweeView photoView;

        private BranchHolder() {}
    }
}
