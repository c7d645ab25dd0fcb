/*
 * Posts the typed address as JSON with the session's bearer token. The HttpHandler field shows a
 * progress dialog and, on 200, flags the shared user JSON and closes the screen. The submit button
 * is enabled only while the field has text.
 */
package com.brireria.walletapp.activity;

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

/**
 * Binds an email address to the account. On success the cached user data is marked as having an
 * email and the screen closes.
 */
public class EmailSettingActivity extends BaseActivity {
    private EditText et_email;
    private Button btn_submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emailsetting);
        initView();
    }

    private void initView() {
        et_email = (EditText) findViewById(R.id.et_email);
        // The watcher keeps the button state in step with every edit.
        et_email.addTextChangedListener(new TextChange());
        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                // The trim happens only here, so a field holding only spaces enables the button
                // yet sends an empty email.
                data.put("email", et_email.getText().toString().trim());
                //绑定邮箱
                new HttpConnectionUtils(handler, GEMApplication
                        .getInstance().getAccessToken())
                        .post("https://api.wallet.example/api/Account/SetEmail", data);
            }
        });
    }

    class TextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The submit button is enabled exactly when the field holds at least one character.
            btn_submit.setEnabled(et_email.getText().length() > 0);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Only a 200 response marks the app-wide user JSON with hasEmail, so the profile shows the
     * email as bound, then shows a toast and finishes.
     */
    private Handler handler = new HttpHandler(this, true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            // The super call dismisses the progress dialog for every status code, before the 200
            // check.
            super.succeed(jObject, code);
            if (code == 200) {
                JSONObject userJson = GEMApplication.getInstance().getMyJSON();
                // The flag is set on the shared user object itself; setMyJSON stores that same
                // reference back.
                userJson.put("hasEmail", true);
                GEMApplication.getInstance().setMyJSON(userJson);
                Toast.makeText(
                        getApplicationContext(),
                        GEMApplication.getInstance().getResources()
                                .getString(R.string.bind_success), Toast.LENGTH_LONG)
                        .show();
                finish();
            }
        }
    };
}
