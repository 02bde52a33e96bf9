package com.galdelio.sszq.common.widgets;

import android.app.Activity;
import android.os.CountDownTimer;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

import com.galdelio.sszq.common.R;

/**
 * Countdown on a "send code" button: shows the seconds left while it runs, then enables the button
 * again with its own text.
 */
public class CodeCountDownTimer extends CountDownTimer {
    private Activity activity;
    private TextView button;

    public CodeCountDownTimer(long millisInFuture, long countDownInterval, Activity activity, TextView button) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setText(activity.getString(R.string.countdown_sms_code, millisUntilFinished / 1000 + "s"));
    }

    @Override
    public void onFinish() {
        this.cancel();
        button.setEnabled(true);
        button.setTextColor(ContextCompat.getColor(activity, android.R.color.black));
        button.setText(R.string.get_verify_code);
    }
}
