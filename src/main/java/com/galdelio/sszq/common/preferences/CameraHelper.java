/*
 * Starts the system photo capture for an Activity or a Fragment after a chain of checks. takePhoto
 * first asks checkCameraError for a blocking problem and shows it as a toast. Otherwise
 * requestCameraPermission probes the camera and asks for permissions, answering through a Handler
 * with message what PERMISSION_GRANTED or PERMISSION_DENIED. On a grant, startCamera sends the
 * capture intent with the given file as its output, so the photo arrives in the caller's
 * onActivityResult under requestCode. The Handlers are created on the calling thread, so takePhoto
 * must run on a thread with a Looper, normally the main thread.
 */
package com.galdelio.sszq.common.preferences;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import com.galdelio.common.util.DeviceInfo;
import com.galdelio.common.util.HardwareChecker;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.widgets.DialogUtils;

import java.io.File;

public class CameraHelper {
    public static final int REQUEST_CODE = 10;
    public static final int PERMISSION_GRANTED = 0;
    public static final int PERMISSION_DENIED = 1;
    public CameraHelper() {
    }

    /**
     * When permission is denied the target file is deleted, so a file the caller created
     * beforehand is not left behind.
     */
    public static void takePhoto(final Activity activity, final File file, final int requestCode) {
        String errorMessage = checkCameraError(activity);
        if(!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            requestCameraPermission(activity, new Handler() {
                public void handleMessage(Message msg) {
                    if(msg.what == PERMISSION_GRANTED) {
                        startCamera(activity, file, requestCode);
                    } else {
                        file.delete();
                    }

                }
            });
        }
    }

    /**
     * When a check fails the target file is deleted before returning; a denied permission leaves
     * the file in place.
     */
    public static void takePhoto(final Fragment fragment, final File file, final int requestCode) {
        String errorMessage = checkCameraError(fragment.getContext());
        if(!TextUtils.isEmpty(errorMessage)) {
            Toast.makeText(fragment.getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            file.delete();
        } else {
            requestCameraPermission(fragment.getContext(), new Handler() {
                public void handleMessage(Message msg) {
                    if(msg.what == PERMISSION_GRANTED) {
                        startCamera(fragment, file, requestCode);
                    }

                }
            });
        }
    }

    /**
     * Checks run in order and the first failure wins: free space below 5 as
     * DeviceInfo.getSdFreeSpace reports it, then no camera feature, then external storage not
     * mounted. A null result means every check passed, and takePhoto reads that as empty.
     */
    private static String checkCameraError(Context context) {
        return DeviceInfo.getSdFreeSpace() < 5L?context.getString(R.string.sd_space_is_full):(!context.getPackageManager().hasSystemFeature("android.hardware.camera")?context.getString(R.string.no_camera):(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())?context.getString(R.string.no_sdcard):null));
    }

    /**
     * Results come back through handler rather than as a return value. The denial paths also show
     * a prompt dialog explaining why.
     */
    public static void requestCameraPermission(final Context context, final Handler handler) {
        if(!context.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            handler.sendEmptyMessage(PERMISSION_DENIED);
            DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null,
                    context.getString(R.string.camera_is_nothingness),
                    null, context.getString(R.string.i_know),
                    false, true, null);
        } else {
            // Opening the camera once tells whether another app is holding it
            Camera camera = null;
            try {
                camera = Camera.open();
            } catch (Exception e) {
                handler.sendEmptyMessage(PERMISSION_DENIED);
                DialogUtils.showPromptDialog(context,
                        R.drawable.bg_prompt,
                        null,
                        context.getString(R.string.camera_is_used_or_nothingness),
                        null, context.getString(R.string.i_know),
                        false, true, null);
            } finally {
                if(camera != null) {
                    camera.release();
                }
            }

            // From API 23 camera and storage read access are runtime permissions, so they are
            // requested here. The subscriber turns the emitted Boolean into a message, with true
            // giving PERMISSION_GRANTED.
            if(Build.VERSION.SDK_INT >= 23) {
                com.tbruyelle.rxpermissions.RxPermissions.getInstance(context).request(new String[]{"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE"}).subscribe(new rx.functions.Action1() {
                    public void call(Object granted) {
                        this.handleResult((Boolean)granted);
                    }

                    public void handleResult(Boolean granted) {
                        if(granted.booleanValue()) {
                            handler.sendEmptyMessage(PERMISSION_GRANTED);
                        } else {
                            handler.sendEmptyMessage(PERMISSION_DENIED);
                        }

                    }
                });
            } else if(!HardwareChecker.isCameraAvailable()) {
                handler.sendEmptyMessage(PERMISSION_DENIED);
                DialogUtils.showPromptDialog(context,
                        R.drawable.bg_prompt,
                        null,
                        context.getString(R.string.not_camera_permission),
                        null,
                        context.getString(R.string.to_open),
                        false, true, new Handler() {
                        public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        // On message what 2 the app's details screen in system settings is opened,
                        // addressed by a package: URI built from this app's package name.
                        if(msg.what == 2) {
                            Uri packageURI = Uri.parse("package:" + context.getPackageName());
                            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", packageURI);
                            context.startActivity(intent);
                        }

                    }
                });
            } else {
                handler.sendEmptyMessage(PERMISSION_GRANTED);
            }
        }

    }

    private static void startCamera(Fragment fragment, File file, int requestCode) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        // "output" is the key the capture intent reads for the destination URI, and flag 65536 is
        // FLAG_ACTIVITY_NO_ANIMATION. With a null file nothing is started and no result ever comes
        // back.
        intent.putExtra("orientation", 0);
        if(file != null) {
            intent.putExtra("output", Uri.fromFile(file));
            intent.addFlags(65536);
            fragment.startActivityForResult(intent, requestCode);
        }

    }

    private static void startCamera(Activity activity, File file, int requestCode) {
        // Same as the Fragment version, except that the result is delivered to the Activity.
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra("orientation", 0);
        if(file != null) {
            intent.putExtra("output", Uri.fromFile(file));
            intent.addFlags(65536);
            activity.startActivityForResult(intent, requestCode);
        }

    }
}
