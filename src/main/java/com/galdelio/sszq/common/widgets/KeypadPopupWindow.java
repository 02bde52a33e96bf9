/*
 * Popup for entering a goods quantity on an on-screen keypad, showing the image, name, spec and
 * price of the row passed to bindRow. Digit keys append to the count text, the delete button
 * removes the last digit, and the confirm key parses the text and sends it to the supplied Handler
 * as message what 0 with the number in arg1, then closes. Call bindRow before showing. When the
 * row already has a count, that count is shown and the first key press or delete replaces it
 * instead of editing it. Tapping the image opens it full screen.
 */
package com.galdelio.sszq.common.widgets;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.adapter.KeypadAdapter;
import com.galdelio.sszq.common.entities.OrderRow;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * 功能描述:输入菜品数量
 */
public class KeypadPopupWindow extends PopupWindow {
    /**
     * Set by bindRow when it shows an existing count; the next digit or delete clears it, so the
     * old count is overwritten rather than extended.
     */
    private boolean replaceOnNextInput;

    private Context context;
    /**
     * Folder checked for a local copy of the goods image before falling back to a URL.
     */
    private String imageDir;
    private Handler handler;

    private String goodsImage;
    private KeypadAdapter keypadAdapter;

    View contentView;
    SimpleDraweeView imageView;
    TextView nameView;
    TextView specView;
    TextView priceView;
    TextView countView;
    ImageView deleteButton;
    GridView keypadGrid;

    public KeypadPopupWindow(Context context, String imageDir, Handler handler) {
        super();

        this.context = context;
        this.handler = handler;
        this.imageDir = imageDir;

        contentView = LayoutInflater.from(context).inflate(R.layout.pop_place_order_keypad, null);

        imageView = (SimpleDraweeView) contentView.findViewById(R.id.sdView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing opens until bindRow has supplied an image name.
                if(goodsImage != null) {
                    DialogUtils.showFullScreenImage(KeypadPopupWindow.this.context, KeypadPopupWindow.this.imageDir, goodsImage, null);
                }
            }
        });
        nameView = (TextView) contentView.findViewById(R.id.tvName);
        specView = (TextView) contentView.findViewById(R.id.tvSpec);
        priceView = (TextView) contentView.findViewById(R.id.tvPrice);

        countView = (TextView) contentView.findViewById(R.id.tvCount);
        countView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The delete button is visible only while there is text; since this watcher runs
                // on every setText, bindRow's updates also toggle it.
                if(s.toString() != null && s.toString().length() != 0) {
                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    deleteButton.setVisibility(View.GONE);
                }

            }
        });

        deleteButton = (ImageView) contentView.findViewById(R.id.ivDelete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a prefilled count, delete wipes the whole field, and the now-empty text has
                // nothing left to trim.
                if(replaceOnNextInput) {
                    replaceOnNextInput = false;
                    countView.setText("");
                }
                String currentText = countView.getText().toString();
                if(currentText != null && currentText.length() != 0) {
                    countView.setText(currentText.substring(0, currentText.length() - 1));//删除最后一个字符
                }
            }
        });

        keypadGrid = (GridView) contentView.findViewById(R.id.gvKeypad);
        keypadAdapter = new KeypadAdapter(context);
        keypadGrid.setAdapter(keypadAdapter);

        keypadGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 9) {//取消
                    KeypadPopupWindow.this.dismiss();
                } else if (position == 11) { //确定
                    // An empty count shows a toast and keeps the popup open; with no Handler,
                    // confirm does nothing and the popup also stays open. Text beyond the int
                    // range, such as 2147483648, makes parseInt throw NumberFormatException.
                    String temp = countView.getText().toString();
                    if(temp != null && temp.length() != 0) {
                        if(handler != null) {
                            Message message = handler.obtainMessage();
                            message.what = 0;
                            message.arg1 = Integer.parseInt(temp);
                            handler.sendMessage(message);
                            KeypadPopupWindow.this.dismiss();
                        }
                    } else {
                        Toast.makeText(context, R.string.input_count, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Digit keys take their text from the adapter's key array by grid position.
                    // With "3" prefilled and the replace flag set, key k gives just k; otherwise
                    // it gives 3 followed by k.
                    String temp;
                    if(replaceOnNextInput) {
                        replaceOnNextInput = false;
                        temp = keypadAdapter.getKeys()[position];
                    } else {
                        temp = countView.getText().toString() + keypadAdapter.getKeys()[position];
                    }
                    if(!temp.equals("0") || countView.getText().toString() != null) {
                        countView.setText(temp);
                    }
                }
            }
        });

        // Full width and content height; focusable so the popup receives input and touches.
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setTouchable(true);

        setAnimationStyle(R.style.surveys_popup_window_animation);
    }

    /**
     * Fills the views from the row and decides whether the count field starts prefilled.
     */
    public void bindRow(OrderRow row) {
        goodsImage = row.getGoods_image();
        if(goodsImage != null) {
            imageView.setVisibility(View.VISIBLE);
            // The image is looked up as imageDir plus a separator plus the image name; if that
            // file exists it loads through a file URI, otherwise through ImageUrls.getUrl.
            File imgFile = new File(imageDir + File.separator + goodsImage);
            Uri uri;
            if(imgFile.exists()) {
                uri = Uri.parse("file://" + imgFile.getAbsolutePath());
            } else {
                uri = Uri.parse(ImageUrls.getUrl(goodsImage));
            }
            imageView.setImageURI(uri);
        } else {
            imageView.setVisibility(View.GONE);
        }
        nameView.setText(row.getGoods_name());
        specView.setText(row.getGoods_spec());
        priceView.setText("\uffe5 " + row.getPrice());

        // A count of zero or less leaves the field empty and does not touch replaceOnNextInput, so
        // a flag set for an earlier row stays set.
        if(row.getCount() > 0) {
            countView.setText(row.getCount() + "");
            replaceOnNextInput = true;
        } else {
            countView.setText(null);
        }

    }
}
