/*
 * Static helpers that build the app's pop-up dialogs. Each one reports button presses to the
 * caller through an optional Handler, with the ACTION_ codes below placed in Message.what. Two of
 * them are full-screen: they show a barcode or an image, with a back button and an optional delete
 * button. The other two are centred cards: one shows a prompt with up to two buttons, and one
 * shows an upgrade notice whose confirm button swaps its buttons for a progress bar that is
 * returned to the caller.
 */
package com.galdelio.sszq.common.widgets;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.view.photoview.PhotoView;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

public class DialogUtils {

    /**
     * Codes placed in Message.what for the caller's Handler. The full-screen delete buttons send
     * 0, the value of ACTION_DELETE. The left and right buttons send 1 and 2. A tap on the
     * prompt's message text sends 3.
     */
    public static final int ACTION_DELETE = 0;
    public static final int ACTION_LEFT = 1;
    public static final int ACTION_RIGHT = 2;
    public static final int ACTION_MESSAGE = 3;

    /**
     * 全屏显示条码
     *
     * @param context Context
     * @param handler 删除处理
     */
    public static void showBarcodeDialog(final Context context, final String barcode, final Handler handler) {
        // A null or empty barcode shows nothing, so the caller gets neither a dialog nor a
        // message.
        if (!TextUtils.isEmpty(barcode)) {
            final Dialog dialog = new Dialog(context, R.style.Dialog_Fullscreen);
            dialog.setContentView(R.layout.full_screen_barcode);
            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
            TextView tvBack = (TextView) dialog.findViewById(R.id.tvBack);
            TextView tvCode = (TextView) dialog.findViewById(R.id.tvCode);

            tvCode.setText("" + barcode);

            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            // With no handler the delete button is hidden. With one, pressing delete sends what 0
            // with the barcode string as obj, then closes the dialog.
            if (handler == null) {
                tvDelete.setVisibility(View.GONE);
            } else {
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = barcode;
                        handler.sendMessage(msg);
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        }
    }

    /**
     * 提示对话框，可以自己设置对话框下部按钮
     */
    public static void showPromptDialog(final Context context, int bg, Object title, Object msg, final String left, final String right, boolean cancelable, final boolean dismissOnClick, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog = builder.create();
        // The dialog is shown first and only then configured, so the sizing and content view set
        // below take the place of the builder's default content.
        dialog.show();
        dialog.setCancelable(cancelable);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_prompt);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams wlp = window.getAttributes();
        // The card is 80% of the screen width and centred horizontally, with its height following
        // the content. For example, a 1080-pixel screen gives (int)(1080 * 0.8) = 864 pixels.
        wlp.width = (int) (ScreenUtil.getScreenWidth(context) * 0.8);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wlp);

        // A fresh copy of the layout is inflated here, and this view receives the text and
        // listeners before it is set as the dialog content. It pops in by scaling from 0 past 1.1
        // and 0.9 to normal size over 400 ms.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null);
        ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0, 1.1f, 0.9f, 1),
                PropertyValuesHolder.ofFloat("scaleY", 0, 1.1f, 0.9f, 1)).setDuration(400).start();

        ImageView ivBg = (ImageView) view.findViewById(R.id.ivBg);
        TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        // Lets a long message scroll inside its text view instead of stretching the card.
        tvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        TextView tvLeft = (TextView) view.findViewById(R.id.tvLeft);
        TextView tvRight = (TextView) view.findViewById(R.id.tvRight);

        // bg is a resource id, applied as the image view's background.
        ivBg.setBackgroundResource(bg);
        // A null title hides the title view. A title that is neither a String nor a
        // SpannableStringBuilder leaves the view visible but sets no text.
        if (title != null) {
            TextView tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            if (title instanceof String) {
                tvTitle.setText("" + title);
            } else if (title instanceof SpannableStringBuilder) {
                tvTitle.setText((SpannableStringBuilder) title);
            }
        } else {
            view.findViewById(R.id.tvTitle).setVisibility(View.GONE);
        }

        // The message may be a String, a SpannableStringBuilder (which keeps its styling) or an
        // Integer, which TextView.setText(int) treats as a string resource id. Any other type, or
        // null, sets no text.
        if (msg instanceof String) {
            tvMsg.setText("" + msg);
        } else if (msg instanceof SpannableStringBuilder) {
            tvMsg.setText((SpannableStringBuilder) msg);
        } else if (msg instanceof Integer) {
            tvMsg.setText((Integer) msg);
        }

        dialog.setContentView(view);

        // Each button is made visible and wired only when its label is non-empty. A click sends
        // the button's ACTION_ code if there is a handler, and closes the dialog only when
        // dismissOnClick is true.
        if (!TextUtils.isEmpty(left)) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(left);
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.sendEmptyMessage(ACTION_LEFT);
                    }

                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(right)) {
            tvRight.setVisibility(View.VISIBLE);
            tvRight.setText(right);
            tvRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.sendEmptyMessage(ACTION_RIGHT);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                }
            });
        }

        // The divider appears only when both labels are present. For example, a left label
        // "Cancel" with an empty right label gives one button and no divider.
        if (!TextUtils.isEmpty(left) && !TextUtils.isEmpty(right)) {
            view.findViewById(R.id.tvInterval).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tvInterval).setVisibility(View.GONE);
        }

        // Tapping the message sends ACTION_MESSAGE and follows the same dismissOnClick rule. No
        // listener is set when msg is null.
        if (msg != null) {
            tvMsg.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    if (handler != null) {
                        handler.sendEmptyMessage(ACTION_MESSAGE);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                }
            });
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
    }

    /**
     * 升级提示框
     */
    public static ProgressBar showUpgradeDialog(final Context context, String msg, final String left, final Handler handler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final Dialog dialog = builder.create();
        dialog.show();
        // Not cancellable by the back key or an outside touch, so among its own buttons only the
        // left one closes it.
        dialog.setCancelable(false);

        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_upgrade);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setWindowAnimations(R.style.dialogWindowAnim);
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width = (int) (ScreenUtil.getScreenWidth(context) * 0.8);
        wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.CENTER_HORIZONTAL;
        window.setAttributes(wlp);

        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_upgrade, null);
        ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat("scaleX", 0, 1.1f, 0.9f, 1),
                PropertyValuesHolder.ofFloat("scaleY", 0, 1.1f, 0.9f, 1)).setDuration(400).start();

        TextView tvMsg = (TextView) view.findViewById(R.id.tvMsg);
        tvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
        final TextView tvLeft = (TextView) view.findViewById(R.id.tvLeft);
        final TextView tvRight = (TextView) view.findViewById(R.id.tvRight);
        final ProgressBar pbUpdate = (ProgressBar) view.findViewById(R.id.pbUpdate);

        tvMsg.setText("" + msg);

        dialog.setContentView(view);

        // The left button is optional. When its label is empty it is not set up here, and the
        // divider is hidden further down.
        if (!TextUtils.isEmpty(left)) {
            tvLeft.setVisibility(View.VISIBLE);
            tvLeft.setText(left);
            tvLeft.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handler != null) {
                        handler.sendEmptyMessage(ACTION_LEFT);
                    }
                    dialog.dismiss();
                }
            });
        }
        // The right button is always shown and wired. Pressing it hides both buttons and the
        // divider, shows the progress bar, then sends ACTION_RIGHT. Nothing here dismisses the
        // dialog afterwards.
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvLeft.setVisibility(View.GONE);
                tvRight.setVisibility(View.GONE);
                view.findViewById(R.id.tvInterval).setVisibility(View.GONE);
                pbUpdate.setVisibility(View.VISIBLE);
                if (handler != null) {
                    handler.sendEmptyMessage(ACTION_RIGHT);
                }
            }
        });


        if (!TextUtils.isEmpty(left)) {
            view.findViewById(R.id.tvInterval).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.tvInterval).setVisibility(View.GONE);
        }

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        // The progress bar is returned so the caller can report progress in it after the right
        // button is pressed.
        return pbUpdate;
    }

    /**
     * 全屏显示图片
     *
     * @param context Context
     * @param handler 删除处理
     */
    public static void showFullScreenImage(final Context context, final String dir, final String img, final Handler handler) {
        // A null or empty image name shows nothing.
        if (!TextUtils.isEmpty(img)) {
            final Dialog dialog = new Dialog(context, R.style.Dialog_Fullscreen);
            dialog.setContentView(R.layout.full_screen_img);
            PhotoView photoView = (PhotoView) dialog.findViewById(R.id.photoView);
            TextView tvDelete = (TextView) dialog.findViewById(R.id.tvDelete);
            TextView tvBack = (TextView) dialog.findViewById(R.id.tvBack);

            if (img.contains("drawable://")) {
                ImageLoader.getInstance().displayImage(img, photoView);
            } else {
                Uri uri;
                if (dir == null) {
                    uri = Uri.parse(ImageUrls.getUrl(img));
                } else {
                    File f = new File(dir + "/" + img);
                    if (f.exists()) {
                        uri = Uri.parse("file://" + f.getAbsolutePath());
                    } else {
                        uri = Uri.parse(ImageUrls.getUrl(img));
                    }
                }
                ImageLoader.getInstance().displayImage(uri.toString(), photoView);
            }

            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                }
            });

            // As in the barcode dialog, delete is offered only when there is a handler. It sends
            // what 0 with the image name as obj, not the resolved path.
            if (handler == null) {
                tvDelete.setVisibility(View.GONE);
            } else {
                tvDelete.setVisibility(View.VISIBLE);
                tvDelete.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Message msg = handler.obtainMessage();
                        msg.what = 0;
                        msg.obj = img;
                        handler.sendMessage(msg);
                        dialog.dismiss();
                    }
                });
            }
            dialog.show();
        }
    }
}
