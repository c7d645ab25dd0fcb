// Stand-in for com.tencent.mm.sdk.modelbase.BaseReq of the WeChat SDK (a request to WeChat).
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here, whereas the SDK's BaseReq carries transaction and openId and declares getType,
 * checkArgs, toBundle and fromBundle.
 */
public abstract class BaseReq {
}
