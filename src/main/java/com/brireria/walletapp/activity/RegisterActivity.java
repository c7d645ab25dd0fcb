/*
 * Registers an account for the phone number passed in the "tel" extra, then signs the new user in.
 * Once the code, password and confirmation fields are all non-empty, the submit button is enabled
 * and the registration is posted. A 200 response starts the login chain on a worker thread: the
 * OAuth2 token is fetched with tel and psw, the token is stored in GEMApplication, and then user
 * info is requested. A successful user-info response stores the profile and login state and
 * replaces this screen with MainActivity. The non-cancelable dialog covers the login chain, and
 * the handlers dismiss it when they finish.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.brireria.walletapp.utils.MyCountTimer;

import org.sdf.danielsz.OAuth2Client;
import org.sdf.danielsz.Token;

public class RegisterActivity extends Activity {

    private EditText et_code,et_psw,et_confirm_psw;
    private Button btn_register;
    private String tel = "";
    /**
     * Filled only in register(), from the confirmation field rather than et_psw; login() later
     * uses it as the OAuth2 password.
     */
    private String psw = "";
    Dialog dialog;
    private MyCountTimer myCountTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // RegisterPreActivity sets this extra after a successful code request, with the region
        // prefix already joined, e.g. "+86" followed by the typed digits.
        tel = getIntent().getStringExtra("tel");
        initView();
        // Built here but shown only in login(); setCancelable(false) stops the back key from
        // closing it while the token and user-info requests run.
        dialog = new Dialog(this, R.style.theme_dialog_alert);
        dialog.setContentView(R.layout.dialog_window_layout);
        dialog.setCancelable(false);
    }

    private void initView() {
        Button btn_time = (Button) findViewById(R.id.btn_time);
        btn_register = (Button) findViewById(R.id.btn_submit);
        et_code = (EditText) findViewById(R.id.et_code);
        et_psw = (EditText) findViewById(R.id.et_psw);
        et_confirm_psw = (EditText) findViewById(R.id.et_confirm_psw);
        et_code.addTextChangedListener(new TextChange());
        et_psw.addTextChangedListener(new TextChange());
        et_confirm_psw.addTextChangedListener(new TextChange());
        myCountTimer = new MyCountTimer(btn_time);
        // The countdown starts at once because this screen opens only after the previous screen's
        // code request returned 200.
        myCountTimer.start();
        btn_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
    }

    private void register() {
        // Captured before the request so it is still available when the asynchronous 200 reply
        // triggers login().
        psw = et_confirm_psw.getText().toString().trim();
        JSONObject params = new JSONObject();
        params.put("phoneNumber",tel);
        params.put("token",et_code.getText().toString().trim());
        params.put("confirmPassword",et_confirm_psw.getText().toString().trim());
        params.put("password",et_psw.getText().toString().trim());
        // The reply is delivered to handler; the request carries whatever access token
        // GEMApplication holds at this point.
        new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post("https://api.wallet.example/api/Account/RegisterByPhoneNumber", params);
    }

    private Handler handler = new HttpHandler(this,true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            // Only a 200 continues to login; any other code closes the dialog.
            if (code == 200) {
                login();
            }else{
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        }
    };

    private void login(){
        // Shown on the UI thread before the worker thread starts.
        dialog.show();
        new Thread(){
            public void run() {
                // Runs off the UI thread; every UI step below is posted back with runOnUiThread.
                final OAuth2Client client = new OAuth2Client(tel, psw,
                        "YOUR_CLIENT_ID",
                        "YOUR_CLIENT_SECRET",
                        "https://auth.wallet.example");
                final Token token = client.getAccessToken();
                if (token != null) {
                    final String accessToken = token.getAccessToken();
                    // Stored even when the token's access-token string turns out to be null.
                    GEMApplication.getInstance().setToken(token);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (accessToken != null) {
                                // The chain continues in userhandler, which closes the dialog.
                                new HttpConnectionUtils(userhandler, accessToken).get("https://api.wallet.example/api/Account/UserInfo");
                            }else{
                                if (dialog != null && dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                            }

                        }

                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Closes the dialog before looking at the code, so the dialog goes away on any reply; only a
     * 200 with a body logs the user in.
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
                // finish() removes the registration screen so back does not return to it.
                startActivity(new Intent(RegisterActivity.this,MainActivity.class).putExtra("showLocus",true));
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
     * Takes a View so it can be bound as a click handler.
     */
    public void back(View view){
        this.finish();
    }

    /**
     * One instance is attached to each of the three fields; any edit re-checks all three.
     */
    class TextChange implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            boolean hasPsw = et_psw.getText().length() > 0;
            boolean hasCode = et_code.getText().length() > 0;
            boolean hasConfirmPsw = et_confirm_psw.getText().length() > 0;

            // Enabled only when all three fields are non-empty. For example, code "1234", password
            // "a" and an empty confirmation leave the button disabled.
            if (hasPsw & hasCode & hasConfirmPsw) {
                btn_register.setEnabled(true);
            }
            else
            {
                btn_register.setEnabled(false);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }
        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
