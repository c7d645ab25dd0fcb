/*
 * Starts sign-up: the user picks a region, types a number, confirms the combined number in a
 * dialog, and a registration code is requested for it. A 200 opens RegisterActivity with the
 * combined number. The screen also offers WeChat sign-in: tapping the icon sends a WeChat auth
 * request. On every resume, any code then held by GEMApplication is exchanged at the token
 * endpoint. The resulting Token is stored, user info is fetched, and a successful reply logs the
 * user in and opens MainActivity. Region choice comes back from CountryActivity through
 * onActivityResult and updates countryNumber, the prefix used for the number.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.sdf.danielsz.Token;

public class RegisterPreActivity extends Activity {

    private Button btn_register;
    private TextView tv_region_code,tv_region;
    private EditText et_tel;
    private ImageView iv_next;
    /**
     * Default prefix until a region is chosen.
     */
    private String countryNumber = "+86";
    /**
     * Read during field initialisation, so GEMApplication.getInstance() must already return the
     * application object when this activity is constructed.
     */
    private String countryName = GEMApplication.getInstance().getResources().getString(R.string.china);
    String tel = "";
    Dialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_register);
        initView();
    }

    private void initView() {
        btn_register = (Button) findViewById(R.id.btn_register);
        tv_region_code = (TextView) findViewById(R.id.tv_region_code);
        tv_region = (TextView) findViewById(R.id.tv_region);
        et_tel = (EditText) findViewById(R.id.et_tel);
        iv_next = (ImageView) findViewById(R.id.iv_next);
        NextListener nextListener = new NextListener();
        tv_region.setOnClickListener(nextListener);
        iv_next.setOnClickListener(nextListener);
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the trimmed local digits are passed; showTelDialog adds the region prefix.
                showTelDialog(et_tel.getText().toString().trim());
            }
        });
        ImageView iv_weixin = (ImageView) findViewById(R.id.iv_weixin);
        iv_weixin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendAuth.Req req = new SendAuth.Req();
                req.scope = "snsapi_userinfo";
                req.state = "wechat_sdk_demo_test";
                // No callback is registered here; onResume handles whatever code GEMApplication
                // holds when this screen comes back to the front.
                GEMApplication.api.sendReq(req); 
            }
        });
    }

    /**
     * Request code that onActivityResult matches to recognise the region picker's reply.
     */
    public static final int CHOOSE_REGION = 1000;

    //区域码的点击事件监听
    class NextListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            // Both the region label and the arrow icon open the picker.
            startActivityForResult(new Intent(RegisterPreActivity.this, CountryActivity.class), CHOOSE_REGION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result leaves the region as it was, and super.onActivityResult is then not
        // called either.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_REGION:
                    countryName = data.getStringExtra("countryName");
                    countryNumber = data.getStringExtra("countryNumber");
                    tv_region_code.setText(countryNumber);
                    tv_region.setText(countryName);
                    break;
                default:
                    break;

            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showTelDialog(String tel_num){
        // show() comes first so that the layout set on its window replaces the default alert
        // content.
        AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_msgsend);
        TextView tv_tel = (TextView) window.findViewById(R.id.tv_tel);
        // For example "+86" plus "13800000000" gives "+8613800000000", which is both displayed and
        // sent.
        final String fullTel = countryNumber + tel_num;
        tv_tel.setText(fullTel);
        TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.cancel();
            }
        });
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request is sent before the dialog closes; cancel dismisses it without a
                // further prompt.
                getReCode(fullTel);
                dlg.cancel();
            }
        });
    }

    private void getReCode(String fullTel) {
        JSONObject params = new JSONObject();
        params.put("phoneNumber",fullTel);
        // No access token is passed, since the user is not signed in yet.
        new HttpConnectionUtils(handler, null).post("https://api.wallet.example/api/Account/RequestRegisterTokenByPhoneNumber", params);
        // Saved so the handler can forward the same combined number to RegisterActivity on a 200.
        tel = fullTel;
    }

    private Handler handler = new HttpHandler(this,true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (code == 200) {
                // This screen is not finished, so back from RegisterActivity returns here.
                startActivity(new Intent(RegisterPreActivity.this, RegisterActivity.class).putExtra("tel",tel));
            }else if (code == 400 && jObject != null) {
                // A 400 carries the message under modelState.error; one without modelState shows
                // nothing. Quotes and brackets are stripped so array text such as ["msg"] is shown
                // as msg.
                JSONObject modelState = jObject.getJSONObject("modelState");
                String error = modelState == null ? null : modelState.getString("error");
                if (error != null) {
                    error = error.replace("\"","");
                    error = error.replace("[","");
                    error = error.replace("]","");
                    Toast.makeText(getApplicationContext(),error,Toast.LENGTH_LONG).show();
                    Log.e("error----->>>>>",error);
                }
            }
        }
    };

    /**
     * Used only for the WeChat path; it mirrors RegisterActivity's user-info handling, closing the
     * dialog first and logging in only on 200 with a body.
     */
    private Handler userhandler = new HttpHandler(this,false) {
        @Override
        protected void start() {
            super.start();
        }

        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            if (code == 200 && jObject != null) {
                GEMApplication.getInstance().setMyJSON(jObject);
                GEMApplication.getInstance().setLoginState(true);
                startActivity(new Intent(RegisterPreActivity.this,MainActivity.class).putExtra("showLocus",true));
                finish();
            }
        }

        @Override
        protected void failed(JSONObject jObject) {
            super.failed(jObject);
            Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Opens FirstLoadActivity explicitly instead of relying on the back stack.
     */
    public void back(View view){
        startActivity(new Intent(this, FirstLoadActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null code is treated as the result of the WeChat auth request. It is cleared right
        // after the post so that a later resume does not exchange the same code again.
        if (GEMApplication.getInstance().getCode() != null) {
            dialog = new Dialog(this, R.style.theme_dialog_alert);
            dialog.setContentView(R.layout.dialog_window_layout);
            dialog.setCancelable(false);
            dialog.show();
            // This endpoint receives form name/value pairs, unlike the JSON bodies used elsewhere,
            // through a different HttpConnectionUtils constructor.
            ArrayList<NameValuePair> params = new ArrayList<>();
            params.add(new BasicNameValuePair("code", GEMApplication.getInstance().getCode()));
            params.add(new BasicNameValuePair("grant_type", "wechatmobile"));
            params.add(new BasicNameValuePair("scope", "bio"));
            new HttpConnectionUtils(getTokenFromWXhandler,0).post("https://auth.wallet.example/connect/token", params);
            GEMApplication.getInstance().setCode(null);
        }
    }

    private Handler getTokenFromWXhandler = new HttpHandler(this,false) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (code == 200 && jObject != null) {
                String access_token = jObject.getString("access_token");
                String token_type = jObject.getString("token_type");
                String refresh_token =jObject.getString("refresh_token");
                String expires_in =jObject.getString("expires_in");
                // expires_in must be numeric text, because Long.parseLong throws
                // NumberFormatException on null or non-digits. The Token arguments are in this
                // order: lifetime, type, refresh token, access token.
                Token token = new Token(Long.parseLong(expires_in),token_type,refresh_token,access_token);
                GEMApplication.getInstance().setToken(token);

                // A missing access_token ends the flow with the login-error toast; otherwise the
                // user-info request continues it.
                if (access_token != null) {
                    new HttpConnectionUtils(userhandler, access_token).get("https://api.wallet.example/api/Account/UserInfo");
                }else{
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                }
            } else if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        @Override
        protected void failed(JSONObject jObject) {
            super.failed(jObject);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };
}
