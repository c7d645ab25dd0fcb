/*
 * Lets a signed-in user change their password. A single TextWatcher on all three fields enables
 * the submit button only while each field has text. Submit posts the trimmed old, new and
 * confirmation values as JSON, with the application's access token. The reply comes back to the
 * handler field: on code 200 it shows a success toast and closes the screen, and on any other code
 * the screen stays open.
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

public class PswChangeActivity extends BaseActivity {

    private EditText et_old_psw, et_new_psw, et_new_psw_confirm;
    private Button btn_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pswchange);

        initViews();
    }

    private void initViews() {

        // One watcher instance is shared by all three fields, because it reads every field itself
        // and does not use the text passed to it.
        TextChange listener = new TextChange();

        et_old_psw = (EditText) findViewById(R.id.et_old_psw);
        et_new_psw = (EditText) findViewById(R.id.et_new_psw);
        et_new_psw_confirm = (EditText) findViewById(R.id.et_new_psw_confirm);

        et_old_psw.addTextChangedListener(listener);
        et_new_psw.addTextChangedListener(listener);
        et_new_psw_confirm.addTextChangedListener(listener);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keys oldPassword, newPassword and confirmPassword are the request body
                // fields for the change-password endpoint. Whether the new and confirmation values
                // match is left to the server, since nothing here compares them.
                JSONObject data = new JSONObject();
                data.put("oldPassword", et_old_psw.getText().toString().trim());
                data.put("newPassword", et_new_psw.getText().toString().trim());
                data.put("confirmPassword", et_new_psw_confirm.getText().toString().trim());

                // The request result is delivered asynchronously to the handler field below rather
                // than returned here.
                new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post("https://p.acmeapi.example/api/Account/ChangePassword", data);
            }
        });
    }

    /**
     * Built in a field initializer, so it exists before onCreate runs and can be passed to every
     * request the button makes.
     */
    private Handler handler = new HttpHandler(false, PswChangeActivity.this, true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            // Only 200 is acted on. Any other code falls to default and gets nothing beyond what
            // super.succeed does, so the user can edit and resubmit.
            switch (code) {
                case 200:
                    Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.change_success), Toast.LENGTH_LONG).show();
                    // Closing after the toast returns the user to the previous screen; the toast
                    // uses the application context, so it still shows after this activity is gone.
                    finish();
                    break;
                default:
                    break;
            }
        }
    };

    class TextChange implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Length is taken before trimming, so a field holding only spaces counts as filled
            // even though an empty string is sent.
            Boolean hasOldPsw = et_old_psw.getText().toString().length() > 0 ? true : false;

            Boolean hasNewPsw = et_new_psw.getText().toString().length() > 0 ? true : false;

            Boolean hasConfirmPsw = et_new_psw_confirm.getText().toString().length() > 0 ? true : false;

            // Runs on every edit to any field, so the button always reflects the latest contents
            // of all three; for example, clearing any one field disables it again.
            if (hasOldPsw & hasNewPsw & hasConfirmPsw) {
                btn_submit.setEnabled(true);
            } else {
                btn_submit.setEnabled(false);
            }
        }
    }

}
