/*
 * Shows a list of description entries, each either an image or a video, in one recycled row layout
 * whose holder keeps all four views. Each bind toggles the views for the entry type and loads a
 * thumbnail URL derived from the entry's image URL.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.MathUtils;
import com.galdelio.sszq.common.entities.ImgOrVideoDescriptionModel;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class DescriptionAdapter extends BaseAdapter {
    private Context context;
    private List<ImgOrVideoDescriptionModel> models;

    public DescriptionAdapter(Context context, List<ImgOrVideoDescriptionModel> models) {
        this.context = context;
        this.models = models;
    }

    @Override
    public int getCount() {
        return models != null ? models.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return models != null ? models.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // models is assumed non-null here because getCount returns 0 for a null list.
        ImgOrVideoDescriptionModel model = models.get(position);
        DescriptionHolder holder = null;
        if (convertView == null) {
            holder = new DescriptionHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_description, null);
            holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.sdView1);
            holder.videoView = (SimpleDraweeView) convertView.findViewById(R.id.sdView2);
            holder.playView = (ImageView) convertView.findViewById(R.id.ivPlayVideo);
            holder.durationView = (TextView) convertView.findViewById(R.id.tvDuration);
            convertView.setTag(holder);
        } else {
            holder = (DescriptionHolder) convertView.getTag();
        }

        // An empty image URL leaves uri null, and the image calls below are then skipped for both
        // types.
        String url = model.getImgUrl();
        Uri uri = null;
        if (!TextUtils.isEmpty(url)) {
            url = ImageUrls.getThumbnailUrl(url);
            uri = Uri.parse(url);
        }
        // Type 2 shows the video thumbnail, the play icon and the size label; every other type
        // value is treated as an image and hides all three.
        if (model.getType() == 2) {  //视频
            holder.photoView.setVisibility(View.GONE);
            holder.videoView.setVisibility(View.VISIBLE);
            holder.durationView.setVisibility(View.VISIBLE);
            if (uri != null) {
                holder.videoView.setImageURI(uri);
            }
            // A size of 0 leaves the label text untouched; any other size is formatted by
            // MathUtils.convertSize with 3 and suffixed with "MB".
            if (model.getFile_size() != 0) {
                holder.durationView.setText(MathUtils.convertSize(model.getFile_size(), 3) + "MB");
            }
            holder.playView.setVisibility(View.VISIBLE);
        } else { //图片
            holder.photoView.setVisibility(View.VISIBLE);
            holder.videoView.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
            if (uri != null) {
                holder.photoView.setImageURI(uri);
            }
            holder.playView.setVisibility(View.GONE);
        }
        return convertView;
    }


    /**
     * Caches the row's views in the convertView tag so recycled rows skip the findViewById
     * lookups.
     */
    private class DescriptionHolder {
        SimpleDraweeView photoView, videoView;
        ImageView playView;
        TextView durationView;
    }
}
