/*
 * Receives the results that the WeChat SDK delivers to this activity and passes them on inside the
 * app as a broadcast. readIntent builds the IWXAPI and hands it the launch intent, and onNewIntent
 * does the same for later intents; the SDK then calls onReq or onResp on this object. onResp packs
 * the error code into a "wxCallback" broadcast, adds the auth code after a successful sign-in, and
 * closes the screen, so receivers elsewhere in the app act on the result.
 */
package com.galdelio.shunshouzhuanqian.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.galdelio.sszq.common.activities.SSZQBaseActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends SSZQBaseActivity implements IWXAPIEventHandler {
    public static final String WX_CALLBACK_ACTION = "wxCallback";
    public static final String KEY_CODE = "code";
    public static final String KEY_ERR_CODE = "errCode";
    private IWXAPI wxApi;

    @Override
    public void readIntent() {
        // The SDK object is kept in wxApi because onNewIntent reuses it; handleIntent dispatches
        // to onReq or onResp below.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        wxApi.handleIntent(getIntent(), this);
    }

    @Override
    public void initViews(Bundle savedInstanceState) {

    }

    @Override
    public void loadData() {

    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Intent intent = new Intent();
        intent.setAction(WX_CALLBACK_ACTION);
        // Limits delivery to receivers in this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra(KEY_ERR_CODE, resp.errCode);
        if (resp instanceof SendAuth.Resp) {
            SendAuth.Resp authResp = (SendAuth.Resp) resp;
            // The code is added only when errCode is 0, so a receiver that finds no KEY_CODE extra
            // has no code to use; the errCode extra is set for every response.
            if (authResp != null && authResp.code != null && resp.errCode == 0) {
                intent.putExtra(KEY_CODE, authResp.code);
            }
        }
        sendBroadcast(intent);
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this newer intent instead of the launch
        // one.
        setIntent(intent);
        wxApi.handleIntent(intent, this);
        finish();
    }
}
