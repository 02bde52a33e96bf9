/*
 * Lists activities whose files are not yet uploaded, showing each activity's icon, name, a waiting
 * or percentage status, a progress bar and a line with the file count and total size. getView
 * inflates a row only when no recycled view is passed, stores the child views in a holder on the
 * tag, and then rebinds every field from the item at that position. The icon key is passed through
 * ImageUrls.getUrl before Fresco loads it into the drawee view.
 */
package com.galdelio.sszq.common.adapter;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.util.MathUtils;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class UnUploadFileAdapter extends BaseAdapter {
	private Context context;
	private List<UnUploadFileUA> files;
	private LayoutInflater inflater;
	
	public UnUploadFileAdapter(Context context, List<UnUploadFileUA> files){
		this.context=context;
		inflater=LayoutInflater.from(context);
		this.files=files;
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
		UnUploadFileUA upload=files.get(position);
		UnUploadFileViewHolder viewHolder;
		if(convertView==null){
			convertView=inflater.inflate(R.layout.item_un_upload_ua, null);
			viewHolder=new UnUploadFileViewHolder();
			viewHolder.icon=(SimpleDraweeView)convertView.findViewById(R.id.sdIcon);
			viewHolder.nameText=(TextView)convertView.findViewById(R.id.tvFirst);
			viewHolder.infoText=(TextView)convertView.findViewById(R.id.tvUAFileInfo);
			viewHolder.statusText=(TextView)convertView.findViewById(R.id.tvStatus);
			viewHolder.progressBar=(ProgressBar)convertView.findViewById(R.id.progressBar);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(UnUploadFileViewHolder)convertView.getTag();
		}
		Uri uri2=Uri.parse(ImageUrls.getUrl(upload.getActivity_icon()));
        viewHolder.icon.setImageURI(uri2);
        viewHolder.nameText.setText(upload.getActivity_name());

        // Type 1 shows a grey waiting label, and type 2 shows the uploaded share as a blue
        // percentage.
        switch(upload.getType()){
		case 1:
			viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.text_middle_gray));
			viewHolder.statusText.setText(R.string.waiting_upload);
			break;
		case 2:
			viewHolder.statusText.setTextColor(ContextCompat.getColor(context, R.color.blue));
			// Multiplying before dividing keeps integer precision: 3 of 8 files gives 300 / 8 =
			// 37, shown as "37%".
			int progress=(upload.getUploaded_number()*100)/upload.getFile_number();
            viewHolder.statusText.setText(progress+"%");
			break;
		}
        // The max goes first: ProgressBar clamps progress to the current max, which on a recycled
        // row is the old one.
        viewHolder.progressBar.setMax(upload.getFile_number());
        viewHolder.progressBar.setProgress(upload.getUploaded_number());
        // The info string takes two format arguments, the file count and the size total formatted
        // by MathUtils.formatSize.
        viewHolder.infoText.setText(context.getString(R.string.un_upload_file_ua_info, upload.getFile_number(), MathUtils.formatSize(upload.getFiles_size())));
		return convertView;
	}

	private class UnUploadFileViewHolder{
		SimpleDraweeView icon;
		TextView nameText;
		TextView infoText;
		TextView statusText;
		ProgressBar progressBar;
	}
}
