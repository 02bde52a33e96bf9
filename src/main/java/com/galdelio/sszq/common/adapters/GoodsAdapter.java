/*
 * Displays a flat list of order rows in a RecyclerView, mixing category header rows with goods
 * rows. getItemViewType picks the type from each row's isTitle flag, onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder fills it in. A goods image comes from a local file
 * under imageDir when one exists, otherwise from a resized remote URL, and a row with no image
 * name shows its full name as text instead. Taps on goods rows go to an optional listener set
 * through setOnItemClickListener, while header rows get no click handling.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.OrderRow;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list reference, so the caller must notify
     * the adapter after changing that list.
     */
    private List<OrderRow> rows = new ArrayList<>();
    private Context context;
    private String imageDir;

    public static final int TYPE_TITLE = 0;
    public static final int TYPE_ITEM = 1;

    public GoodsAdapter(Context context, List<OrderRow> rows, String imageDir) {
        this.context = context;
        this.rows = rows;
        this.imageDir = imageDir;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        switch (viewType) {
            case TYPE_TITLE:
                View view = layoutInflater.inflate(R.layout.item_goods_classify, parent, false);
                viewHolder = new ClassifyViewHolder(view);
                break;
            case TYPE_ITEM:
                View view2 = layoutInflater.inflate(R.layout.item_goods_detail, parent, false);
                final GoodsViewHolder goodsViewHolder = new GoodsViewHolder(view2);
                viewHolder = goodsViewHolder;
                // The listener is attached once per holder and reads itemClickListener at click
                // time, so a listener set later still works. getLayoutPosition reports where the
                // recycled holder is at the moment of the click, not where it was created.
                view2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(goodsViewHolder.itemView, goodsViewHolder.getLayoutPosition());
                        }
                    }
                });
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case TYPE_TITLE:
                ClassifyViewHolder classifyViewHolder = (ClassifyViewHolder) holder;
                // A header's label is the first entry of its filter types, so title rows need a
                // non-empty filter type list.
                classifyViewHolder.title.setText(rows.get(position).getFilter_types().get(0));
                break;
            case TYPE_ITEM:
                GoodsViewHolder goodsViewHolder = (GoodsViewHolder) holder;
                OrderRow orderRow = rows.get(position);
                // An empty or null image name switches the row to the text fallback.
                if (TextUtils.isEmpty(orderRow.getGoods_image())) {
                    goodsViewHolder.fullName.setText(orderRow.getGoods_name());
                    goodsViewHolder.fullName.setVisibility(View.VISIBLE);
                    goodsViewHolder.image.setVisibility(View.GONE);
                } else {
                    // The tag holds the image name last loaded, so the image is only reloaded when it changes
                    if (goodsViewHolder.image.getTag() == null || !goodsViewHolder.image.getTag().equals(orderRow.getGoods_image())) {
                        // For example, imageDir "/data/img" and image "a.jpg" give
                        // "/data/img/a.jpg".
                        File imageFile = new File(imageDir + "/" + orderRow.getGoods_image());
                        Uri uri;
                        if (imageFile.exists()) {
                            uri = Uri.parse("file://" + imageFile.getAbsolutePath());
                        } else {
                            // When the file is absent, the remote URL is requested from ImageUrls
                            // at size 100.
                            uri = Uri.parse(ImageUrls.getResizedUrl(orderRow.getGoods_image(), 100));
                        }


                        goodsViewHolder.image.setImageURI(uri);
                        goodsViewHolder.image.setTag(orderRow.getGoods_image());
                    }
                    // Visibility is set on every bind because a recycled holder may last have
                    // shown the text fallback.
                    goodsViewHolder.fullName.setVisibility(View.GONE);
                    goodsViewHolder.image.setVisibility(View.VISIBLE);
                }
                // For example, spec "500g" with unit "bag" shows "500g/bag", and an empty unit
                // shows "500g" alone.
                if (!TextUtils.isEmpty(orderRow.getGoods_unit()))
                goodsViewHolder.spec.setText(orderRow.getGoods_spec() + "/" + orderRow.getGoods_unit());
                else
                    goodsViewHolder.spec.setText(orderRow.getGoods_spec());
                goodsViewHolder.briefName.setText(orderRow.getGoods_name_brief());
                // A positive count shows on a yellow background, while zero or negative shows a
                // blank on a transparent one. Both branches reset the view, since recycled holders
                // keep the previous row's state.
                if (orderRow.getCount() > 0) {
                    // The empty string turns the int into text; setText with a bare int would be
                    // treated as a string resource id.
                    goodsViewHolder.count.setText("" + orderRow.getCount());
                    goodsViewHolder.count.setBackgroundResource(R.color.yellow);
                } else {
                    goodsViewHolder.count.setText(" ");
                    goodsViewHolder.count.setBackgroundResource(R.color.transparent);
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return rows != null ? rows.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return (rows.get(position).isTitle) ? TYPE_TITLE : TYPE_ITEM;
    }

    private class GoodsViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView image;
        TextView fullName, spec, briefName, count;

        public GoodsViewHolder(View itemView) {
            super(itemView);
            image = (SimpleDraweeView) itemView.findViewById(R.id.sdView);
            fullName = (TextView) itemView.findViewById(R.id.tvFullName);
            spec = (TextView) itemView.findViewById(R.id.tvSpec);
            briefName = (TextView) itemView.findViewById(R.id.tvBriefName);
            count = (TextView) itemView.findViewById(R.id.tvCount);
        }
    }

    private class ClassifyViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public ClassifyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tvClassify);
        }
    }

    /**
     * Stays null until set, and goods clicks are ignored while it is null.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public interface OnItemClickListener {
        public void onItemClick(View v, int pos);
    }
}
