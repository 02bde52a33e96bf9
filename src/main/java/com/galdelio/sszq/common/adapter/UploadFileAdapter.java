/*
 * Lists files queued for upload, each row showing the activity name, a status label and a
 * thumbnail chosen by file type. The directory given to the constructor is kept and joined with
 * each file's key to find a picture on local storage. Views are inflated once per recycled row,
 * and their children are cached in a holder on the tag.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.UploadFile;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;
import java.util.List;

public class UploadFileAdapter extends BaseAdapter {
    private Context context;
	private List<UploadFile> files;
	/**
	 * Folder that holds the picture files, and file keys are resolved relative to it with a "/"
	 * separator.
	 */
	private String directory;
	private LayoutInflater inflater;

	public UploadFileAdapter(Context context,String directory, List<UploadFile> files){
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.files=files;
		this.directory=directory;
	}
	
	@Override
	public int getCount() {
		return files !=null?files.size():0;
	}

	@Override
	public Object getItem(int position) {
		return files !=null?files.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UploadFile file=files.get(position);
		UploadFileViewHolder viewHolder;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_ua_file, null);
			viewHolder=new UploadFileViewHolder();
			viewHolder.icon=(SimpleDraweeView)convertView.findViewById(R.id.sdFile);
			viewHolder.nameText=(TextView)convertView.findViewById(R.id.tvFileName);
			viewHolder.statusText=(TextView)convertView.findViewById(R.id.tvStatus);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(UploadFileViewHolder)convertView.getTag();
		}
		viewHolder.nameText.setText(file.getActivity_name());
        // Only the exact status "committed" counts as committed, and any other value is shown as
        // waiting.
        if(file.getStatus().equals("committed")){
        	viewHolder.statusText.setText(R.string.commit_upload);
        	viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.blue));
        }else{
        	viewHolder.statusText.setText(R.string.waiting_upload);
        	viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.text_middle_gray));
        }
        if(file.getType().equals("picture")){
            // A picture with key "a.jpg" and directory "/d" is looked up at "/d/a.jpg", and the
            // thumbnail is set only if that file exists.
            File imgFile=new File(directory+"/"+file.getFile_key());
            if(imgFile.exists()){
                Uri uri2=Uri.parse("file://" + imgFile.getAbsolutePath());
                viewHolder.icon.setImageURI(uri2);
            }
        }else if(file.getType().equals("audio")){
        	// Fresco's res scheme loads the bundled audio drawable by package name and resource
        	// id.
        	Uri uri2=Uri.parse("res://" + context.getPackageName() + "/" + R.drawable.ic_audio);
            viewHolder.icon.setImageURI(uri2);
        }
		return convertView;
	}
	
	private class UploadFileViewHolder{
		SimpleDraweeView icon;
		TextView nameText;
		TextView statusText;
	}
}
