/*
 * Stand-in for the old WeChat SDK's com.tencent.mm.sdk.openapi.WXAPIFactory (not served by any
 * registry). There is no WeChat app here: it counts as installed, a sign-in request is answered at
 * once as WeChat answers when the user agrees, and a share request is handed to WeChat's share
 * screen.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

import java.util.UUID;

public class WXAPIFactory {
    // The extras WeChat puts on the intent that carries its answer.
    private static final String EXTRA_COMMAND_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static final String EXTRA_AUTH_CODE = "_wxapi_sendauth_resp_token";
    private static final int COMMAND_SENDAUTH = 1;
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new WXApi(context);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    private static final class WXApi implements IWXAPI {
        private final Context context;

        WXApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            return true;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        /**
         * A sign-in request starts the app's <package>.wxapi.WXEntryActivity with a successful
         * answer carrying a fresh code, as WeChat does after the user agrees. A share request opens
         * WeChat's share screen with the message.
         */
        @Override
        public boolean sendReq(BaseReq req) {
            if (req instanceof SendAuth.Req) {
                Intent intent = new Intent();
                intent.setClassName(context.getPackageName(),
                        context.getPackageName() + ".wxapi.WXEntryActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_COMMAND_TYPE, COMMAND_SENDAUTH);
                intent.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
                intent.putExtra(EXTRA_AUTH_CODE, UUID.randomUUID().toString().replace("-", ""));
                context.startActivity(intent);
            } else if (req instanceof SendMessageToWX.Req) {
                SendMessageToWX.Req share = (SendMessageToWX.Req) req;
                Intent intent = new Intent();
                intent.setClassName(WECHAT_PACKAGE, WECHAT_PACKAGE + ".ShareActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("scene", share.scene);
                intent.putExtra("title", share.message.title);
                intent.putExtra("description", share.message.description);
                if (share.message.mediaObject instanceof WXWebpageObject) {
                    intent.putExtra("url", ((WXWebpageObject) share.message.mediaObject).webpageUrl);
                }
                context.startActivity(intent);
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent.getIntExtra(EXTRA_COMMAND_TYPE, 0) != COMMAND_SENDAUTH) {
                return false;
            }
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
            resp.code = intent.getStringExtra(EXTRA_AUTH_CODE);
            handler.onResp(resp);
            return true;
        }
    }
}
