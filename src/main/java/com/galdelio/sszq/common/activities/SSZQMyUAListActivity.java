/*
 * An abstract Android screen that lists the user's activities in two tabs, "answering" and
 * "finished". loadActivities fetches pages from UserActivityApi into userActivities and marks each
 * activity's upload state from local UploadFile rows. refreshDisplayedActivities then filters that
 * list into displayedActivities for the current tab and notifies the adapter. A swipe menu on each
 * row either gives the activity up (server call, then local record and sound folder deleted) or
 * re-uploads its files, once both upload tokens are in hand, with a progress dialog. EventBus
 * upload events keep a banner in sync, and subclasses supply the adapter, the initial data and row
 * clicks.
 */
package com.galdelio.sszq.common.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.util.FileUtil;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.view.swipeMenuListView.SwipeMenu;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuCreator;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuItem;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuLayout;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.UserActivityAdapter2;
import com.galdelio.sszq.common.data.ActivityStore;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.UnUploadFileUA;
import com.galdelio.sszq.common.entities.UploadFile;
import com.galdelio.sszq.common.entities.UserActivity;
import com.galdelio.sszq.common.entities.eventBus.MsgEvent;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.preferences.AlphaAnimations;
import com.galdelio.sszq.common.services.FileUploadService;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

import rx.Subscriber;

/**
 * Subclasses must assign adapter in initAdapter, because setupListView wraps it right after;
 * readIntent must run before the other callbacks, since it creates the lists and the loading
 * dialog they use.
 */
public abstract class SSZQMyUAListActivity extends SSZQBaseActivity
		implements PullToRefreshSwipeMenuListView.XListViewListener {

	/**
	 * userActivities holds every fetched activity across pages; displayedActivities is the current
	 * tab's subset, and list positions index into it.
	 */
	protected List<UserActivity> userActivities, displayedActivities;
	/**
	 * Set by loadData and cleared once a server result is handled; while set, onResume skips its
	 * own reload so two requests don't overlap.
	 */
	protected boolean refreshing;
	protected PullToRefreshSwipeMenuListView uaListView;
	protected ImageView cancelImage;
	protected TextView answeringTab, commitTab, noUAText, uploadingText, routeText;
	protected LinearLayout noInternetLayout;
	protected RelativeLayout uploadingLayout, withoutUALayout;
	/**
	 * True selects the answering tab, false the finished tab; refreshDisplayedActivities filters
	 * on it.
	 */
	protected boolean answering;
	protected UserActivityAdapter2 adapter;
	/**
	 * Cached from UnUploadFileUA on every onResume; while true, the banner stays red whatever
	 * upload events arrive.
	 */
	protected boolean haveUnUploadFileUA;
	private ProgressDialog uploadProgressDialog;
	private Handler uploadHandler;
	/**
	 * Files, tokens and readiness flags of the re-upload in progress; uploadActivityFiles resets
	 * them on each call.
	 */
	private List<File> filesToUpload;
	private String amrUploadToken, filesUploadToken;
	private File amrFile;
	// uploading starts once both upload tokens have been received
	private boolean filesTokenReady = false, amrTokenReady = false;
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onUAEvent(UAEvent event) {
		if (event != null) {
			// A reload is requested only while resumed; a paused screen instead reloads in
			// onResume.
			if (event.getType().equals("updateUA") && resumed) {
				loadData();
			} else if (event.getType().equals("singleUAAllFilesUploaded")) {
				updateUploadState(event.getUserActivity().getActivity_id(), true);
			}
			// Waiting files take precedence: the banner stays red, with blinking stopped.
			if (haveUnUploadFileUA) {
				uploadingLayout.setVisibility(View.VISIBLE);
				uploadingLayout.setBackgroundResource(R.color.red);
				uploadingText.setText(R.string.have_ua_waiting_upload_file);
				uploadingText.clearAnimation();
			} else {
				// Event types other than these two leave the banner unchanged.
				if (event.getType().equals("allUAsAllFilesUploaded")) {
					uploadingLayout.setVisibility(View.GONE);
					uploadingText.clearAnimation();
				} else if (event.getType().equals("haveUAsFilesUploading")) {
					uploadingLayout.setVisibility(View.VISIBLE);
					uploadingLayout.setBackgroundResource(R.color.blue);
					AlphaAnimations.blink(uploadingText);
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMsgEvent(MsgEvent event) {
		// messageDot is inherited; it is shown only for new_mq_msg events while the screen is
		// resumed.
		if (event != null && event.getType().equals("new_mq_msg") && resumed) {
			messageDot.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void readIntent() {
		// Starts on the answering tab; the EventBus registration made here is undone in onDestroy.
		answering = true;
		loadingDialog = new LoadingDialog(this);
		userActivities = new ArrayList<>();
		displayedActivities = new ArrayList<>();
		EventBus.getDefault().register(this);
	}

	@Override
	public void initViews(Bundle savedInstanceState) {
		setContentView(R.layout.act_my_ua);
		noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
		noInternetLayout.setBackgroundResource(R.color.bg_dark_gray);
		// Tapping the no-internet strip retries the full reload with the loading dialog.
		noInternetLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				loadData();
			}
		});
		withoutUALayout = (RelativeLayout) findViewById(R.id.rlWithoutUA);
		noUAText = (TextView) findViewById(R.id.tvNoUA);
		uaListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvUAs);
		cancelImage = (ImageView) findViewById(R.id.ivMyUACancel);
		cancelImage.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				// Closes with the same slide-to-bottom animation as the back key.
				finish();
				overridePendingTransition(0, R.anim.out_to_bottom);
			}
		});
		answeringTab = (TextView) findViewById(R.id.tvAnswering);
		answeringTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				answering = true;
				switchTab();
			}
		});
		commitTab = (TextView) findViewById(R.id.tvCommit);
		commitTab.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				answering = false;
				switchTab();
			}
		});
		uploadingText = (TextView) findViewById(R.id.tvUploading);
		uploadingLayout = (RelativeLayout) findViewById(R.id.rlUploading);
		uploadingLayout.setOnClickListener(new OnSingleClickListener() {
			@Override
			public void onSingleClick(View v) {
				startActivity(new Intent(context, UnUploadFileUAsActivity.class));
			}
		});
		routeText = (TextView) findViewById(R.id.tvRoute);
		// setupListView runs before initData, because it calls initAdapter and binds the adapter
		// the data will fill.
		setupListView();
		initData();
	}

	@Override
	public void loadData() {
		refreshing = true;
		loadingDialog.show();
		// A full reload, replacing userActivities rather than appending a page.
		loadActivities(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on each resume, because files may have been uploaded while the screen was
		// away.
		haveUnUploadFileUA = UnUploadFileUA.isHaveUnUploadFileUA();
		if (!refreshing) {
			loadActivities(true);
		}
		if (haveUnUploadFileUA) {
			uploadingLayout.setVisibility(View.VISIBLE);
			uploadingLayout.setBackgroundResource(R.color.red);
			uploadingText.setText(R.string.have_ua_waiting_upload_file);
			uploadingText.clearAnimation();
			uploadingLayout.setEnabled(true);
		} else {
			// When nothing is waiting but the service reports uploads, the banner turns blue,
			// blinks and is disabled; return keeps the lines below from hiding it.
			if (FileUploadService.allUAsUploading) {
				uploadingLayout.setVisibility(View.VISIBLE);
				uploadingLayout.setBackgroundResource(R.color.blue);
				uploadingText.setText(R.string.have_file_uploading);
				AlphaAnimations.blink(uploadingText);
				uploadingLayout.setEnabled(false);
				return;
			}
			uploadingLayout.setVisibility(View.GONE);
			uploadingText.clearAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissed so the dialog window is not left attached to a destroyed activity.
		loadingDialog.dismiss();
		EventBus.getDefault().unregister(this);
	}

	private void setupListView() {
		initAdapter();
		// From KitKat on, rows swing in through an animation adapter bound to the list view; older
		// versions use the plain adapter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			SwingRightInAnimationAdapter animationAdapter = new SwingRightInAnimationAdapter(adapter);
			animationAdapter.setAbsListView(uaListView);
			uaListView.setAdapter(animationAdapter);
		} else {
			uaListView.setAdapter(adapter);
		}
		// One SwipeMenuItem is shared by all rows; create rewrites its title per row, so a row's
		// menu has at most this one item.
		final SwipeMenuItem mCreator = new SwipeMenuItem(context);// 创建菜单
		mCreator.setTitleColor(Color.WHITE);
		mCreator.setTitleSize(16);
		mCreator.setBackground(R.color.red);
		mCreator.setWidth(ScreenUtil.dp2px(context, 120));
		mCreator.setPadding(ScreenUtil.dp2px(this, 8));
		SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu, int position) {
				if (position >= 0) {
					UserActivity activity = displayedActivities.get(position);
					// Answering rows offer "give up", submitted rows offer "submit again", and
					// other statuses get a null title, so no menu item is added.
					if (activity.getStatus().equals("answering")) {
						mCreator.setTitle(getString(R.string.give_up));
					} else {
						if (activity.getStatus().equals("submit")) {
							mCreator.setTitle(getString(R.string.submit_again));
						} else {
							mCreator.setTitle((String) null);
						}
					}
				}
				if (!TextUtils.isEmpty(mCreator.getTitle())) {
					menu.addMenuItem(mCreator);
				}
			}
		};
		uaListView.setMenuCreator(menuCreator);
		// 设置 listView 点击事件
		uaListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu,
					int index) {
				// Index 0 is the only item the creator ever adds.
				if (position >= 0) {
					final UserActivity userActivity = displayedActivities.get(position);
					switch (index) {
						case 0:
							String prompt, leftButton, rightButton;
							final int actionType;
							// A submitted activity leads to a re-upload prompt (action 2); any
							// other status leads to the give-up prompt (action 1).
							if (userActivity.getStatus().equals("submit")) {
								prompt = getString(R.string.upload_file_again);
								leftButton = getString(R.string.cancel);
								rightButton = getString(R.string.confirm);
								actionType = 2;
							} else {
								prompt = getString(R.string.is_give_up_ua);
								leftButton = getString(R.string.let_me_think);
								rightButton = getString(R.string.give_up_ua);
								actionType = 1;
							}
							DialogUtils.showPromptDialog(context, R.drawable.bg_prompt, null, prompt,
									leftButton, rightButton, true, true, new Handler() {
										@Override
										public void handleMessage(Message msg) {
											super.handleMessage(msg);
											// Only a dialog message with what equal to 2 triggers
											// the chosen action; any other message does nothing.
											if (msg.what == 2) {
												switch (actionType) {
													case 1:
														giveUpActivity(userActivity);
														break;
													case 2:
														uploadActivityFiles(userActivity);
														break;
												}
											}
										}
									});
							break;
					}
				}
			}
		});
		// Pulling down calls onRefresh and pulling up calls onLoadMore, through this activity as
		// listener.
		uaListView.setPullRefreshEnable(true);
		uaListView.setPullLoadEnable(true);
		uaListView.setXListViewListener(this);
		uaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Click positions are offset by one: position 0 is skipped and position p maps to
				// index p-1, so p=3 opens displayedActivities.get(2); size >= p keeps p-1 in
				// range.
				if (displayedActivities.size() > 0 && position > 0
						&& displayedActivities.size() >= position) {
					UserActivity activity = displayedActivities.get(position - 1);
					onActivityClick(position, activity);
				}
			}
		});
		// Matches the initial answering tab; switchTab toggles it afterwards.
		uaListView.setCanOpenMenu(true);
	}

	private void giveUpActivity(final UserActivity userActivity) {
		loadingDialog.show();
		// The loading dialog cannot be cancelled while the give-up request is pending.
		loadingDialog.setCancelable(false);
		UserActivityApi.getInstance().giveUpUserActivity(userActivity.getActivity_id(),
				new Subscriber() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						NetworkManager.handleNetworkError(e, activity, noInternetLayout, refreshing);
					}

					@Override
					public void onNext(Object o) {
						ErrorInfo errorInfo = (ErrorInfo) o;
						handleResult(errorInfo);
					}

					public void handleResult(ErrorInfo errorInfo) {
						// An activity already recycled on the server is treated like a successful
						// give-up and removed locally.
						if (errorInfo.getType().equals("success") || errorInfo.getType()
								.equals("activity_is_recycled")) {
							// The Handler binds to the Looper of the thread running handleResult,
							// so the list updates below run there and not on the deletion worker.
							final Handler handler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									loadingDialog.dismiss();
									userActivities.remove(userActivity);
									displayedActivities.remove(userActivity);
									// Rebuilds the adapter through initAdapter and reattaches the
									// menu and listeners, so the removed row disappears.
									setupListView();
									// Only the answering empty text is used, because give-up is
									// offered only on the answering tab.
									if (displayedActivities.size() == 0) {
										noUAText.setText(R.string.without_my_answering_ua);
										withoutUALayout.setVisibility(View.VISIBLE);
									}
								}
							};
							new Thread(new Runnable() {
								@Override
								public void run() {
									ActivityStore.getInstance()
											.deleteActivity(userActivity.getActivity_id());
									// Relative to external storage: an activity id of 42 gives
									// <external root>/sszq/sounds/42.
									String soundsPath = "sszq/sounds/" + userActivity
											.getActivity_id();
									FileUtil.deleteDir(new File(
											Environment.getExternalStorageDirectory() + "/"
													+ soundsPath));
									// Signals the handler only after the record and folder are
									// deleted, so the list never shows a half-removed activity.
									handler.sendEmptyMessage(0);
								}
							}).start();
						} else {
							// Other results show the server prompt and pass the error to the auth
							// handler.
							showToast2(errorInfo.getPromptMsg(context), 0);
							NetworkManager.handleAuthError(context, errorInfo);
						}
					}
				});
	}

	private void uploadActivityFiles(UserActivity userActivity) {
		String dirPath = userActivity.getFileDir();
		// Recordings live in an "amr" subfolder under SOUNDS_DIR/<activity id>.
		String amrPath = SSZQBaseApplication.SOUNDS_DIR + "/" + userActivity.getActivity_id() + "/" + "amr";
		double filesSize = 0, amrSize = 0;
		// If a size lookup throws, any size not yet read stays 0, and the sum check below decides
		// whether to go on.
		try {
			filesSize = FileUtil.getFileOrFilesSize(dirPath, 1);
			amrSize = FileUtil.getFileOrFilesSize(amrPath, 1);
		} catch (Exception e) {
			e.printStackTrace();
			showShortToast(getString(R.string.no_file_need_to_upload));
			loadingDialog.dismiss();
		}
		// With nothing on disk, no token is requested.
		if (filesSize + amrSize == 0) {
			showShortToast(getString(R.string.no_file_need_to_upload));
		} else {
			// Cleared on each call so flags or files from an earlier upload cannot start this one
			// early.
			filesTokenReady = false;
			amrTokenReady = false;
			filesToUpload = null;
			amrFile = null;
			loadingDialog.show();
			// Each side with files requests its own token; a side with nothing to upload marks
			// itself ready at once, so the other callback alone starts the upload.
			if (filesSize > 0) {
				filesToUpload = FileUtil.getFiles(dirPath);
				ServerApi.getInstance().getImageToken(true, new Subscriber() {
					@Override
					public void onCompleted() {

					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onNext(Object o) {
						ErrorInfo errorInfo = (ErrorInfo) o;
						handleResult(errorInfo);
					}

					public void handleResult(ErrorInfo errorInfo) {
						if (errorInfo.getType().equals("success")) {
							filesTokenReady = true;
							filesUploadToken = (String) errorInfo.object;
							// Whichever token arrives second calls uploadFiles, so it runs once
							// both tokens are set.
							if (amrTokenReady) {
								uploadFiles();
							}
						} else {
							showShortToast(errorInfo.getPromptMsg(context));
						}
					}
				});
			} else {
				filesTokenReady = true;
			}
			if (amrSize > 0) {
				// Only the first file in the amr folder is uploaded.
				amrFile = (File) FileUtil.getFiles(amrPath).get(0);
				ServerApi.getInstance()
						.getMediaToken(true, amrFile.getName(), new Subscriber() {
							@Override
							public void onCompleted() {

							}

							@Override
							public void onError(Throwable e) {
								e.printStackTrace();
							}

							@Override
							public void onNext(Object o) {
								ErrorInfo errorInfo = (ErrorInfo) o;
								handleResult(errorInfo);
							}

							public void handleResult(ErrorInfo errorInfo) {
								if (errorInfo.getType().equals("success")) {
									amrTokenReady = true;
									amrUploadToken = (String) errorInfo.object;
									if (filesTokenReady) {
										uploadFiles();
									}
								} else {
									showShortToast(errorInfo.getPromptMsg(context));
								}
							}
						});
			} else {
				amrTokenReady = true;
			}
		}
	}

	/**
	 * Created once and reused; the handler adds one step per finished upload and, at the maximum,
	 * closes the dialog and shows the success toast.
	 */
	private void initUploadDialog() {
		if (uploadProgressDialog == null) {
			uploadProgressDialog = new ProgressDialog(context);
			uploadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			uploadProgressDialog.setCancelable(false);
			uploadProgressDialog.setCanceledOnTouchOutside(false);
			uploadProgressDialog.setTitle(getString(R.string.uploading_again));
			uploadHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					uploadProgressDialog.setProgress(uploadProgressDialog.getProgress() + 1);
					// With 3 files plus one recording, max is 4, and the fourth message closes the
					// dialog.
					if (uploadProgressDialog.getMax() == uploadProgressDialog.getProgress()) {
						uploadProgressDialog.dismiss();
						showShortToast(getString(R.string.upload_again_success));
					}
				}
			};
		}
	}

	private void uploadFiles() {
		// One progress step per file: the folder's files plus one for the recording if present.
		int count = 0;
		if (filesToUpload != null) {
			count = count + filesToUpload.size();
		}
		if (amrFile != null) {
			count++;
		}
		initUploadDialog();
		loadingDialog.dismiss();
		uploadProgressDialog.setMax(count);
		uploadProgressDialog.setProgress(0);
		uploadProgressDialog.show();
		UploadManager uploadManager = new UploadManager();
		if (filesToUpload != null) {
			for (File file : filesToUpload) {
				// Each file is stored under its own name as key; every completion counts as one
				// step, whatever the ResponseInfo reports.
				uploadManager.put(file, file.getName(), filesUploadToken, new UpCompletionHandler() {
					@Override
					public void complete(String key, ResponseInfo info, JSONObject response) {
						uploadHandler.sendEmptyMessage(1);
					}
				}, null);
			}
		}
		if (amrFile != null) {
			uploadManager.put(amrFile, amrFile.getName(), amrUploadToken, new UpCompletionHandler() {
				@Override
				public void complete(String key, ResponseInfo info, JSONObject response) {
					uploadHandler.sendEmptyMessage(1);
				}
			}, null);
		}
	}

	private void loadActivities(final boolean refresh) {
		// A refresh sends offset -1; loading more sends the current count, so with 30 loaded the
		// next page starts at 30, in pages of 30.
		int offset = -1;
		if (!refresh) {
			offset = userActivities.size();
		}
		UserActivityApi.getInstance()
				.getMyUserActivities(offset, 30, new Subscriber() {
					@Override
					public void onCompleted() {
						loadingDialog.dismiss();
						if (refresh) {
							uaListView.stopRefresh();
							uaListView.setPullLoadEnable(true);
						} else {
							uaListView.stopLoadMore();
						}
						// With fewer than 10 activities in total, pulling up to load more is
						// disabled.
						if (userActivities.size() < 10) {
							uaListView.setPullLoadEnable(false);
						}
						// The displayed list is rebuilt only on completion; after an error the
						// previous rows stay.
						refreshDisplayedActivities();
					}

					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
						loadingDialog.dismiss();
						if (refresh) {
							uaListView.stopRefresh();
						} else {
							uaListView.stopLoadMore();
						}
						NetworkManager.handleNetworkError(e, activity, noInternetLayout, refreshing);
					}

					@Override
					public void onNext(Object o) {
						ErrorInfo errorInfo = (ErrorInfo) o;
						handleResult(errorInfo);
					}

					public void handleResult(ErrorInfo errorInfo) {
						// Any server answer, success or not, ends the refreshing state and hides
						// the no-internet strip.
						refreshing = false;
						noInternetLayout.setVisibility(View.GONE);
						if (errorInfo.getType().equals("success")) {
							List<UserActivity> activities = (ArrayList<UserActivity>) errorInfo.object;
							// A refresh clears the list before appending; an empty load-more page
							// disables further loading and shows a toast.
							if (refresh) {
								if (userActivities != null) {
									userActivities.clear();
								} else {
									userActivities = new ArrayList<>();
								}
							} else if (activities.size() == 0) {
								uaListView.setPullLoadEnable(false);
								showToast2(getString(R.string.no_more_ua), 0);
							}
							UserActivity temp;
							for (UserActivity activity : activities) {
								// Timed-out activities get status "timeout" in matching local rows
								// through updateAll; the in-memory object keeps its own status.
								if (activity.getType().equals("timeout")) {
									temp = new UserActivity();
									temp.setStatus("timeout");
									temp.updateAll("activity_id=?", activity.getActivity_id());
								}
								// Any local UploadFile row still "uploading" for this activity
								// marks it as not fully uploaded.
								List<UploadFile> uploadingFiles = DataSupport.where(
										"activity_id = ? and status = ?", activity.getActivity_id(),
										"uploading").find(UploadFile.class);
								if (uploadingFiles.size() > 0) {
									activity.setUploadedAllFiles(false);
								} else {
									activity.setUploadedAllFiles(true);
								}
							}
							userActivities.addAll(activities);
						} else {
							showToast2(errorInfo.getPromptMsg(context), 0);
							NetworkManager.handleAuthError(context, errorInfo);
						}
					}
				});
	}

	/**
	 * The swipe menu opens only on the answering tab; the selected tab gets the white text and the
	 * highlighted background.
	 */
	protected void switchTab() {
		if (answering) {
			uaListView.setCanOpenMenu(true);
			answeringTab.setBackgroundResource(R.drawable.check_my_ua_left);
			answeringTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			commitTab.setBackgroundResource(R.color.transparent);
			commitTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
		} else {
			uaListView.setCanOpenMenu(false);
			commitTab.setBackgroundResource(R.drawable.check_my_ua_right);
			commitTab.setTextColor(ContextCompat.getColor(this, android.R.color.white));
			answeringTab.setBackgroundResource(R.color.transparent);
			answeringTab.setTextColor(ContextCompat.getColor(this, android.R.color.black));
		}
		refreshDisplayedActivities();
		// Returns to the top so the new tab's list starts at its first row.
		uaListView.smoothScrollToPosition(0);
	}

	private void refreshDisplayedActivities() {
		// Rebuilt from userActivities on every call; the adapter reads displayedActivities.
		displayedActivities.clear();
		if (answering) {
			for (UserActivity activity : userActivities) {
				// Recycled activities never appear on the answering tab; selectType is 3 for
				// online, 1 for answering or redo, and 2 otherwise.
				if (!activity.is_recycle()) {
					if (activity.getType().equals("online")) {
						activity.selectType = 3;
					} else {
						if (activity.getStatus().equals("answering") || activity.getStatus()
								.equals("redo")) {
							activity.selectType = 1;
						} else {
							activity.selectType = 2;
						}
					}
					// Submitted and redo activities are always shown; answering ones only if their
					// end time is still ahead.
					if (activity.getStatus().equals("submit") || activity.getStatus()
							.equals("redo")) {
						displayedActivities.add(activity);
					} else if (activity.getStatus().equals("answering")) {
						// The trailing "Z" becomes " UTC" so the text fits the pattern's space and
						// zone field; if parsing fails, the activity is left out.
						String endTimeStr = activity.getEnd_time().replace("Z", " UTC");
						SimpleDateFormat format = new SimpleDateFormat(
								"yyyy-MM-dd'T'HH:mm:ss.SSS Z");
						try {
							Date endTime = format.parse(endTimeStr);
							Date currentTime = new Date();
							long time = endTime.getTime() - currentTime.getTime();
							if (time > 0) {
								displayedActivities.add(activity);
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
			}
		} else {
			for (UserActivity activity : userActivities) {
				// The finished tab shows recycled activities and those passed or unpassed.
				if (activity.is_recycle() || activity.getStatus().equals("passed") || activity
						.getStatus().equals("unpassed")) {
					displayedActivities.add(activity);
				}
			}
		}
		// Each tab has its own empty-list text.
		if (displayedActivities.size() == 0) {
			if (answering) {
				noUAText.setText(R.string.without_my_answering_ua);
			} else {
				noUAText.setText(R.string.without_my_finish_ua);
			}
			withoutUALayout.setVisibility(View.VISIBLE);
		} else {
			withoutUALayout.setVisibility(View.GONE);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back closes with the same exit animation as the cancel icon; other keys get the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, R.anim.out_to_bottom);
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Receives the raw list position together with the activity at position-1.
	 */
	protected abstract void onActivityClick(int position, UserActivity activity);

	protected abstract void initAdapter();

	protected abstract void initData();

	@Override
	public void onRefresh() {// Refresh
		loadActivities(true);
	}

	@Override
	public void onLoadMore() {// Load more
		// Appends the next page from the current userActivities size.
		loadActivities(false);
	}

	private void updateUploadState(String activityId, boolean uploadedAll) {
		// Same banner rules as onUAEvent: waiting files keep it red, otherwise uploadedAll hides
		// it or shows the blinking blue state.
		if (haveUnUploadFileUA) {
			uploadingLayout.setVisibility(View.VISIBLE);
			uploadingText.setText(R.string.have_ua_waiting_upload_file);
			uploadingLayout.setBackgroundResource(R.color.red);
			uploadingText.clearAnimation();
		} else {
			if (uploadedAll) {
				uploadingLayout.setVisibility(View.GONE);
				uploadingText.clearAnimation();
			} else {
				uploadingLayout.setVisibility(View.VISIBLE);
				uploadingText.setText(R.string.have_file_uploading);
				uploadingLayout.setBackgroundResource(R.color.blue);
				AlphaAnimations.blink(uploadingText);
			}
		}
		for (UserActivity activity : userActivities) {
			if (activity.getActivity_id().equals(activityId)) {
				activity.setUploadedAllFiles(uploadedAll);
				// An activity not currently displayed gives index -1, so i is negative and no row
				// is touched.
				int index = displayedActivities.indexOf(activity);
				int top = uaListView.getFirstVisiblePosition();
				int i = index - top;
				if (i >= 0) {
					// Child i+1 skips the header row: index 5 with first visible 3 gives i=2 and
					// child 3, whose content the adapter refreshes in place.
					View view = uaListView.getChildAt(i + 1);
					if (view != null) {
						SwipeMenuLayout swipeMenuLayout = (SwipeMenuLayout) view;
						View contentView = swipeMenuLayout.getContentView();
						adapter.refreshStatus(contentView, index);
					}
				}
				// Activity ids are unique here, so the search stops at the first match.
				break;
			}
		}
	}
}
