/*
 * Displays order rows in a RecyclerView, with an optional footer view appended as the last
 * position. getItemCount and getItemViewType both depend on whether footerView is set, so the
 * footer takes index rows.size() and item positions map directly onto rows. onBindViewHolder fills
 * only item rows, striping them and reporting count clicks through OrderItemClickListener.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.OrderRow;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are the values getItemViewType returns and onCreateViewHolder receives as viewType.
     */
    public static final int TYPE_FOOTER = 1;  //说明是带有Footer的
    public static final int TYPE_ITEM = 2;  //说明是不带有header和footer的

    private Context context;
    private List<OrderRow> rows;
    private OrderItemClickListener itemClickListener;

    //Footer
    private View footerView;


    public OrderAdapter(Context context, List<OrderRow> rows) {
        this.context = context;
        this.rows = rows;
    }

    public View getFooterView() {
        return footerView;
    }

    public void setFooterView(View footerView){
        this.footerView = footerView;
        // Once the field is set, getItemCount already includes the footer, so getItemCount() - 1
        // is the footer's index; with 3 rows it is 3.
        notifyItemInserted(getItemCount() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        // The footer holder wraps the caller's footerView instance instead of inflating a layout.
        if (footerView != null && viewType == TYPE_FOOTER) {
            holder = new OrderHolder(footerView);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.item_place_order_confirm, parent, false);
            holder = new OrderHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Footer positions are skipped, so rows.get(position) only sees indexes below rows.size().
        if (getItemViewType(position) == TYPE_ITEM) {
            OrderRow row = rows.get(position);
            final OrderHolder orderHolder = (OrderHolder)holder;
            orderHolder.nameView.setText(row.getGoods_name());
            orderHolder.specView.setText(row.getGoods_spec());
            orderHolder.priceView.setText(context.getString(R.string.total_price, row.getPrice()));
            // The subtotal is unit price times count, formatted with the same total_price string
            // as the price; a price of 5 with count 3 gives 15.
            orderHolder.subtotalView.setText(context.getString(R.string.total_price, row.getPrice() * row.getCount()));
            // Even positions get a white background and odd positions light gray, so the stripes
            // start with white at position 0.
            if (position % 2 == 0) {   //偶数行
                orderHolder.rootLayout.setBackgroundResource(android.R.color.white);
            } else {
                orderHolder.rootLayout.setBackgroundResource(R.color.bg_light_gray);
            }
            // The divider shows only under the last order row, which comes before any footer.
            if (position == rows.size() - 1) {   //最后一项
                orderHolder.dividerView.setVisibility(View.VISIBLE);
            } else {
                orderHolder.dividerView.setVisibility(View.GONE);
            }
            orderHolder.countView.setText("" + row.getCount());
            orderHolder.countView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        // The position is read from the holder when the click happens, not taken
                        // from the position passed to this bind.
                        itemClickListener.onItemClick(orderHolder.itemView, orderHolder.getLayoutPosition());
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        if (rows == null) {
            return 0;
        }
        if (footerView != null) {
            return rows.size() + 1;
        } else {
            return rows.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (footerView == null) {
            return TYPE_ITEM;
        }
        // With a footer set, only the last index returns TYPE_FOOTER; for 3 rows, positions 0 to 2
        // are items and 3 is the footer.
        if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }


    public void setItemClickListener(OrderItemClickListener itemClickListener){
        this.itemClickListener = itemClickListener;
    }

    private class OrderHolder extends RecyclerView.ViewHolder{

        TextView nameView, specView, priceView, subtotalView, countView;
        RelativeLayout rootLayout;
        View dividerView;

        public OrderHolder(View itemView) {
            super(itemView);
            //如果是footerView, 直接返回，因为footerView不需要初始化组件
            if (itemView == footerView) {
                return;
            }
            nameView = (TextView)itemView.findViewById(R.id.tvName);
            specView = (TextView)itemView.findViewById(R.id.tvSpec);
            priceView = (TextView)itemView.findViewById(R.id.tvPrice);
            subtotalView = (TextView)itemView.findViewById(R.id.tvSubtotal);
            countView = (TextView)itemView.findViewById(R.id.tvCount);
            rootLayout = (RelativeLayout)itemView.findViewById(R.id.rlParent);
            dividerView = itemView.findViewById(R.id.dividerView);
        }
    }


    public  interface  OrderItemClickListener {
        void onItemClick(View view, int position);
    }

}
