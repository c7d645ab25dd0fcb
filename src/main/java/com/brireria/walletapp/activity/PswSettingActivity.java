/*
 * Sets a password for an account, taking a new password and its confirmation. A shared TextWatcher
 * enables submit only while both fields have text, and submit posts the trimmed values with the
 * access token. On code 200 the cached user JSON is marked hasPassword true. Then the screen
 * either opens CapitalPasswordSettingActivity, when launched with IS_FROM_CAPITAL true, or shows a
 * success toast, and it finishes in both cases.
 */
package com.brireria.walletapp.activity;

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

public class PswSettingActivity extends BaseActivity {
    private EditText et_new_psw, et_new_psw_confirm;
    private Button btn_submit;

    private boolean IS_FROM_CAPITAL = false;    //是否从提现页面过来的

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pswsetting);
        // A caller that omits the extra gets false, which leads to the plain toast-and-close path
        // after success.
        IS_FROM_CAPITAL = getIntent().getBooleanExtra("IS_FROM_CAPITAL", false);
        initView();
    }

    private void initView() {
        et_new_psw = (EditText) findViewById(R.id.et_new_psw);
        et_new_psw_confirm = (EditText) findViewById(R.id.et_new_psw_confirm);

        TextChange textChange = new TextChange();

        et_new_psw.addTextChangedListener(textChange);
        et_new_psw_confirm.addTextChangedListener(textChange);

        btn_submit = (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data = new JSONObject();
                data.put("newPassword", et_new_psw.getText().toString().trim());
                data.put("confirmPassword", et_new_psw_confirm.getText().toString().trim());

                new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post("https://p.acmeapi.example/api/Account/SetPassword", data);
            }
        });
    }

    /**
     * Created at construction, before onCreate, so it is ready for any request; it reads
     * IS_FROM_CAPITAL only when a reply arrives, after onCreate has set it.
     */
    private Handler handler = new HttpHandler(false, PswSettingActivity.this, true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            switch (code) {
                case 200:
                    // Updates the cached user object, so later reads of getMyJSON see that a
                    // password now exists without fetching the account again.
                    JSONObject userJson = GEMApplication.getInstance().getMyJSON();
                    userJson.put("hasPassword", true);
                    GEMApplication.getInstance().setMyJSON(userJson);

                    // Chooses what follows success: a caller that flagged IS_FROM_CAPITAL is sent
                    // on to CapitalPasswordSettingActivity, and any other caller just gets a
                    // confirmation.
                    if (IS_FROM_CAPITAL) {
                        startActivity(new Intent(PswSettingActivity.this, CapitalPasswordSettingActivity.class));
                    } else {
                        Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.set_success), Toast.LENGTH_LONG).show();
                    }
                    // Finishing after startActivity drops this screen from the back stack, so
                    // pressing back from the next screen does not return to an already-completed
                    // form.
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

            Boolean hasNewPsw = et_new_psw.getText().toString().length() > 0 ? true : false;

            // As in the other field check, length is measured before trimming, so whitespace alone
            // counts as input.
            Boolean hasConfirmPsw = et_new_psw_confirm.getText().toString().length() > 0 ? true : false;

            // Both fields must be non-empty. For example, typing into the new field alone keeps
            // submit disabled until the confirmation gets at least one character.
            if (hasNewPsw && hasConfirmPsw) {
                btn_submit.setEnabled(true);
            } else {
                btn_submit.setEnabled(false);
            }
        }
    }
}
