// Stand-in for com.tencent.mm.sdk.modelbase.BaseResp of the WeChat SDK (WeChat's answer to a
// request), with the SDK's error codes.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    /**
     * The SDK's ErrCode also defines other codes, among them ERR_COMM (-1), ERR_SENT_FAILED (-3)
     * and ERR_UNSUPPORT (-5), which this one lacks.
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    /** 1 for a sign-in answer, 2 for a share answer. */
    public abstract int getType();
}
