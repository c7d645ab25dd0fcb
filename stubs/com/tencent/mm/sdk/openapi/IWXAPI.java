// Stand-in for com.tencent.mm.sdk.openapi.IWXAPI of the WeChat SDK (the link to the WeChat app).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/**
 * The SDK's IWXAPI also declares registerApp, isWXAppInstalled and more; only these two calls
 * exist here.
 */
public interface IWXAPI {

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
