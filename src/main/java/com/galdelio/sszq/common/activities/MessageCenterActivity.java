/*
 * Shows the user's message list with pull-to-refresh and paged loading, ten messages per request.
 * Every load goes through loadMessages: a refresh replaces the list, a load-more appends to it,
 * and onCompleted then redraws, toggles the empty view and decides whether more pages can be
 * pulled. Loads start on every onResume, on a pull, on a tap of the offline view, and on a
 * "new_msg" event from EventBus, which is registered in readIntent. Tapping a message marks it
 * read on the server without waiting for the answer, then opens a screen chosen by its push type
 * through an implicit intent.
 */
package com.galdelio.sszq.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galdelio.sszq.common.R;
import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.common.view.xListView.PullToRefreshSwipeMenuListView;
import com.galdelio.sszq.common.adapter.MessageAdapter;
import com.galdelio.sszq.common.entities.ErrorInfo;
import com.galdelio.sszq.common.entities.Message;
import com.galdelio.sszq.common.entities.eventBus.UAEvent;
import com.galdelio.sszq.common.network.NetworkManager;
import com.galdelio.sszq.common.network.ServerApi;
import com.galdelio.sszq.common.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.Subscriber;

public class MessageCenterActivity extends SSZQBaseActivity implements PullToRefreshSwipeMenuListView.XListViewListener {

    LinearLayout noInternetLayout;

    RelativeLayout emptyLayout;

    TextView backButton;

    private PullToRefreshSwipeMenuListView listView;
    MessageAdapter adapter;

    /**
     * True until the first list response arrives; handed to the network error handler together
     * with the offline layout.
     */
    private boolean firstLoad;
    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, never reassigned.
     */
    private List<Message> messages;

    /**
     * Delivered on the main thread, so loadMessages can touch the views directly; only type
     * "new_msg" triggers a reload, and it reloads the first page.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMsgEvent(UAEvent uaEvent) {

        if (uaEvent == null) {
            return;
        }

        if (uaEvent.getType().equals("new_msg")) {

            loadMessages(true);
        }
    }

    @Override
    public void readIntent() {

        loadingDialog = new LoadingDialog(this);
        messages = new ArrayList<>();
        firstLoad = true;
        EventBus.getDefault().register(this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.act_msg_center);

        noInternetLayout = (LinearLayout) findViewById(R.id.llNoInternet);
        noInternetLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                loadMessages(true);
            }
        });

        ((TextView) findViewById(R.id.tvDefaultHeaderTitle)).setText(R.string.message);
        findViewById(R.id.rlDefaultHeaderParent).setBackgroundResource(R.color.bg_light_gray);
        backButton = ((TextView) findViewById(R.id.tvDefaultHeaderLeft));
        backButton.setBackgroundResource(R.drawable.button_back_dark);
        backButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {

                finish();
                // Both exits, this button and the back key, finish with an exit animation toward
                // the bottom instead of the default one.
                overridePendingTransition(0, R.anim.out_to_bottom);
            }
        });

        listView = (PullToRefreshSwipeMenuListView) findViewById(R.id.lvMessage);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(true);

        adapter = new MessageAdapter(this, messages);
        listView.setAdapter(adapter);

        listView.setXListViewListener(this);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position 0 is the list header
                final Message message = messages.get(position - 1);

                // The message is read from the same list the adapter draws, so the shifted index
                // matches the row. The mark-read request's result is ignored, so navigation below
                // does not wait on it or depend on it.
                markAsRead(message.getMsg_id());

                switch (message.getExtra().getPush_type()) {
                    case "paid":
                    case "passed":
                    case "unpassed":
                    case "redo":
                        // These four types open the detail screen only when the message carries a
                        // non-empty activity id; otherwise the tap only marks the message read.
                        if (!TextUtils.isEmpty(message.getExtra().getActivity_id())) {
                            openActivityDetail(message);
                        }
                        break;
                    case "slave_reward":
                        openInvitePage();
                        break;
                    case "unconcern":
                        openBindingPage();
                        break;
                    default:
                        break;
                }
            }
        });

        emptyLayout = (RelativeLayout) findViewById(R.id.rlWithoutMsg);
    }

    @Override
    public void loadData() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each return to this screen reloads the first page behind the loading dialog; onCompleted
        // or onError dismisses it.
        loadingDialog.show();
        loadMessages(true);
    }

    @Override
    public void onRefresh() {
        loadMessages(true);
    }

    @Override
    public void onLoadMore() {
        loadMessages(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean flag = false;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, R.anim.out_to_bottom);

            flag = true;

        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    private void loadMessages(final boolean refresh) {

        // -1 asks for the first page; for more, the number of messages already held is sent, e.g.
        // with 20 loaded the request passes 20 and a page size of 10.
        int lastMsgId = refresh ? -1 : messages.size();

        Subscriber subscriber = new Subscriber() {

            @Override
            public void onCompleted() {
                // Runs after onNext has merged the new page, so the size checks below see the
                // updated list.
                loadingDialog.dismiss();
                adapter.notifyDataSetChanged();
                if (messages.size() == 0)
                    emptyLayout.setVisibility(View.VISIBLE);
                else
                    emptyLayout.setVisibility(View.GONE);
                if (refresh) {
                    listView.stopRefresh();
                    // A refresh turns paging back on, and the check below turns it off again when
                    // fewer than 10 messages are held: a refresh returning 7 leaves paging
                    // disabled.
                    listView.setPullLoadEnable(true);
                } else {
                    listView.stopLoadMore();
                }
                if (messages.size() < 10)
                    listView.setPullLoadEnable(false);
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                loadingDialog.dismiss();
                listView.stopRefresh();
                // Both are stopped because this one callback serves refresh and load-more alike.
                listView.stopLoadMore();

                NetworkManager.handleNetworkError(e, activity, noInternetLayout, firstLoad);
            }

            @Override
            public void onNext(Object o) {

                handleResult((ErrorInfo) o);
            }

            private void handleResult(ErrorInfo errorInfo) {
                firstLoad = false;

                if (errorInfo.getType().equals("success")) {
                    // On success errorInfo.object holds the page as an ArrayList of Message.
                    ArrayList<Message> list = (ArrayList<Message>) errorInfo.object;
                    if (refresh)
                        messages.clear();
                    else if (list.size() == 0) {
                        // An empty page during load-more ends paging: pulling up is turned off and
                        // a toast says there are no more messages.
                        listView.setPullLoadEnable(false);
                        showToast2(getString(R.string.no_more_message), Toast.LENGTH_SHORT);
                    }
                    messages.addAll(list);
                } else {
                    showToast2(errorInfo.getPromptMsg(context), Toast.LENGTH_SHORT);
                    NetworkManager.handleAuthError(context, errorInfo);
                }
            }
        };

        // The page size of 10 here matches the 10 that onCompleted uses to decide whether another
        // page may exist.
        ServerApi.getInstance().getMessageList(lastMsgId, 10, subscriber);
    }

    private void markAsRead(String messageId) {

        ServerApi.getInstance().setReaded(messageId, new Subscriber() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onNext(Object o) {

                handleResult((ErrorInfo) o);
            }

            private void handleResult(ErrorInfo errorInfo) {

            }
        });
    }

    private void openActivityDetail(Message message) {
        Intent intent = new Intent();
        // Resolved by action name rather than by class, so whichever activity declares this action
        // opens; uAType 2 is passed through as is.
        intent.setAction("UADetailActivity");
        intent.putExtra("activity_id", message.getExtra().getActivity_id());
        intent.putExtra("uAType", 2);
        startActivity(intent);
    }

    private void openBindingPage() {
        // Only the two listed package names open the binding page; in any other package this push
        // type does nothing beyond marking the message read.
        if (getPackageName().equals("com.galdelio.shunshouzhuanqian") ||
                getPackageName().equals("com.galdelio.shunshouzhuanqian_pro")) {
            Intent intent = new Intent();
            intent.setAction("BindingActivity");
            startActivity(intent);
        }
    }

    private void openInvitePage() {
        Intent intent = new Intent();
        intent.setAction("InviteActivity");
        startActivity(intent);
    }
}
