/*
 * Lets the user draw a signature or keep an existing one, saves a drawn signature as a JPEG and
 * returns its file key to the caller as the signatureKey extra. An existing key shows its image
 * and locks the pad until Clear is pressed. Saving runs on an IO thread, and the result is handled
 * on the main thread.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.ImageUtils;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.github.gcacace.signaturepad.views.SignaturePad;

import java.io.File;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class SignatureActivity extends SSZQBaseActivity {

    TextView backButton;
    TextView titleView;
    ImageView signatureView;
    TextView clearButton;
    TextView confirmButton;
    SignaturePad signaturePad;

    private String fileDir;
    private String signatureKey;
    /**
     * Target file of the current save, chosen in saveSignature before the background write starts.
     */
    private File signatureFile;

    @Override
    public void readIntent() {
        loadingDialog = new LoadingDialog(this);

        fileDir = getIntent().getStringExtra("file_dir");
        signatureKey = getIntent().getStringExtra("signatureKey");
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_signature);

        signaturePad = (SignaturePad) findViewById(R.id.sp);

        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_light);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        titleView.setText(R.string.electronic_signature);

        clearButton = (TextView) findViewById(R.id.tvClear);
        clearButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Clear discards an existing signature too: the key is dropped, the preview hidden
                // and the pad unlocked for drawing.
                if (!TextUtils.isEmpty(signatureKey)) {
                    signatureKey = null;
                    signatureView.setVisibility(View.GONE);
                    signaturePad.setEnabled(true);
                }
                if (!signaturePad.isEmpty()) {
                    signaturePad.clear();
                }
            }
        });

        confirmButton = (TextView) findViewById(R.id.tvConfirm);
        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // A drawn pad is saved. With an empty pad and a kept key, the screen finishes
                // without a result, so the caller keeps its signature; otherwise RESULT_OK is
                // returned with an empty key.
                if (!signaturePad.isEmpty()) {
                    saveSignature();
                } else {
                    showShortToast(getString(R.string.save_success));
                    if (!TextUtils.isEmpty(signatureKey)) {
                        finish();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("signatureKey", "");
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
            }
        });

        signatureView = (ImageView) findViewById(R.id.ivSignature);
        // The pad is locked only when the key's file exists; a missing file falls back to an
        // editable empty pad.
        if (!TextUtils.isEmpty(signatureKey)) {
            File signatureFile = new File(fileDir + "/" + signatureKey);
            if (signatureFile.exists()) {
                Uri uri = Uri.fromFile(signatureFile);
                signatureView.setImageURI(uri);
                signatureView.setVisibility(View.VISIBLE);
                signaturePad.setEnabled(false);
            } else {
                signatureView.setVisibility(View.GONE);
                signaturePad.setEnabled(true);
            }
        } else {
            signatureView.setVisibility(View.GONE);
            signaturePad.setEnabled(true);
        }
    }

    @Override
    public void loadData() {

    }

    private void saveSignature() {
        loadingDialog.show();
        final Bitmap signatureBitmap = signaturePad.getSignatureBitmap();

        // A new key is generated only when fileDir is set; otherwise the file goes under PICS_DIR
        // and signatureKey keeps whatever value it had.
        if (fileDir != null) {
            signatureKey = "signature_" + System.currentTimeMillis();
            signatureFile = new File(fileDir + "/" + signatureKey);
        } else {
            signatureFile = new File(SSZQBaseApplication.PICS_DIR + "/signature" + System
                    .currentTimeMillis());
        }

        Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (signatureBitmap != null) {
                    // Compression and the JPEG write run off the main thread; the source bitmap is
                    // recycled after use, so it must not be touched again.
                    Bitmap compressedBitmap = ImageUtils.compressBitmapToMaxKb(signatureBitmap, 100);
                    boolean success = ImageUtils.saveBitmapAsJpeg(compressedBitmap, signatureFile.getAbsolutePath
                            (), 100, 100);
                    signatureBitmap.recycle();

                    // Only onNext is emitted here; the subscriber calls its own onCompleted when
                    // the save reports success.
                    subscriber.onNext(success);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Boolean>() {
                    // Reached through onNext on success; returns the key and closes the screen.
                    @Override
                    public void onCompleted() {
                        loadingDialog.dismiss();
                        showShortToast(getString(R.string.save_success));
                        Intent intent = new Intent();
                        intent.putExtra("signatureKey", signatureKey);
                        setResult(RESULT_OK, intent);
                        finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        loadingDialog.dismiss();
                    }

                    @Override
                    public void onNext(Boolean success) {
                        // On a failed save only a toast is shown, and the screen stays open so the
                        // user can retry.
                        if (success) {
                            onCompleted();
                        } else {
                            showToast2(getString(R.string.picker_photo_failed),
                                    Toast.LENGTH_SHORT);
                        }
                    }
                });
    }
}
