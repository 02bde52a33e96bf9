/*
 * A step in the newcomer guide where the user may enter an invite code before answering an
 * activity. The UserActivity arrives in the "activity" extra. initData records the guide as
 * complete, and loadData stamps the answer start time if none is set. Confirm submits the code
 * through ApiClient, and goToAnswer opens AnswerActivity flagged as a freshman activity and closes
 * this screen. Back returns to UADetailActivity with type 4.
 */
package com.galdelio.shunshouzhuanqian.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.galdelio.shunshouzhuanqian.R;
import com.galdelio.shunshouzhuanqian.api.ApiClient;
import com.galdelio.shunshouzhuanqian.entity.UserActivity;
import com.galdelio.shunshouzhuanqian.util.ActivityCacheUtil;
import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;

public class InputInviteCodeActivity extends BaseActivity {

    UserActivity userActivity;

    TextView backText;
    TextView titleText;
    TextView skipText;
    TextView confirmText;
    EditText inviteCodeInput;

    @Override
    public void initData() {
        loadingDialog = new LoadingDialog(this);
        userActivity = getIntent().getParcelableExtra("activity");
        // Written on every creation, before the user confirms or skips, so the flag is set even if
        // they leave with Back.
        ActivityCacheUtil.putBoolean("IsCompleteGuide", true);
    }

    @Override
    public void initView(Bundle savedInstanceState) {
        setContentView(R.layout.act_input_invite_code);
        backText = (TextView) findViewById(R.id.tvLeft);
        backText.setBackgroundResource(R.drawable.button_back_light);
        backText.setOnClickListener(new InviteCodeBackClickListener(this));
        titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.binding_invite_code);
        skipText = (TextView) findViewById(R.id.tvSkip);
        skipText.setOnClickListener(new InviteCodeSkipClickListener(this));
        confirmText = (TextView) findViewById(R.id.tvConfirm);
        confirmText.setOnClickListener(new InviteCodeConfirmClickListener(this));
        inviteCodeInput = (EditText) findViewById(R.id.etInviteCode);
    }

    @Override
    public void loadData() {
        // Zero means no start time has been set. An existing time is kept, so coming back to this
        // screen does not restart the clock.
        if (userActivity.getStart_answer_time() == 0) {
            userActivity.setStart_answer_time(System.currentTimeMillis());
        }
    }

    /**
     * The code is handed to InviteCodeSubscriber as well as to the API call.
     */
    private void submitInviteCode(String inviteCode) {
        loadingDialog.show();
        ApiClient.getInstance().bindInviteCode(inviteCode, new InviteCodeSubscriber(this, inviteCode));
    }

    final void goToAnswer() {
        // Marked in the cache before the answer screen opens.
        ActivityCacheUtil.putBoolean("isCommitInputInvite", true);
        Intent intent = new Intent(context, AnswerActivity.class);
        intent.putExtra("activity", userActivity);
        intent.putExtra("isFreshmanUA", true);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back always opens the detail screen with the same activity and uAType 4, rather than
            // returning to the previous screen, and then finishes this one.
            Intent intent = new Intent(context, UADetailActivity.class);
            intent.putExtra("activity", userActivity);
            intent.putExtra("uAType", 4);
            startActivity(intent);
            finish();
            isHandled = true;
        } else {
            isHandled = super.onKeyDown(keyCode, event);
        }
        return isHandled;
    }
}
