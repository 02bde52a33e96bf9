/*
 * Shows a pull-to-refresh list of user activities that a subclass fetches, with online/offline
 * tabs and bonus, distance or time sort tabs whose state lives in uaType and sortType. Reloads go
 * through loadUAs or refreshSort, which dispatch to the abstract loadOfflineUAs or loadOnlineUAs;
 * the subclass fills userActivities and calls updateList to redraw. readIntent sets defaults,
 * registers with EventBus (released in onDestroy) and calls loadInitialData, while onResume
 * reloads the list and redraws the upload banner from the pending-upload and uploading flags.
 * EventBus events also toggle that banner and the message dot, and a scan button opens
 * ScannerActivity, whose QR result is sent to the server.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.UserActivityAdapter2;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.preferences.AlphaAnimations;
import com.galdelio.sszq.common.preferences.CameraHelper;
import com.galdelio.sszq.common.preferences.DateUtils;
import com.galdelio.sszq.common.services.FileUploadService;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscriber;

public abstract class SSZQUnGrabUAListActivity extends SSZQBaseActivity implements PullToRefreshSwipeMenuListView.XListViewListener{
	protected PullToRefreshSwipeMenuListView uaListView;
	/**
	 * Nothing here assigns it, yet initViews wraps or sets it on the list, so it must already hold
	 * the subclass's adapter when initViews runs.
	 */
	protected UserActivityAdapter2 adapter;
	
	public static final String SEARCH_KEY_EXTRA = "searchKey";
	public static final String LAT_LNG_EXTRA = "latLng";
	protected static final int REQUEST_CODE_SCAN = 10;
	
	protected String uaType;//online or offline
	protected String sortType;//bonus, distance, time
	protected String searchKey;//搜索的关键字
	
	/**
	 * Set by loadData and never cleared here; while it is false, each onResume refetches the list,
	 * so after the first loadData later resumes no longer reload on their own.
	 */
	protected boolean manualRefresh;
	
	protected List<UserActivity> userActivities;
	
	protected Animation arrowAnimation;//刷新 动画
	

	
	protected User currentUser;
	
	//空列表 显示的布局
	protected RelativeLayout emptyLayout;
	protected TextView noUaText;
	
	//无网络 显示的布局
	protected LinearLayout noInternetLayout;
	
	protected LinearLayout sortLayout;
	
	protected TextView onlineTab;
	protected TextView offlineTab;
	protected TextView sortBonusTab;
	protected TextView sortDistanceTab;
	protected TextView sortTimeTab;
	
	protected TextView uploadingText;
	
	protected ImageView scanButton;
	protected ImageView backButton;
	
	protected RelativeLayout uploadingLayout;

	/**
	 * Runs on the main thread because it changes views. An updateUA event reloads only while the
	 * screen is resumed, so one that arrives in the background is dropped, not queued; the two
	 * upload events show or hide the banner in any state.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUAEvent(UAEvent uaEvent){
		if(uaEvent != null) {
			if("updateUA".equals(uaEvent.getType()) && resumed) {
				loadData();
			}else if("allUAsAllFilesUploaded".equals(uaEvent.getType())) {
				//全部上传完成了
				uploadingLayout.setVisibility(View.GONE);
				uploadingText.clearAnimation();
			}else if("haveUAsFilesUploading".equals(uaEvent.getType())) {
				//有文件正在上传
				uploadingLayout.setVisibility(View.VISIBLE);
				AlphaAnimations.blink(uploadingText);
			}
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMsgEvent(MsgEvent msgEvent){
		// Only the new_mq_msg type, and only while resumed, turns the dot on; nothing here turns
		// it off.
		if(msgEvent != null && msgEvent.getType().equals("new_mq_msg") && resumed) {
			//有消息显示出来
			messageDot.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	public void readIntent() {
		
		// A missing uaType extra falls back to offline, which matches the distance sort set next,
		// since distance sorting is only offered offline.
		uaType = getIntent().getStringExtra("uaType") != null?getIntent().getStringExtra("uaType"):"offline";
		sortType = "distance";
		
		searchKey = getIntent().getStringExtra(SEARCH_KEY_EXTRA);
		
		loadingDialog = new LoadingDialog(this);
		
		userActivities = new ArrayList<UserActivity>();
		
		arrowAnimation = AnimationUtils.loadAnimation(this, R.anim.arrow_rotate);
		
		arrowAnimation.setInterpolator(new LinearInterpolator());
		
		EventBus.getDefault().register(this);
		
		// Called last so the subclass already sees uaType, sortType, searchKey and the empty list.
		loadInitialData();
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.act_un_grab_ua_list);
		
		noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
		noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
		noInternetLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				//重新加载数据
				loadData();
			}
		});
		
		sortLayout = (LinearLayout) findViewById(R.id.llSort);
		
		emptyLayout = (RelativeLayout) findViewById(R.id.rlWithoutUA);		
		noUaText = (TextView)findViewById(R.id.tvNoUA);
		
		//listview
		uaListView = (PullToRefreshSwipeMenuListView)findViewById(R.id.lvUAs);
		// From KitKat on, rows swing in from the right through a wrapper around adapter; older
		// versions attach adapter directly.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			SwingRightInAnimationAdapter swingRightInAnimationAdapter = new SwingRightInAnimationAdapter(adapter);
			swingRightInAnimationAdapter.setAbsListView(uaListView);
			uaListView.setAdapter(swingRightInAnimationAdapter);
		}else{
			uaListView.setAdapter(adapter);
		}
		
		backButton = (ImageView)findViewById(R.id.ivBack);
		backButton.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				finish();
			}
		});
		
		uaListView.setPullRefreshEnable(true);
		uaListView.setPullLoadEnable(true);
		uaListView.setXListViewListener(this);
		uaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the list header, so rows are offset by one: with three items,
				// positions 1 to 3 map to indexes 0 to 2, and any position past the size, such as
				// a footer at 4, is ignored.
				if(!DateUtils.isRapidClick() && userActivities.size() > 0) {
					if(position > 0 && userActivities.size() >= position) {
						UserActivity userActivity = userActivities.get(position - 1);
						onUAClick(userActivity);
					}
				}
			}
		});
		
		//线上
		onlineTab = (TextView)findViewById(R.id.tvOnline);
		onlineTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Distance sort is hidden in online mode (see updateTabStyle), so switching to
				// online while sorted by distance falls back to bonus before reloading.
				if(!uaType.equals("online")) {
					uaType = "online";
					if(sortType.equals("distance")) {
						sortType = "bonus";
						updateSortColors();
					}
					loadingDialog.show();
					loadUAs(true);
				}
			}
		});
				
		//线下、附近
		offlineTab = (TextView)findViewById(R.id.tvOffLine);
		offlineTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// The offline tab keeps the current sort, because all three sorts are shown
				// offline.
				if(!uaType.equals("offline")) {
					uaType = "offline";
					loadingDialog.show();
					loadUAs(true);
				}
			}
		});
		
		sortBonusTab = (TextView)findViewById(R.id.tvSortBonus);
		sortBonusTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Tapping the sort already in use only scrolls back to the top instead of
				// refetching.
				if(sortType.equals("bonus")) {
					uaListView.smoothScrollToPosition(0);
				}else {
					sortType = "bonus";
					refreshSort();
				}
			}
		});
		
		//线下附近 才有距离
		sortDistanceTab = (TextView)findViewById(R.id.tvSortDistance);
		sortDistanceTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(sortType.equals("distance")) {
					uaListView.smoothScrollToPosition(0);
				}else {
					sortType = "distance";
					refreshSort();
				}
			}
		});
		
		sortTimeTab = (TextView)findViewById(R.id.tvSortTime);
		sortTimeTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				if(sortType.equals("time")) {
					uaListView.smoothScrollToPosition(0);
				}else {
					sortType = "time";
					refreshSort();
				}
			}
		});
		
		uploadingText = (TextView)findViewById(R.id.tvUploading);
		uploadingText.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				onUploadingClick();
			}
		});
		
		updateSortColors();
		
		customerServiceLayout = (RelativeLayout)findViewById(R.id.rlCS);
		messageDot = (ImageView)findViewById(R.id.ivHintCS);
		
		uploadingLayout = (RelativeLayout)findViewById(R.id.rlUploading);
		uploadingLayout.setOnClickListener(new OnSingleClickListener() {
			
			@Override
			public void onSingleClick(View v) {
				startActivity(new Intent(context, UnUploadFileUAsActivity.class));
			}
		});
		
		scanButton = (ImageView)findViewById(R.id.ivScan);
		scanButton.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Only a handler message with what 0 opens the scanner; any other reply does
				// nothing.
				CameraHelper.requestCameraPermission(context, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						if(msg.what == 0) {
							Intent intent = new Intent(context, ScannerActivity.class);
							// The scanned text comes back in onActivityResult under
							// REQUEST_CODE_SCAN.
							startActivityForResult(intent, REQUEST_CODE_SCAN);
						}
					}
				});
			}
		});
				
	}

	@Override
	public void loadData() {
		// Flags that a reload has happened so onResume stops triggering its own.
		manualRefresh = true;
		loadingDialog.show();
		loadUAs(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Until loadData has run, every resume refetches from the first page.
		if(!manualRefresh){
			loadingDialog.show();
			loadUAs(true);
		}
		
		// The banner has three states in this order of priority: files waiting for upload show
		// red, static and tappable; an upload in progress shows blue, blinking and not tappable;
		// otherwise the banner is hidden.
		if(UnUploadFileUA.isHaveUnUploadFileUA()) {
			uploadingLayout.setVisibility(View.VISIBLE);
			uploadingText.setText(R.string.have_ua_waiting_upload_file);
			uploadingLayout.setBackgroundResource(R.color.red);
			uploadingText.clearAnimation();
			uploadingLayout.setEnabled(true);
		}else {
			if(FileUploadService.allUAsUploading) {
				//正在上传
				uploadingLayout.setVisibility(View.VISIBLE);
				uploadingText.setText(R.string.have_file_uploading);
				uploadingLayout.setBackgroundResource(R.color.blue);
				AlphaAnimations.blink(uploadingText);
				uploadingLayout.setEnabled(false);
			}else {
				//全部上传成功 或者没有要上传的文件
				uploadingLayout.setVisibility(View.GONE);
				uploadingText.clearAnimation();
			}
		}
		
		currentUser = SSZQBaseApplication.getCurrentUser();
		
		// Restyles the tabs in case uaType changed while the screen was away.
		updateTabStyle();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		loadingDialog.dismiss();
		EventBus.getDefault().unregister(this); 
	}
	
	@Override
	public void onRefresh() {
		loadUAs(true);
	}

	@Override
	public void onLoadMore() {
		loadUAs(false);
	}
	
	/**
	 * A uaType other than offline or online loads nothing.
	 */
	protected void loadUAs(boolean refresh) {
		if(uaType.equals("offline")) {
			loadOfflineUAs(refresh);
		}else if(uaType.equals("online")) {
			loadOnlineUAs(refresh);
		}
	}
	
	/**
	 * Both modes show the sort bar; only offline shows the distance sort.
	 */
	protected void updateTabStyle() {
		if(uaType.equals("online")) {
			onlineTab.setBackgroundResource(R.drawable.check_my_ua_left);
			onlineTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			offlineTab.setBackgroundResource(R.color.transparent);
			offlineTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
			sortLayout.setVisibility(View.VISIBLE);
			sortDistanceTab.setVisibility(View.GONE);
		}else {
			onlineTab.setBackgroundResource(R.color.transparent);
			onlineTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
			offlineTab.setBackgroundResource(R.drawable.check_my_ua_right);
			offlineTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			sortLayout.setVisibility(View.VISIBLE);
			sortDistanceTab.setVisibility(View.VISIBLE);
		}	
	}
	
	/**
	 * Meant to be called after userActivities changes: an empty list shows the empty layout with a
	 * message for the current mode, a non-empty one hides it, and then the adapter redraws.
	 */
	protected void updateList() {
		updateTabStyle();

		if (userActivities.size() == 0) {
			if(uaType.equals("online")) {
				noUaText.setText(R.string.near_without_survey_ua);
			}else if(uaType.equals("offline")) {
				noUaText.setText(R.string.near_without_normal_ua);
			}
			
			emptyLayout.setVisibility(View.VISIBLE);
		} else {
			emptyLayout.setVisibility(View.GONE);
		}
		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Resets all three sort tabs to gray, then marks the one matching sortType red; an unknown
	 * sortType leaves all three gray.
	 */
	protected void updateSortColors() {
		sortBonusTab.setTextColor(ContextCompat.getColor(this, R.color.text_middle_gray));
		sortDistanceTab.setTextColor(ContextCompat.getColor(this, R.color.text_middle_gray));
		sortTimeTab.setTextColor(ContextCompat.getColor(this, R.color.text_middle_gray));

		switch (sortType) {
			case "bonus":
				sortBonusTab.setTextColor(ContextCompat.getColor(this, R.color.red));
				
				break;
				
			case "distance":
				sortDistanceTab.setTextColor(ContextCompat.getColor(this, R.color.red));
				
				break;
				
			case "time":
				sortTimeTab.setTextColor(ContextCompat.getColor(this, R.color.red));
				
				break;
		}
	}
	
	/**
	 * Unlike loadUAs, any type other than offline goes to loadOnlineUAs here.
	 */
	protected void refreshSort() {
		updateSortColors();
		loadingDialog.show();
		if(uaType.equals("offline")) {
			loadOfflineUAs(true);
		}else {
			loadOnlineUAs(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with out_to_bottom as the exit animation instead of the default
		// transition.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			finish();		
			overridePendingTransition(0, R.anim.out_to_bottom);

			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scan text is expected to be a JSON object with _id and type; only input_answer codes
		// are sent to the server, other types are ignored with no message, and text that is not
		// JSON or lacks either key ends in the error toast.
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE_SCAN) {
			Bundle bundle = data.getExtras();
			String scanResult = bundle.getString("result");
			
			try {
				JSONObject jsonObject = new JSONObject(scanResult);
				String id = jsonObject.getString("_id");
				if(jsonObject.getString("type").equals("input_answer")) {
					loadingDialog.show();
					ServerApi.getInstance().scanQRCodeToEntry(id, new Subscriber() {
						
						@Override
						public void onNext(Object object) {
							// The subscriber is untyped, so each item is cast to ErrorInfo.
							ErrorInfo errorInfo = (ErrorInfo) object;
							handleScanResult(errorInfo);
						}
						
						@Override
						public void onCompleted() {
							
						}
						
						@Override
						public void onError(Throwable e) {
							// A network failure only closes the dialog; the user sees no message.
							loadingDialog.dismiss();
							e.printStackTrace();
						}
						
						public void handleScanResult(ErrorInfo errorInfo) {
							loadingDialog.dismiss();
							// Any type other than success first goes through the auth-error
							// handling, then its prompt is shown as a toast.
							if(errorInfo.getType().equals("success")) {
								showShortToast(getString(R.string.scan_qrcode_success));
							}else {
								NetworkManager.handleAuthError(context, errorInfo);
								showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
							}
						}
					});
				}
				
			} catch (JSONException e) {
				showShortToast(getString(R.string.error_qrcode));
				
				e.printStackTrace();
			}
		} 
	}

	protected abstract void onUAClick(UserActivity userActivity);

	protected abstract void loadOfflineUAs(boolean refresh);

	protected abstract void loadOnlineUAs(boolean refresh);

	protected abstract void loadInitialData();

	protected abstract void onUploadingClick();
}
