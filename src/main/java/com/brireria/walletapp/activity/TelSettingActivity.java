/*
 * Binds a phone number to the signed-in account in two requests, both sent with the application's
 * access token. The send-code button posts the region prefix plus the typed number to
 * SetPhoneNumber; a 200 shows a toast and starts the countdown on that button. The submit button
 * then posts the entered code to ConfirmPhoneNumber. A 200 sets hasPhoneNumber on the cached user
 * JSON and closes the screen. Region selection works as on the pre-registration screen:
 * CountryActivity returns a name and a prefix that update the labels and countryNumber.
 */
package com.brireria.walletapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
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
import com.brireria.walletapp.utils.MyCountTimer;

public class TelSettingActivity extends BaseActivity {

    private TextView tv_region_code,tv_region;
    private EditText et_tel;
    private ImageView iv_next;
    private String countryNumber = "+86";
    /**
     * Default label paired with the "+86" prefix until a region is chosen.
     */
    private String countryName = "中国";
    MyCountTimer myCountTimer;
    private Button btn_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telsetting);
        initView();
    }

    private void initView() {
        // Final local because the submit listener reads it.
        final EditText et_code = (EditText) findViewById(R.id.et_code);
        btn_submit = (Button) findViewById(R.id.btn_submit);
        tv_region_code = (TextView) findViewById(R.id.tv_region_code);
        tv_region = (TextView) findViewById(R.id.tv_region);
        et_tel = (EditText) findViewById(R.id.et_tel);
        iv_next = (ImageView) findViewById(R.id.iv_next);
        NextListener nextListener = new NextListener();
        tv_region.setOnClickListener(nextListener);
        iv_next.setOnClickListener(nextListener);
        btn_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject params = new JSONObject();
                // Only the code is sent; the number went out earlier with the send-code request.
                params.put("code", et_code.getText().toString().trim());
                new HttpConnectionUtils(submitHandler, GEMApplication.getInstance().getAccessToken()).post("https://api.wallet.example/api/Account/ConfirmPhoneNumber", params);
            }
        });

        Button btn_time = (Button) findViewById(R.id.btn_time);
        // Created here but started only when SetPhoneNumber returns 200, unlike RegisterActivity,
        // which starts it immediately.
        myCountTimer = new MyCountTimer(btn_time);
        btn_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject params = new JSONObject();
                // For example "+86" plus "13800000000" is sent as "+8613800000000".
                params.put("phoneNumber",countryNumber + et_tel.getText().toString().trim());
                new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post("https://api.wallet.example/api/Account/SetPhoneNumber", params);
            }
        });
    }

    public static final int CHOOSE_REGION = 1000;

    //区域码的点击事件监听
    class NextListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            startActivityForResult(new Intent(TelSettingActivity.this, CountryActivity.class), CHOOSE_REGION);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A non-OK result keeps the current region and skips super.onActivityResult.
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

    private Handler handler = new HttpHandler(this,true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (code == 200) {
            Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.send_code_success),Toast.LENGTH_LONG).show();
                // The countdown starts only after the server accepted the number.
                myCountTimer.start();
            }
        }
    };

    private Handler submitHandler = new HttpHandler(this,true) {
        @Override
        protected void succeed(JSONObject jObject, int code) {
            super.succeed(jObject, code);
            if (code == 200) {
                // The cached profile is updated and stored back, so it shows the new binding
                // without another UserInfo request.
                JSONObject userJson = GEMApplication.getInstance().getMyJSON();
                userJson.put("hasPhoneNumber",true);
                GEMApplication.getInstance().setMyJSON(userJson);
                Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.bind_success),Toast.LENGTH_LONG).show();
                // The screen closes only on 200; other codes leave it open so the user can try
                // again.
                finish();
            }
        }
    };

}
