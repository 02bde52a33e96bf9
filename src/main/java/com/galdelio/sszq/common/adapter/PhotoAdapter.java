/*
 * Shows image files from one folder in a RecyclerView, each cell a Fresco drawee. Each name in the
 * list is joined to dirPath to build a file path. The listener from setOnItemClickListener is
 * attached to a cell when it is bound, so only cells bound after the listener is set respond to
 * clicks.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galdelio.sszq.common.R;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

public class PhotoAdapter extends RecyclerView.Adapter {
    private List<String> photoNames;
    private LayoutInflater inflater;
    private OnItemClickListener listener;
    private String dirPath;


    public static interface OnItemClickListener {
        void onItemClick(View photoView, int position);
    }

    public void setOnItemClickListener(OnItemClickListener listenner) {
        this.listener = listenner;
    }

    public PhotoAdapter(Context context, String dirPath, List<String> photoNames) {
        inflater = LayoutInflater.from(context);
        this.dirPath = dirPath;
        this.photoNames = photoNames;
    }

    @Override
    public int getItemCount() {
        // The list must not be null, since its size is read directly.
        return photoNames.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPhotoViewHolder(parent, viewType);
    }

    public PhotoViewHolder createPhotoViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent with attachToRoot false, so the parent's layout params apply
        // and the RecyclerView attaches the view itself.
        View view = inflater.inflate(R.layout.item_photo, parent, false);
        PhotoViewHolder photoViewHolder = new PhotoViewHolder(view);
        photoViewHolder.photoView = (SimpleDraweeView) view.findViewById(R.id.sdView);
        return photoViewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindPhoto((PhotoViewHolder) holder, position);
    }

    public void bindPhoto(final PhotoViewHolder holder, final int position) {
        String fileName = photoNames.get(position);
        File photoFile = new File(dirPath + "/" + fileName);
        if (photoFile.exists()) {
            Uri uri = Uri.parse("file://" + photoFile.getAbsolutePath());
            holder.photoView.setImageURI(uri);
        }
        // The position is captured at bind time, so a click reports the position the cell had when
        // it was bound; with no listener, no click handler is set.
        if (listener != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(holder.itemView, position);
                }
            });
        }
    }

    public static class PhotoViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView photoView;

        public PhotoViewHolder(View itemView) {
            super(itemView);
        }
    }
}
