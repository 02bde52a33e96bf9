package com.galdelio.shunshouzhuanqian.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.sszq.common.entities.UploadFile;

import java.util.List;

/**
 * Rows of upload files the upload service could not find on the device (status "unFind"): the
 * task's name with the file's key, and that the file was not found.
 */
public class UploadFailedAdapter extends BaseAdapter {
    private Context context;
    private List<UploadFile> files;

    public UploadFailedAdapter(Context context, List<UploadFile> files) {
        this.context = context;
        this.files = files;
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_ua_file, parent, false);
        }
        UploadFile file = files.get(position);
        ((TextView) convertView.findViewById(R.id.tvFileName)).setText(file.getActivity_name() + " " + file.getFile_key());
        ((TextView) convertView.findViewById(R.id.tvStatus)).setText(R.string.file_not_found);
        return convertView;
    }
}
