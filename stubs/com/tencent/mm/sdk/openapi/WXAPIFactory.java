// Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the WeChat SDK. There is no WeChat
// app: sendReq only records the request in the log, and handleIntent turns the intent's extras
// errCode (int) and code (String) into a SendAuth.Resp for the handler, so starting the app's
// WXEntryActivity with those extras plays WeChat's answer.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, final String appId) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                Log.i("WXAPI", appId + " sendReq " + req.getClass().getName());
                // Gives true although nothing reaches WeChat, where the SDK gives false, for
                // example when WeChat is not installed.
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (!intent.hasExtra("errCode")) {
                    return false;
                }
                // Every intent with an errCode extra becomes a sign-in answer; onReq is never
                // called and no share answer is ever made, unlike the SDK.
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.errCode = intent.getIntExtra("errCode", 0);
                resp.code = intent.getStringExtra("code");
                handler.onResp(resp);
                return true;
            }
        };
    }
}
