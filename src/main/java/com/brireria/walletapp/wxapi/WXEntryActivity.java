/*
 * Handles results the WeChat SDK delivers to this activity: onCreate and onNewIntent both pass
 * their intent to GEMApplication.api.handleIntent with this activity as handler, which calls back
 * onReq or onResp. Both callbacks finish the activity. A successful response of type 2 shows a
 * share toast; any other successful one is read as SendAuth.Resp and its code goes to
 * GEMApplication.setCode.
 */
package com.brireria.walletapp.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private Context context = WXEntryActivity.this;

    private void handleIntent(Intent intent) {
        GEMApplication.api.handleIntent(intent, WXEntryActivity.this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent, not the one that first launched the
        // activity.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public void onReq(BaseReq req) {

        System.out.println("1111111111");
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Error codes other than the three handled store nothing and only finish.
        switch (resp.errCode){
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                System.out.println("33333333333");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                System.out.println("22222222222");
                break;
            case BaseResp.ErrCode.ERR_OK:
                // 类型2为分享回调，其余为登录授权回调
                if(2==resp.getType()){
                    //分享成功
                    Toast.makeText(context, GEMApplication.getInstance().getResources().getString(R.string.share_success), Toast.LENGTH_LONG).show();
                    break;
                }
                // Any successful response of a type other than 2 has to be a SendAuth.Resp for
                // this cast.
                String code = ((SendAuth.Resp) resp).code;
                System.out.println("微信确认登录返回的code：");
                GEMApplication.getInstance().setCode(code);
                break;
        }
        finish();
    }
}
