/*
 * Runs a shop-correction report screen for one user activity, given by the activity_id extra. It
 * loads that activity from the LitePal database on a background thread, then uses its file
 * directory and photo quality. It shows one example description image and a grid where the first
 * cell opens the camera and each later cell previews a taken photo, which can also be deleted
 * there. The camera returns the full list of photo keys, and that list replaces the current one.
 * submitPoiInfo stores location and header photos on the activity and moves on to the answer
 * screen, while subclasses decide how submitReport uses these.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.InScrollViewGridView;
import com.galdelio.sszq.common.adapters.DescriptionAdapter;
import com.galdelio.sszq.common.adapters.PhotoGridAdapter;
import com.galdelio.sszq.common.entities.ImgOrVideoDescriptionModel;
import com.galdelio.sszq.common.entities.TakePhotoObject;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.UserSubmitPoiInfo;
import com.galdelio.sszq.common.entities.eventBus.OtherEvent;
import com.galdelio.sszq.common.preferences.ImageUrls;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;
import org.greenrobot.eventbus.EventBus;

public abstract class SSZQShopErrorCorrectionActivity extends SSZQBaseActivity {

    /**
     * Tags the camera launch so onActivityResult can pick out its result.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 1;

    protected TextView titleText;
    protected TextView reportButton;
    protected InScrollViewGridView descriptionPhotoGrid;
    protected InScrollViewGridView takePhotoGrid;
    protected DescriptionAdapter descriptionAdapter;
    protected PhotoGridAdapter takePhotoAdapter;

    protected String activityId;
    protected UserActivity userActivity;

    /**
     * Null until loadData's handler copies it from userActivity; the preview dialogs and the
     * camera receive it.
     */
    protected String fileDir;

    /**
     * Holds at most 4 photos, as launchCamera enforces. Grid position n shows entry n - 1, because
     * position 0 is the camera cell.
     */
    protected List<TakePhotoObject> takePhotoObjects;
    protected List<ImgOrVideoDescriptionModel> descriptionModels;

    @Override
    public void readIntent() {
        // The loading dialog is created here because loadData shows it before any view work.
        loadingDialog = new LoadingDialog(this);
        takePhotoObjects = new ArrayList<>();
        activityId = getIntent().getStringExtra("activity_id");

        descriptionModels = new ArrayList<>();
        // Posts 5000 ms under change_position_interval for the length of this screen; onDestroy
        // posts 30000 ms back.
        EventBus.getDefault().post(new OtherEvent<>("change_position_interval", 5000L));
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_shop_error_correction);

        findViewById(R.id.ivLeft).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
            }
        });

        titleText = (TextView) findViewById(R.id.tvQuestionTitle);
        titleText.setText(getString(R.string.question_operation) +" " + getString(R.string.shop_error_correction_title));

        reportButton = (TextView) findViewById(R.id.tvReport);
        reportButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                submitReport();
            }
        });

        descriptionPhotoGrid = (InScrollViewGridView) findViewById(R.id.gvDescriptionPhotos);
        descriptionPhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ImgOrVideoDescriptionModel model = descriptionModels.get(position);
                // Only type 1 models open a full-screen image; the initViews setup adds a single
                // such model.
                if (model.getType() == 1) {
                    DialogUtils.showFullScreenImage(context, fileDir, "FmiguR4nf-QrIW5q-k4dv_GnXo-m", null);
                }
            }
        });
        takePhotoGrid = (InScrollViewGridView) findViewById(R.id.gvTakePhotos);
        takePhotoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera cell. Example: position 2 opens takePhotoObjects[1].
                if (position == 0) {
                    launchCamera();
                } else {
                    final TakePhotoObject photo = takePhotoObjects.get(position - 1);
                    // A photo with an empty key is not opened.
                    if (!TextUtils.isEmpty(photo.getKey())) {
                        DialogUtils.showFullScreenImage(context, fileDir, photo.getKey(), new Handler() {
                            @Override
                            public void handleMessage(Message msg) {
                                super.handleMessage(msg);
                                // What 0 from the preview dialog deletes the photo: it is removed
                                // from the list, its UploadFile rows are deleted by file_key, and
                                // the grid is refreshed.
                                if (msg.what == 0) {
                                    takePhotoObjects.remove(photo);
                                    DataSupport.deleteAll(UploadFile.class, "file_key = ?", photo.getKey());
                                    takePhotoAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
            }
        });

        descriptionAdapter = new DescriptionAdapter(this, descriptionModels);
        // No audio plays on this screen, so its row is hidden. The description grid shows one
        // image, built from the same key the preview opens.
        findViewById(R.id.llAudioPlay).setVisibility(View.GONE);
        ImgOrVideoDescriptionModel model = new ImgOrVideoDescriptionModel();
        model.setType(1);
        model.setImgUrl(ImageUrls.getUrl("FmiguR4nf-QrIW5q-k4dv_GnXo-m"));
        descriptionModels.add(model);
        descriptionPhotoGrid.setAdapter(descriptionAdapter);
    }

    @Override
    public void loadData() {
        // The Handler binds to the looper of the thread that calls loadData, so the view work
        // after the query runs there rather than on the worker thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loadingDialog.dismiss();

                // With no stored activity for this id the screen just closes.
                if (userActivity == null) {
                    finish();
                    return;
                }

                fileDir = userActivity.getFileDir();
                if (fileDir != null) {
                    File dir = new File(fileDir);
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                }

                // The photo adapter is built only once fileDir is known, because it is given the
                // directory.
                takePhotoAdapter = new PhotoGridAdapter<>(SSZQShopErrorCorrectionActivity.this, fileDir, takePhotoObjects, 0, 1, 4);
                takePhotoGrid.setAdapter(takePhotoAdapter);
            }
        };

        loadingDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The last matching row is taken. Passing true makes LitePal load associated
                // records too, such as the photo quality and the saved POI info read later.
                userActivity = DataSupport.where("activity_id=?", activityId).findLast(UserActivity.class, true);
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Posts back the 30000 ms interval that readIntent replaced with 5000 ms.
        EventBus.getDefault().post(new OtherEvent<>("change_position_interval", 30000L));
    }

    protected abstract void submitReport();

    protected void launchCamera() {
        // Example: with 4 photos already taken, only a toast appears.
        if (takePhotoObjects.size() == 4) {
            showShortToast(getString(R.string.commit_take_photo_count));
        } else {
            Intent intent = new Intent(context, CustomCameraActivity.class);
            intent.putExtra("file_dir", fileDir);
            intent.putExtra("activity_id", activityId);
            intent.putExtra("photo_size", userActivity.getPhoto_quality().getSize());
            intent.putExtra("is_create_price_row", false);
            intent.putExtra("most_take_photo_number", 4);
            // The keys already taken are passed only when some exist, so the camera gets the
            // current set along with the limit of 4.
            if (takePhotoObjects.size() > 0) {
                List<String> takePhotoKeyList = new ArrayList<>();
                for (TakePhotoObject takePhotoObject : takePhotoObjects) {
                    takePhotoKeyList.add(takePhotoObject.getKey());
                }
                intent.putStringArrayListExtra("file_key_list", (ArrayList<String>) takePhotoKeyList);
            }
            startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO);
        }
    }

    /**
     * The work runs on a worker thread: any old POI info is deleted, the new one is saved before
     * the activity is linked to it, and then the activity is saved. Only after that does the
     * handler open the answer screen and close this one; if either save throws, the message is
     * never sent.
     */
    protected void submitPoiInfo(final List<Double> location, final List<String> headerPhotos) {
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                Intent intent = new Intent();
                intent.setAction("AnswerActivity");
                intent.putExtra("activity_id", userActivity.getActivity_id());
                intent.putExtra("isPreview", false);
                startActivity(intent);
                finish();
            }
        };

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (userActivity.getUser_submit_poi_info() != null) {
                    userActivity.getUser_submit_poi_info().delete();
                }

                userActivity.setIs_submit_poi(true);

                UserSubmitPoiInfo poiInfo = new UserSubmitPoiInfo();
                poiInfo.setLocation(location);
                poiInfo.setHeader_photos(headerPhotos);
                poiInfo.saveThrows();

                userActivity.setUser_submit_poi_info(poiInfo);
                userActivity.saveThrows();

                handler.sendEmptyMessage(0);
            }
        }).start();
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_TAKE_PHOTO) {
            if (resultCode == RESULT_OK) {
                // The camera returns its full key list, so the current photos are replaced, not
                // added to.
                List<String> fileKeyList = data.getStringArrayListExtra("file_key_list");
                takePhotoObjects.clear();
                if (fileKeyList.size() > 0) {
                    for (String fileKey : fileKeyList) {
                        TakePhotoObject takePhotoObject = new TakePhotoObject();
                        takePhotoObject.setKey(fileKey);
                        takePhotoObject.setServerActivityId(userActivity.getActivity_id());
                        // The time is the number after the last underscore. Example: key x_42
                        // gives 42. A key with no underscore is parsed whole, and a part that is
                        // not a number throws NumberFormatException.
                        takePhotoObject.setTime(Long.parseLong(fileKey.substring(fileKey.lastIndexOf("_") + 1)));
                        takePhotoObjects.add(takePhotoObject);
                    }
                }
                takePhotoAdapter.notifyDataSetChanged();
            }
        }
    }
}
