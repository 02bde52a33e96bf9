/*
 * Shows the user's messages in a pull-to-refresh list. The list is fetched again from ApiClient on
 * every resume, on a pull-down, and when an event-bus UAEvent of type "newMsg" arrives. Each fetch
 * hands a MessagesCallback to ApiClient.getMessages. The adapter is built in initView over the
 * list created in initData, so initData must run first. Load-more is switched off, so the list is
 * only ever refreshed whole.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.adapter.MessageAdapter;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.Message;
import com.galdelio.shunshouzhuanqian.entity.eventBus.UAEvent;
import com.galdelio.shunshouzhuanqian.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MessageCenterActivity extends BaseActivity implements PullToRefreshSwipeMenuListView.OnXListViewListener {
    LinearLayout noInternetLayout;
    TextView leftButton;
    PullToRefreshSwipeMenuListView messageListView;
    RelativeLayout withoutMsgLayout;

    /**
     * Backing list handed to MessageAdapter in initView; it must already exist by then or the
     * adapter gets null.
     */
    List<Message> messages;
    MessageAdapter messageAdapter;
    boolean needRefresh;

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        messages = new ArrayList<>();
        needRefresh = true;
        // This registration is what lets onMsgEvent receive UAEvent posts; without it new-message
        // events would not refresh the list.
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_msg_center);
        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setOnClickListener(new NoInternetClickListener(this));
        ((TextView) findViewById(R.id.tvTitle)).setText(R.string.message);
        findViewById(R.id.rlHeader).setBackgroundResource(R.color.bg_light_gray);
        leftButton = (TextView) findViewById(R.id.tvLeft);
        leftButton.setBackgroundResource(R.drawable.button_back_dark);
        leftButton.setOnClickListener(new BackClickListener(this));
        messageListView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvMessage);
        messageListView.setPullRefreshEnable(true);
        // Paging is off, which is why onLoadMore is left empty.
        messageListView.setPullLoadEnable(false);
        messageAdapter = new MessageAdapter(this, messages);
        messageListView.setAdapter(messageAdapter);
        messageListView.setXListViewListener(this);
        messageListView.setOnItemClickListener(new MessageItemClickListener(this));
        withoutMsgLayout = (RelativeLayout) findViewById(R.id.rlWithoutMsg);
    }

    @Override
    public void loadData() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The dialog is shown and a fetch started on each resume, so coming back to this screen
        // always refetches instead of reusing the previous list.
        loadingDialog.show();
        loadMessages();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(UAEvent event) {
        // Runs on the main thread; only events whose type is exactly "newMsg" trigger a refetch,
        // and any other UAEvent type is ignored.
        if(event != null && event.getType().equals("newMsg")) {
            loadMessages();
        }
    }

    @Override
    public void onRefresh() {
        loadMessages();
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen with the out_to_bottom exit animation; returning true consumes
        // the key so the default back handling does not also run.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.out_to_bottom);
            return true;
        }else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Starts an asynchronous fetch and returns at once; the response is handled by
     * MessagesCallback, which is given this activity.
     */
    final void loadMessages() {
        MessagesCallback callback = new MessagesCallback(this);
        ApiClient.getInstance().getMessages(callback);
    }

    private void readMessage(String messageId) {
        ApiClient.getInstance().readMessage(messageId, new ReadMessageCallback(this));
    }
}
