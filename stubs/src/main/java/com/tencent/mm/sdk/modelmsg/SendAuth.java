/*
 * Stand-in for the old WeChat SDK's com.tencent.mm.sdk.modelmsg.SendAuth (not served by any
 * registry): the sign-in request and WeChat's answer to it.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    private SendAuth() {
    }

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }

    public static class Resp extends BaseResp {
        /**
         * The one-time code the app's server exchanges for the user's WeChat account.
         */
        public String code;
    }
}
