/*
 * Form screen that either claims an existing shop point or reports a new one for an order task,
 * depending on the create-new intent extra. In claim mode, readIntent takes the point from the
 * intent and initViews prefills the form from it. The camera screen returns the full list of photo
 * keys, which replaces photoKeys. submitShop checks the subclass's location and the form, asks for
 * confirmation, then posts everything inside that location JSON object. On success it queues the
 * first photo for upload and finishes with a result telling the caller whether to place an order
 * now.
 */
package com.galdelio.sszq.common.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.InScrollViewGridView;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapters.PhotoGridAdapter;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.services.FileUploadService;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public abstract class SSZQClaimShopActivity extends SSZQBaseActivity {
    TextView backButton;
    TextView titleView;
    TextView actionButton;
    TextView closeShopView;
    RelativeLayout areaLayout;
    TextView areaView;
    InScrollViewGridView photoGrid;
    EditText shopNameInput;
    EditText addressInput;
    EditText contactNameInput;
    EditText contactPhoneInput;
    protected PhotoGridAdapter photoAdapter;

    /**
     * Result extra. True means the user chose to place an order now, and in that case poi_name and
     * private_poi_id are returned as well.
     */
    public static final String EXTRA_TO_PLACE_ORDER = "isToPlaceOrder";
    /**
     * Intent extra. False or missing means claim mode, which reads a taskPoi parcelable from the
     * intent.
     */
    public static final String EXTRA_CREATE_NEW_POI = "isCreateNewPoi";
    private static final int REQUEST_TAKE_PHOTO = 0x01;
    /**
     * Keys of the photos taken so far. The grid shows them after a leading add-photo cell, and
     * submitShop requires at least one.
     */
    private List<String> photoKeys = new ArrayList<>();
    /**
     * In claim mode this comes from the intent. In create mode it is filled from the server's
     * reply after a successful report.
     */
    private String poiId;
    private boolean createNewPoi;

    private TaskPoi taskPoi;
    private UserActivity userActivity;

    /**
     * Sent to the server as order_task_id.
     */
    private String activityId;

    @Override
    public void readIntent() {
        activityId = getIntent().getStringExtra("activity_id");
        createNewPoi = getIntent().getBooleanExtra(EXTRA_CREATE_NEW_POI, false);
        if(!createNewPoi){
            taskPoi = getIntent().getParcelableExtra("taskPoi");
            poiId = taskPoi.getPoi().getPoi_id();
        }
        // Created here, before initViews and before any request can show or dismiss it.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_claim_shop);
        areaLayout = (RelativeLayout) findViewById(R.id.rlArea);
        areaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen label is written into areaView, and submitShop refuses to continue
                // while areaView is empty.
                final String[] areas = new String[]{"15平方米以下", "15-50平方米", "50-200平方米",
                        "200-500平方米", "500平方米以上"};
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.pls_select_shop_area);
                builder.setItems(areas, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        areaView.setText(areas[which]);
                    }
                });
                builder.setNegativeButton(getString(R.string.cancel), null);
                builder.show();

            }
        });
        backButton = (TextView) findViewById(R.id.tvDefaultHeaderLeft);
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tvDefaultHeaderTitle);
        actionButton = (TextView) findViewById(R.id.tvReport);
        actionButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                submitShop();
            }
        });
        closeShopView = (TextView) findViewById(R.id.tvCloseShop);
        areaView = (TextView) findViewById(R.id.tvArea);
        photoGrid = (InScrollViewGridView) findViewById(R.id.gvTakePhotos);
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the add-photo cell, so photo i sits at grid position i+1. For
                // example, tapping position 2 opens photoKeys.get(1).
                if (position == 0) {
                    takePhoto();
                } else {
                    final String photoKey = photoKeys.get(position - 1);
                    DialogUtils.showFullScreenImage(context, SSZQBaseApplication.PICS_DIR, photoKey, new Handler(){
                        @Override
                        public void handleMessage(Message msg) {
                            // A message with what 0 from the full-screen viewer is handled as a
                            // delete: the key is removed and the grid refreshed.
                            if(msg.what==0){
                                photoKeys.remove(photoKey);
                                photoAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        });
        shopNameInput = (EditText) findViewById(R.id.etShopName);
        addressInput = (EditText) findViewById(R.id.etShopAddress);
        contactNameInput = (EditText) findViewById(R.id.etContactName);
        contactPhoneInput = (EditText) findViewById(R.id.etContactPhone);
        // Both modes hide the close-shop view. Only claim mode prefills the fields, and only when
        // the point is present.
        if (createNewPoi) {
            titleView.setText(R.string.claim_new_shop_title);
            actionButton.setText(R.string.report);
            closeShopView.setVisibility(View.GONE);
        } else {
            titleView.setText(R.string.claim_shop_title);
            actionButton.setText(R.string.claim_shop_title);
            closeShopView.setVisibility(View.GONE);
            if(taskPoi.getPoi()!=null){
                shopNameInput.setText(taskPoi.getPoi().getName());
                addressInput.setText(taskPoi.getPoi().getAddress());
                contactNameInput.setText(taskPoi.getPoi().getContact_name());
                contactPhoneInput.setText(taskPoi.getPoi().getContact_phone());
                areaView.setText(taskPoi.getPoi().getSize_description());
            }
        }
        photoAdapter = new PhotoGridAdapter<>(this, SSZQBaseApplication.PICS_DIR, photoKeys, 0, 1, 4);
        photoGrid.setAdapter(photoAdapter);

    }

    @Override
    public void loadData() {

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void takePhoto() {
        // Stops at four photos, the same limit passed to the camera as most_take_photo_number.
        if (photoKeys.size() == 4) {
            showShortToast(getString(R.string.commit_take_photo_count));
        } else {
            Intent intent = new Intent(this, CustomCameraActivity.class);
            intent.putExtra("file_dir", SSZQBaseApplication.PICS_DIR);
            intent.putExtra("photo_size", 150);
            intent.putExtra("is_create_price_row", false);
            intent.putExtra("most_take_photo_number", 4);
            // Existing keys are handed to the camera screen. onActivityResult then replaces the
            // whole list with what comes back.
            if (photoKeys.size() > 0) {
                intent.putStringArrayListExtra("file_key_list", (ArrayList<String>) photoKeys);
            }
            startActivityForResult(intent, REQUEST_TAKE_PHOTO);
        }
    }

    private void submitShop(){
        final JSONObject locationInfo = getLocationInfo();
        try {
            // A null location or an accuracy above 1000 stops the submission with a toast; for
            // example, 1500 is rejected. If the object has no integer accuracy, the JSONException
            // is printed and the checks go on.
            if(locationInfo == null||locationInfo.getInt("accuracy")>1000){
                showShortToast(getString(R.string.location_info_lack));
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Checks run in order: location, shop name, address, photos, area. The first failure shows
        // its toast and returns. Contact name and phone are optional.
        final String shopName=shopNameInput.getText().toString();
        if(TextUtils.isEmpty(shopName)){
            showShortToast(getString(R.string.pls_input_shop_name));
            return;
        }
        final String address=addressInput.getText().toString();
        if(TextUtils.isEmpty(address)){
            showShortToast(getString(R.string.pls_input_shop_address));
            return;
        }
        final String contactName=contactNameInput.getText().toString();
        final String contactPhone=contactPhoneInput.getText().toString();
        if(photoKeys.size()==0){
            showShortToast(getString(R.string.pls_input_header_photo));
            return;
        }

        final String sizeDescription=areaView.getText().toString();
        if(TextUtils.isEmpty(sizeDescription)){
            showShortToast(getString(R.string.pls_select_shop_area));
            return;
        }
        // Nothing is sent until the user confirms. The handler acts only on a message with what 2.
        DialogUtils.showPromptDialog(this, R.drawable.bg_prompt, null, getString(R.string.confirm_shop_error_correction), getString(R.string.cancel), getString(R.string.confirm), false, true, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == 2){
                    try {
                        // The request fields are written into the object that getLocationInfo
                        // returned, so the request carries its location data plus the form fields.
                        locationInfo.put("access_token", NetworkManager.getAccessToken());

                        if (!createNewPoi){
                            // private_poi_id is sent only when claiming. When a new shop is
                            // reported, its id comes back in the reply instead.
                            locationInfo.put("private_poi_id", taskPoi.getPoi().getPoi_id());
                        }
                        locationInfo.put("order_task_id",activityId);
                        locationInfo.put("name",shopName);
                        locationInfo.put("address", address);
                        if(!TextUtils.isEmpty(contactName)){
                            locationInfo.put("contact_name", contactName);
                        }
                        if(!TextUtils.isEmpty(contactPhone)){
                            locationInfo.put("contact_phone", contactPhone);
                        }
                        // Every photo key is sent in header_photos, in the order the keys sit in
                        // photoKeys.
                        JSONArray headerPhotos=new JSONArray();
                        for(String photoKey:photoKeys){
                            headerPhotos.put(photoKey);
                        }
                        locationInfo.put("header_photos", headerPhotos);
                        if(!TextUtils.isEmpty(areaView.getText().toString())){
                            locationInfo.put("size_description", sizeDescription);
                        }
                        // The loading dialog is dismissed both in onError and in handleResult.
                        loadingDialog.show();
                        UserActivityApi.getInstance().claimTaskPoi(locationInfo, new Subscriber() {
                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onError(Throwable e) {
                                loadingDialog.dismiss();
                                e.printStackTrace();
                                NetworkManager.handleNetworkError(e, activity, null, false);
                            }

                            @Override
                            public void onNext(Object o) {
                                handleResult((ErrorInfo) o);
                            }
                            public void handleResult(ErrorInfo errorInfo) {
                                loadingDialog.dismiss();
                                // Only the type "success" counts as success. Any other reply shows
                                // its prompt message and goes through the auth-error handler.
                                if("success".equals(errorInfo.getType())){
                                    // Only the first photo key is recorded as an UploadFile marked
                                    // uploading. The upload service is then started and triggered.
                                    UploadFile uploadFile=new UploadFile();
                                    uploadFile.setFile_key(photoKeys.get(0));
                                    uploadFile.setType("picture");
                                    uploadFile.setStatus("uploading");
                                    uploadFile.save();
                                    startService(new Intent(getApplicationContext(),FileUploadService.class));
                                    FileUploadService.triggerUpload();
                                    FileUploadService.allUAsUploading=true;
                                    String resultMessage="";
                                    if(createNewPoi){
                                        // When reporting a new shop, the reply's object is taken
                                        // as the new point id and returned to the caller.
                                        poiId= (String)errorInfo.object;
                                        resultMessage = getString(R.string.claim_new_shop_success);
                                    }else{
                                        resultMessage = getString(R.string.claim_shop_success);
                                    }
                                    DialogUtils.showPromptDialog(context, R.drawable.bg_success, null, resultMessage, getString(R.string.later_to_place_order), getString(R.string.claim_now), false, true, new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            Intent intent=new Intent();
                                            // A message with what 1 means "place order later". Any
                                            // other message returns true with the shop name and
                                            // point id. Both paths set RESULT_OK and finish.
                                            if(msg.what == 1){
                                                intent.putExtra(EXTRA_TO_PLACE_ORDER, false);
                                            }else{
                                                intent.putExtra(EXTRA_TO_PLACE_ORDER, true);
                                                intent.putExtra("poi_name",shopName);
                                                intent.putExtra("private_poi_id",poiId);
                                            }
                                            setResult(RESULT_OK,intent);
                                            finish();
                                        }
                                    });
                                }else{
                                    showToast2(errorInfo.getPromptMsg(context),Toast.LENGTH_SHORT);
                                    NetworkManager.handleAuthError(context, errorInfo);
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera returns the whole list, so it replaces photoKeys rather than being appended.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == RESULT_OK) {
            List<String> totalPhotoKeys = data.getStringArrayListExtra("file_key_list");
            photoKeys.clear();
            photoKeys.addAll(totalPhotoKeys);
            photoAdapter.notifyDataSetChanged();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Must return the location as a JSON object with an integer accuracy field. Null blocks
     * submission, and submitShop adds its request fields into the returned object.
     */
    public abstract JSONObject getLocationInfo();
}
