/*
 * Shows one grid cell per TakePhotoObject in the item_operation cell layout, with the icon and
 * must-take marker hidden. Each cell loads its photo from photoDir when a file named by its key
 * exists there, and otherwise from the remote thumbnail URL for that key.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

public class TakePhotoAdapter extends BaseAdapter {

    private Context context;
    private String photoDir;
    private List<TakePhotoObject> photos;

    public TakePhotoAdapter(Context context, String photoDir, List<TakePhotoObject> photos){
        this.context = context;
        this.photoDir = photoDir;
        this.photos = photos;
    }

    @Override
    public int getCount() {
        return photos != null ? photos.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return photos != null ? photos.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TakePhotoHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_operation, null);
            holder = new TakePhotoHolder();
            holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.sdView);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.mustTakeView = (ImageView) convertView.findViewById(R.id.ivMustTake);
            convertView.setTag(holder);
        } else {
            holder = (TakePhotoHolder) convertView.getTag();
        }
        // photos is assumed non-null here because getCount returns 0 for a null list.
        TakePhotoObject takePhoto = photos.get(position);
        File file = new File(photoDir + "/" + takePhoto.getKey());
        Uri uri;
        if (file.exists()) {
            uri = Uri.parse("file://" + file.getAbsolutePath());
        } else {
            String url = ImageUrls.getThumbnailUrl(takePhoto.getKey());
            uri = Uri.parse(url);
        }
        holder.photoView.setImageURI(uri);
        // The item_operation layout also carries the action-cell icon and marker that
        // PhotoGridAdapter uses; this adapter hides both on every bind.
        holder.iconView.setVisibility(View.GONE);
        holder.mustTakeView.setVisibility(View.GONE);
        return convertView;
    }

    private class TakePhotoHolder{
        SimpleDraweeView photoView;
        ImageView iconView;
        ImageView mustTakeView;
    }
}
