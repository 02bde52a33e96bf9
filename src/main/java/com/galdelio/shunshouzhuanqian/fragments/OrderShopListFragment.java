/*
 * Shows a paged, pull-to-refresh list of task POIs for one activity: all POIs near the current
 * location, or only the user's own when the "is_my_shop" argument is true. onCreateView wires
 * search, row taps and the adapter, then calls onRefresh. Pull gestures and the search button all
 * lead into loadPois, whose subscriber either replaces or extends poiList and notifies the
 * adapter. A row tap posts an OrderTaskEvent over EventBus, chosen by the POI's status for the
 * current user. In my-shop mode a swipe menu lets the user give up a claim through cancelClaim,
 * which also drops the row locally.
 */
package com.galdelio.shunshouzhuanqian.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.galdelio.common.util.ScreenUtil;
import com.galdelio.common.view.swipeMenuListView.SwipeMenu;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuCreator;
import com.galdelio.common.view.swipeMenuListView.SwipeMenuItem;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.util.LocationHelper;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.adapter.TaskPoiAdapter;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.TaskPoi;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.entities.eventBus.OrderTaskEvent;
import com.galdelio.sszq.common.fragments.SSZQBaseFragment;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.UserActivityApi;
import com.galdelio.sszq.common.widgets.DialogUtils;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.nhaarman.listviewanimations.appearance.simple.SwingRightInAnimationAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import rx.Subscriber;

/**
 * Implementing XListViewListener lets the list view's pull-down and pull-up gestures call
 * onRefresh and onLoadMore.
 */
public class OrderShopListFragment extends SSZQBaseFragment implements PullToRefreshSwipeMenuListView.XListViewListener {

    PullToRefreshSwipeMenuListView poiListView;

    EditText searchEdit;

    ImageView searchButton;

    TextView clearSearchView;

    RelativeLayout emptyView;

    /**
     * Set from the "is_my_shop" argument; it switches the request type to "my_pois", gives the
     * adapter a null user id and turns on the swipe menu.
     */
    private boolean isMyShop;
    private String activityId;
    private User user;
    /**
     * Only the first loadPois call shows the loading dialog; later loads rely on the list view's
     * own refresh and load-more indicators.
     */
    private boolean firstLoad = true;
    /**
     * True while a list request is pending; loadPois ignores calls while it is set, and onError or
     * handleResult clear it.
     */
    private boolean loading;

    /**
     * Backing list for the adapter; click and menu handlers index into it by list position.
     */
    protected List<TaskPoi> poiList = new ArrayList<>();
    TaskPoiAdapter poiAdapter;

    /**
     * A single divider view, re-attached after each non-empty load.
     */
    View footerView;


    /**
     * getArguments() is dereferenced directly, so the fragment must be created with an arguments
     * bundle; the dialog is built here so the first onRefresh in onCreateView can show it.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Read once; row taps and the adapter use this user's id for the rest of the fragment's
        // life.
        this.user = SSZQBaseApplication.getCurrentUser();
        this.activityId = getArguments().getString("activity_id");
        this.isMyShop = getArguments().getBoolean("is_my_shop", false);
        this.loadingDialog = new LoadingDialog(getContext());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fm_order_poi_list, container, false);

        emptyView = (RelativeLayout) rootView.findViewById(R.id.rlWithout);

        clearSearchView = (TextView) rootView.findViewById(R.id.tvClearSearch);
        clearSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing only empties the field; the list keeps its current results until the
                // next load.
                searchEdit.setText("");
            }
        });

        searchEdit = (EditText) rootView.findViewById(R.id.etSearchKey);
        searchButton = (ImageView) rootView.findViewById(R.id.ivSearch);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty keyword just prompts; otherwise the search reloads from the start with
                // the keyword. Later pulls pass a null key, so they drop the search.
                String keyword = searchEdit.getText().toString();
                if (TextUtils.isEmpty(keyword)) {
                    showToast(getString(R.string.input_search_key));
                } else {
                    loadPois(true, keyword);
                }
            }
        });

        poiListView = (PullToRefreshSwipeMenuListView) rootView.findViewById(R.id.lvPois);
        poiListView.setPullRefreshEnable(true);
        poiListView.setPullLoadEnable(true);
        poiListView.setXListViewListener(this);
        poiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The list view's positions are one higher than poiList indexes. With 3 POIs,
                // position 3 maps to poiList.get(2), while positions 0 and 4 are ignored.
                if (poiList.size() > 0 &&
                        position > 0 &&
                        poiList.size() >= position) {
                    TaskPoi taskPoi = poiList.get(position - 1);
                    // Status 0 posts event code 2, status 1 posts code 1, and status 2 posts code
                    // 3; any other status posts nothing.
                    switch (taskPoi.getPoiStatusToUser(user.getUser_id())) {
                        case 0:
                            OrderTaskEvent grabEvent = new OrderTaskEvent(2, taskPoi);
                            EventBus.getDefault().post(grabEvent);
                            break;

                        case 1:
                            OrderTaskEvent acceptEvent = new OrderTaskEvent(1, taskPoi);
                            EventBus.getDefault().post(acceptEvent);
                            break;
                        case 2:
                            OrderTaskEvent createEvent = new OrderTaskEvent(3, taskPoi);
                            EventBus.getDefault().post(createEvent);
                            break;
                    }
                }
            }
        });

        // In my-shop mode the adapter receives a null user id; otherwise it receives the current
        // user's id.
        String userId = isMyShop ? null : user.getUser_id();
        poiAdapter = new TaskPoiAdapter(getContext(), userId,  poiList);
        // On API 19 and above the adapter is wrapped in a swing-in animation that must be given
        // the list view. poiAdapter is still the one notified in both branches.
        if (Build.VERSION.SDK_INT >= 19) {
            SwingRightInAnimationAdapter animAdapter = new SwingRightInAnimationAdapter(poiAdapter);
            animAdapter.setAbsListView(poiListView);
            poiListView.setAdapter(animAdapter);
        } else {
            poiListView.setAdapter(poiAdapter);
        }

        if (isMyShop) {
            poiListView.setCanOpenMenu(true);

            setupSwipeMenu();
        }

        // attachToRoot is false, so the footer is only inflated here; onCompleted in loadPois
        // attaches it.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.divider, poiListView, false);

        // Runs the first load as soon as the view exists; this is the call that shows the loading
        // dialog.
        onRefresh();

        return rootView;
    }

    /**
     * Every row's menu shares one "give up" item, and only non-negative view types get it.
     */
    private void setupSwipeMenu() {
        // create menu item
        final SwipeMenuItem deleteItem = new SwipeMenuItem(
                getContext());
        // -1 is the ARGB int 0xFFFFFFFF, which is white.
        deleteItem.setTitleColor(-1);
        deleteItem.setTitleSize(16);
        deleteItem.setBackground(R.color.red);
        // The menu item is 90 dp wide, converted to pixels for this screen.
        deleteItem.setWidth(ScreenUtil.dp2px(getContext(), 90));
        deleteItem.setTitle(getString(R.string.give_up));

        // set creator
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu, int menuViewType) {
                if (menuViewType >= 0) {
                    menu.addMenuItem(deleteItem);
                }
            }
        };
        poiListView.setMenuCreator(creator);

        // handle menu item clicks
        poiListView.setOnMenuItemClickListener(new PullToRefreshSwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                // Here the menu position is used directly as the poiList index, with no offset of
                // one.
                if (position >= 0) {
                    final TaskPoi poi = poiList.get(position);
                    // Index 0 is the only item the creator adds.
                    switch (index) {
                        case 0:
                            // give up user claim
                            DialogUtils.showPromptDialog(getContext(), R.drawable.bg_prompt, null, getString(R.string.give_shop),
                                    getString(R.string.cancel), getString(R.string.confirm), true, true,
                                    new Handler() {
                                        @Override
                                        public void handleMessage(Message msg) {
                                            super.handleMessage(msg);
                                            // Only msg.what == 2 from the prompt dialog counts as
                                            // confirmation; any other value leaves the claim
                                            // alone.
                                            if (msg.what == 2) {
                                                cancelClaim(poi.getPoi().getPoi_id());
                                            }
                                        }
                                    });

                            break;

                    }
                }
            }
        });

    }

    /**
     * Reloads from the start with no keyword.
     */
    @Override
    public void onRefresh() {
        loadPois(true, null);
    }

    /**
     * Requests the next page, starting after the POIs already held.
     */
    @Override
    public void onLoadMore() {
        loadPois(false, null);
    }

    /**
     * isRefreshing picks between replacing the list (offset -1) and appending to it; key filters
     * the request and is null for pull gestures.
     */
    public void loadPois(boolean isRefreshing, String key) {
        if (firstLoad) {
            loadingDialog.show();
            firstLoad = false;
        }

        // A call made while another request is pending is dropped, not queued.
        if (!loading) {
            loading = true;
            // After 20 POIs are loaded, load-more sends offset 20; a refresh always sends -1.
            int offset = -1;
            if (!isRefreshing) {
                offset = poiList.size();
            }

            // The location is dereferenced without a null check, so LocationHelper must already
            // have a fix.
            LatLng location = LocationHelper.getCurrentLatLng();
            String type = "all_pois";
            if (isMyShop) {
                type = "my_pois";
            }
            UserActivityApi.getInstance().getOrderTaskPois(type, activityId, location.latitude, location.longitude, offset, -1, key,
                    new Subscriber() {
                        @Override
                        public void onCompleted() {
                            // Under RxJava's contract this runs after onNext on success only. It
                            // shows the empty view and removes the footer when nothing is held, or
                            // hides the empty view and re-attaches the footer otherwise.
                            if (poiList.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                                poiListView.removeFooterView(footerView);
                            } else {
                                emptyView.setVisibility(View.GONE);
                                // the footer must only be attached once
                                poiListView.removeFooterView(footerView);
                                poiListView.addFooterView(footerView);
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the dialog and the matching pull indicator are stopped,
                            // and loading is cleared so the next gesture can request again.
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }
                            if (isRefreshing) {
                                poiListView.stopRefresh();
                            } else {
                                poiListView.stopLoadMore();
                            }
                            loading = false;
                            e.printStackTrace();
                            NetworkManager.handleNetworkError(e, getActivity(), null, false);
                        }

                        @Override
                        public void onNext(Object o) {
                            handleResult((ErrorInfo) o);
                        }

                        public void handleResult(ErrorInfo error) {
                            if (loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                            }

                            loading = false;
                            if (error.getType().equals("success")) {
                                List<TaskPoi> result = (List<TaskPoi>) error.object;

                                // Fewer than 10 results disables pull-up loading, so a page of 10
                                // is treated as full. With 7 results load-more turns off; with 10
                                // it stays on.
                                if (result.size() < 10)
                                    poiListView.setPullLoadEnable(false);
                                else
                                    poiListView.setPullLoadEnable(true);
                                // A refresh clears the list before adding, which replaces the old
                                // results; load-more keeps them and appends.
                                if (isRefreshing) {
                                    poiList.clear();
                                    poiListView.stopRefresh();
                                } else {
                                    poiListView.stopLoadMore();
                                }
                                poiList.addAll(result);
                                poiAdapter.notifyDataSetChanged();
                            } else {
                                // A non-success reply leaves the list as it was and only shows the
                                // server's message and runs the auth-error handling.
                                showToast(error.getPromptMsg(getContext()), Toast.LENGTH_SHORT);
                                NetworkManager.handleAuthError(getContext(), error);
                            }

                        }

                    });
        }
    }

    /**
     * Asks the server to drop the user's claim on poiId. On success it removes the first POI with
     * that id from the list.
     */
    private void cancelClaim(final String poiId) {
        loadingDialog.show();
        UserActivityApi.getInstance().cancelClaim(activityId, poiId, new Subscriber() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                loadingDialog.dismiss();
                e.printStackTrace();
                NetworkManager.handleNetworkError(e, getActivity(), null, false);
            }

            @Override
            public void onNext(Object o) {
                handleResult((ErrorInfo) o);
            }

            public void handleResult(ErrorInfo errorInfo) {
                loadingDialog.dismiss();
                if ("success".equals(errorInfo.getType())) {
                    showToast(getString(R.string.cancel_claim_success));
                    // The loop breaks right after poiList.remove, so the iterator is never
                    // advanced again over the changed list. Advancing it would throw
                    // ConcurrentModificationException.
                    Iterator<TaskPoi> iterator = poiList.iterator();
                    while (iterator.hasNext()) {
                        TaskPoi poi = iterator.next();
                        if (poi.getPoi().getPoi_id().equals(poiId)) {
                            poiList.remove(poi);
                            poiAdapter.notifyDataSetChanged();
                            break;
                        }
                    }
                } else {
                    showToast(errorInfo.getPromptMsg(getContext()), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(getContext(), errorInfo);
                }
            }
        });
    }

}
