/*
 * Lets the user set a username. The text field's content decides whether the submit button is
 * enabled, and a tap posts the text as "username" to the SetUsername endpoint with the access
 * token. On a 200 reply the application-wide user JSON gets isUserNameChanged set to true, a
 * success toast is shown and the screen closes. Other replies leave the screen open.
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

public class UserNameSetttingActivity extends BaseActivity {
    private EditText et_nick;
    private Button btn_submit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nicksetting);
        initView();
    }

    private void initView() {
        et_nick= (EditText) findViewById(R.id.et_nick);
        et_nick.addTextChangedListener(new TextChange());
        btn_submit= (Button) findViewById(R.id.btn_submit);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject data=new JSONObject();
                // Leading and trailing spaces are removed here, while the enable check in
                // TextChange looks at the untrimmed text.
                data.put("username",et_nick.getText().toString().trim());
                //设置用户名
                new HttpConnectionUtils(handler,GEMApplication
                        .getInstance().getAccessToken())
                        .post("https://api.wallet.example/api/Account/SetUsername", data);
            }
        });
    }

    class TextChange implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The submit button is enabled exactly when the field holds at least one character.
            boolean hasName = et_nick.getText().length() > 0;
            if (hasName) {
                btn_submit.setEnabled(true);
            } else {
                btn_submit.setEnabled(false);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
    private Handler handler=new HttpHandler(false,this,true){
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if(code==200){
                // The user object is read, the flag is set, and the object is handed back through
                // setMyJSON.
                JSONObject userJson=GEMApplication.getInstance().getMyJSON();
                userJson.put("isUserNameChanged",true);
                GEMApplication.getInstance().setMyJSON(userJson);
                Toast.makeText(
                        getApplicationContext(),
                        GEMApplication.getInstance().getResources()
                                .getString(R.string.set_success), Toast.LENGTH_LONG)
                        .show();
                // The screen closes only on success, so after a failed request the typed name
                // stays in the field.
                finish();
            }
        }
    };
}
