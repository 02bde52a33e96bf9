/*
 * Base fragment that keeps an optional loading dialog and dismisses it whenever the fragment
 * pauses or its view is destroyed, so subclasses that show it need not close it on those paths. It
 * also offers a short toast helper.
 */
package com.galdelio.shunshouzhuanqian.fragment;

import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.galdelio.shunshouzhuanqian.widget.LoadingDialog;

/**
 * Description:base fragment
 */
public class BaseFragment extends Fragment {

    public LoadingDialog loadingDialog;

    @Override
    public void onPause() {
        super.onPause();
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void showToast(String msg, int duration) {
        Toast.makeText(getContext(), msg, duration).show();
    }
}
