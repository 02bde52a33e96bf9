/*
 * Base screen for the app's activities. onCreate registers the activity with the application, then
 * calls the subclass hooks readIntent, initViews and loadData in that order, and only after that
 * attaches the customer-service click handler. A subclass must therefore set customerServiceLayout
 * and messageDot inside initViews. The lifecycle callbacks keep the resumed flag, the page-timing
 * analytics calls and the application's activity registry in step. Each touch passes through every
 * registered TouchListener before normal dispatch. All messages share one reused Toast.
 */
package com.galdelio.sszq.common.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdelio.common.listener.OnSingleClickListener;
import com.galdelio.sszq.common.SSZQBaseApplication;
import com.galdelio.sszq.common.R;
import com.galdelio.sszq.common.entities.User;
import com.galdelio.sszq.common.receivers.MessageReceiver;
import com.galdelio.sszq.common.widgets.LoadingDialog;
import com.meiqia.core.MQManager;
import com.meiqia.core.callback.OnClientInfoCallback;
import com.meiqia.meiqiasdk.util.MQIntentBuilder;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SSZQBaseActivity extends FragmentActivity {

    /**
     * Set to this instance in onCreate, together with activity, so anonymous listeners and
     * callbacks in subclasses can reach the screen.
     */
    protected Context context;
    public LoadingDialog loadingDialog;
    protected SSZQBaseActivity activity;
    /**
     * True between onResume and onPause.
     */
    protected boolean resumed;
    /**
     * onResume reads this view only when customerServiceLayout is set, so a subclass that sets the
     * layout must set this view too.
     */
    protected ImageView messageDot;
    protected RelativeLayout customerServiceLayout;
    /**
     * Set after the chat screen is opened. The next onResume clears the shared new-message flag
     * and resets this field.
     */
    protected boolean returningFromChat;
    private InputMethodManager imm;
    private Toast toast;
    /**
     * Optional extra entries sent with the client info in startCustomerService. setLocationAndTask
     * sets them.
     */
    protected String task;
    protected String location;
    public abstract void readIntent();

    public abstract void initViews(Bundle savedInstanceState);

    public abstract void loadData();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        activity = this;
        SSZQBaseApplication.pushActivity(this);
        // readIntent runs first so initViews can use values taken from the intent. loadData runs
        // last, once the views exist.
        readIntent();
        initViews(savedInstanceState);
        loadData();
        TCAgent.onPageStart(this, getLocalClassName());
        imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        // customerServiceLayout is only known after initViews has run, which is why the listener
        // is attached here.
        if(customerServiceLayout!=null){
            customerServiceLayout.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View view) {
                    // Clearing the shared flag before opening the chat keeps the dot hidden when
                    // the user comes back.
                    MessageReceiver.newMessageReceived=false;
                    startCustomerService();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if(returningFromChat){
            MessageReceiver.newMessageReceived=false;
            returningFromChat=false;
        }
        if(customerServiceLayout!=null){
            // The flag is static in MessageReceiver and shared by all screens, so each screen
            // re-checks it on every resume.
            if(MessageReceiver.newMessageReceived){
                messageDot.setVisibility(View.VISIBLE);
            }else{
                messageDot.setVisibility(View.GONE);
            }
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(loadingDialog!=null)
            loadingDialog.dismiss();
        TCAgent.onPageEnd(this, getLocalClassName());
        SSZQBaseApplication.removeActivity(getLocalClassName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    public void showShortToast(String message) {
        showToast2(message, Toast.LENGTH_SHORT);
    }

    /**
     * Each activity keeps one Toast. A later call only swaps its text, so messages replace each
     * other instead of queuing, and the length argument takes effect only when the toast is first
     * created.
     */
    public void showToast2(String message, int length) {
        if (toast == null) {
            toast = Toast.makeText(this, message, length);
        } else {
            toast.setText(message);
        }
        toast.show();
    }

    /**
     * Action 0 is MotionEvent.ACTION_DOWN and flag 2 is InputMethodManager.HIDE_NOT_ALWAYS. The
     * keyboard is hidden only when some view has focus and is attached to a window.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // hide the soft keyboard when the screen is touched
        if(event.getAction()==0&&getCurrentFocus()!=null&&getCurrentFocus().getWindowToken()!=null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 2);
        return super.onTouchEvent(event);
    }

    private ArrayList<TouchListener> touchListeners = new ArrayList<>();

    public void addTouchListener(TouchListener touchListener){
        touchListeners.add(touchListener);
    }

    public void removeTouchListener(TouchListener touchListener){
        touchListeners.remove(touchListener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Each listener sees the event before the view hierarchy does. What listeners do has no
        // effect on whether the event is consumed.
        for(TouchListener touchListener:touchListeners){
            touchListener.handleTouch(event);
        }
        return event!=null?super.dispatchTouchEvent(event):false;
    }

    protected void startCustomerService(){
        // Does nothing when no user is logged in.
        if(SSZQBaseApplication.isLoggedIn()){
            User user=SSZQBaseApplication.getCurrentUser();
            HashMap<String, String> info = new HashMap<>();
            info.put("name", user.getNickname());
            info.put("avatar", user.getHead_photo());
            info.put("gender", user.getSex());
            info.put("tel", user.getMobile_phone());
            // Concatenation turns the age into text, so an age of 25 is sent as "25".
            info.put("age",user.getAge() +"");
            // The location entry falls back to the ua_online string when no location was set. The
            // task entry is sent only when a task is present.
            if(!TextUtils.isEmpty(location)){
                info.put("地点",location);
            }else{
                info.put("地点",getString(R.string.ua_online));
            }
            if(!TextUtils.isEmpty(task)){
                info.put("任务",task);
            }
            // The update runs asynchronously and the chat screen opens without waiting for it. A
            // failure is only logged.
            MQManager.getInstance(this).updateClientInfo(info, new OnClientInfoCallback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onFailure(int code, String message) {
                    Log.e("updateClientInfo", code+"---"+message);
                }
            });
            startActivity(new MQIntentBuilder(this).build());
            returningFromChat=true;
        }
    }

    protected void setLocationAndTask(String location, String task){
        this.location=location;
        this.task=task;
    }

    public interface TouchListener{
        void handleTouch(MotionEvent event);
    }
}
