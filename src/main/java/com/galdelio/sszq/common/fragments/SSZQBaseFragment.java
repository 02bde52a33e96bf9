/*
 * Base fragment that hides the soft keyboard whenever the user touches down in the host activity,
 * and closes any loading dialog when the fragment pauses or loses its view. The touch listener is
 * created and added to the SSZQBaseActivity in onCreate and removed in onPause.
 */
package com.galdelio.sszq.common.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.galdelio.sszq.common.activities.SSZQBaseActivity.TouchListener;
import com.galdelio.sszq.common.widgets.LoadingDialog;

public class SSZQBaseFragment extends Fragment {
    /**
     * Created by subclasses; dismissed here in onPause and onDestroyView so it does not stay on
     * screen after the fragment.
     */
    protected LoadingDialog loadingDialog;
    private InputMethodManager inputMethodManager;
    protected TouchListener touchListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

        // The host must be an SSZQBaseActivity, because the listener is added to it through a cast
        // right after this.
        touchListener = new TouchListener() {
            @Override
            public void handleTouch(MotionEvent me) {
                // Only ACTION_DOWN acts, so one gesture hides the keyboard once rather than on
                // every move event.
                if (me.getAction() == MotionEvent.ACTION_DOWN) {
                    if (getActivity() != null && getActivity().getCurrentFocus() != null) {
                        // A focused view with no window token has no window to hide the keyboard
                        // from, so it is skipped.
                        if (getActivity().getCurrentFocus().getWindowToken() != null) {
                            inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                }
            }
        };

        ((SSZQBaseActivity)getActivity()).addTouchListener(touchListener);

        inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }

        ((SSZQBaseActivity)getActivity()).removeTouchListener(touchListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String message, int duration) {
        Toast.makeText(getContext(), message, duration).show();
    }

    public void showToast(String message) {
        showToast(message, Toast.LENGTH_SHORT);
    }
}
