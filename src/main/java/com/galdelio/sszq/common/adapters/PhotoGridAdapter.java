/*
 * Shows a grid whose first cell is an action button for taking photos, picking photos or scanning
 * codes, followed by one cell per item. Item cells get an image name from a TakePhotoObject key or
 * a plain String. They load a local file under dirPath when it exists, and otherwise a remote
 * thumbnail, optionally decoded at a fixed size through Fresco. The action cell shows a label
 * built from maxCount and totalCount, plus a must-take marker while there are fewer items than
 * maxCount.
 */
package com.galdelio.sszq.common.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.util.List;

public class PhotoGridAdapter<T> extends BaseAdapter {

    /**
     * Values for mode, which chooses the action-cell icon and how item cells are drawn.
     */
    public static final int TYPE_TAKE_PHOTO = 0;
    public static final int TYPE_PICK_PHOTO = 1;
    public static final int TYPE_SCAN_CODE = 2;

    private Context context;
    private String dirPath;
    private List<T> items;
    private int mode;
    private int maxCount;
    private int totalCount;
    /**
     * 0 means the plain thumbnail URL is set directly on the view; any other value requests a
     * resized URL and decodes the image at thumbSize by thumbSize pixels.
     */
    private int thumbSize = 0;

    public PhotoGridAdapter(Context context, String dirPath, List<T> items, int mode, int maxCount, int totalCount){
        this.context = context;
        this.dirPath = dirPath;
        this.items = items;
        this.mode = mode;
        this.maxCount = maxCount;
        this.totalCount = totalCount;
    }


    public PhotoGridAdapter(Context context, String dirPath, List<T> items, int mode, int maxCount, int totalCount, int thumbSize){
        this.context = context;
        this.dirPath = dirPath;
        this.items = items;
        this.mode = mode;
        this.maxCount = maxCount;
        this.totalCount = totalCount;
        this.thumbSize = thumbSize;
    }


    @Override
    public int getCount() {
        // One more than the item count, to make room for the action cell at position 0; a null
        // list shows nothing, not even that cell.
        return items != null ? items.size() + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return position != 0 ?  items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        PhotoGridHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_operation, null);
            holder = new PhotoGridHolder();
            holder.rootLayout = (RelativeLayout)convertView.findViewById(R.id.rlMain);
            holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.sdView);
            holder.iconView = (ImageView) convertView.findViewById(R.id.ivIcon);
            holder.mustTakeView = (ImageView) convertView.findViewById(R.id.ivMustTake);
            holder.countView = (TextView) convertView.findViewById(R.id.tvCount);
            convertView.setTag(holder);
        } else {
            holder = (PhotoGridHolder) convertView.getTag();
        }
        // Position 0 is the action cell and item cells map to items.get(position - 1), so with 2
        // items, positions 1 and 2 show items 0 and 1.
        if (position == 0) {
            holder.photoView.setVisibility(View.INVISIBLE);
            holder.iconView.setVisibility(View.VISIBLE);
            holder.countView.setVisibility(View.VISIBLE);
            switch (mode){
                case TYPE_TAKE_PHOTO:
                    holder.iconView.setBackgroundResource(R.drawable.bt_take_photo);
                    break;
                case TYPE_PICK_PHOTO:
                    holder.iconView.setBackgroundResource(R.drawable.bt_picker_photo);
                    break;
                case TYPE_SCAN_CODE:
                    holder.iconView.setBackgroundResource(R.drawable.bt_scan_code);
                    holder.rootLayout.setBackgroundResource(R.drawable.radius_25dp_col_white_border_gray);
                    break;
            }
            // The must-take marker stays visible until the item count reaches maxCount; with
            // maxCount 3 and 2 items it is shown.
            if (items.size() < maxCount) {
                holder.mustTakeView.setVisibility(View.VISIBLE);
            } else {
                holder.mustTakeView.setVisibility(View.GONE);
            }
            // The label joins both counts with a hyphen, giving "3-5" for maxCount 3 and
            // totalCount 5.
            holder.countView.setText(maxCount + "-" + totalCount);
        } else {
            // Views that the action cell made visible are reset here, because a recycled cell may
            // previously have been position 0.
            holder.countView.setVisibility(View.GONE);
            holder.photoView.setVisibility(View.VISIBLE);
            holder.iconView.setVisibility(View.GONE);
            holder.mustTakeView.setVisibility(View.GONE);
            switch (mode){
                case TYPE_TAKE_PHOTO:
                case TYPE_PICK_PHOTO:
                    Object object = items.get(position - 1);
                    String fileName = null;
                    if (object instanceof TakePhotoObject) {
                       fileName = ((TakePhotoObject)items.get(position - 1)).getKey();
                    } else if (object instanceof String) {
                       fileName = (String)object;
                    }
                    // A file already saved under dirPath is shown from local storage; a server URL
                    // is built from the same name only when that file is missing.
                    File file = new File(dirPath + "/" + fileName);
                    Uri uri;
                    if (file.exists()) {
                        uri = Uri.parse("file://" + file.getAbsolutePath());
                    } else {
                        String url = thumbSize == 0 ? ImageUrls.getThumbnailUrl(fileName) : ImageUrls.getResizedUrl(fileName, thumbSize);
                        uri = Uri.parse(url);
                    }
                    // With a thumbSize set, the image goes through loadImage so Fresco decodes it
                    // at the reduced size instead of at full resolution.
                    if (thumbSize == 0) {
                        holder.photoView.setImageURI(uri);
                    } else {
                        loadImage(uri, holder.photoView, thumbSize, thumbSize);
                    }
                    break;
                // Scan-code cells show no image, only the scanned icon on a yellow background.
                case TYPE_SCAN_CODE:
                    holder.iconView.setVisibility(View.VISIBLE);
                    holder.iconView.setBackgroundResource(R.drawable.bt_scaned);
                    holder.rootLayout.setBackgroundResource(R.drawable.radius_25dp_col_yellow);
                    break;
            }
        }
        return convertView;
    }


    /**
     * setOldController lets Fresco reuse the view's existing controller when a recycled cell is
     * rebound.
     */
    private void loadImage(Uri uri, SimpleDraweeView imageView, int width, int height) {
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setOldController(imageView.getController())
                .setImageRequest(request)
                .build());
    }


    /**
     * Caches the cell's views in the convertView tag so recycled cells skip the lookups.
     */
    private class PhotoGridHolder{
        SimpleDraweeView photoView;
        ImageView iconView, mustTakeView;
        RelativeLayout rootLayout;
        TextView countView;
    }
}
