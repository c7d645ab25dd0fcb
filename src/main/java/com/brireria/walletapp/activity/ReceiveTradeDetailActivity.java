/*
 * Shows one received transaction passed in as a JSON string under the "json" extra. onCreate
 * finishes when the extra is missing or empty, and otherwise parses it and fills the views through
 * initView. The values come from the record and its nested deposit object, and currencyCode picks
 * the coin icon.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.R;

public class ReceiveTradeDetailActivity extends BaseActivity {
    private JSONObject json;
    private ImageView iv_tradetype;
    private TextView tv_title, tv_money, tv_confirm, tv_time, tv_tid, tv_fee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receivet_radedetail);
        String jsonStr = getIntent().getStringExtra("json");
        if (TextUtils.isEmpty(jsonStr)) {
            finish();
        } else {
            json = JSONObject.parseObject(jsonStr);
            initView();
        }
    }

    private void initView() {
        iv_tradetype = (ImageView) findViewById(R.id.iv_tradetype);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_money = (TextView) findViewById(R.id.tv_money);
        tv_confirm = (TextView) findViewById(R.id.tv_confirm);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_tid = (TextView) findViewById(R.id.tv_tid);
        tv_fee = (TextView) findViewById(R.id.tv_fee);

        if (json != null) {
            String createdAt = json.getString("createdAt");
            String currencyCode = json.getString("currencyCode");
            String id = json.getString("id");
            String confirms = json.getString("confirms");
            // The record needs a deposit object holding txId, fee and amount, and it also needs
            // createdAt and currencyCode. The calls below assume they are present.
            JSONObject deposit = json.getJSONObject("deposit");
            String txId = deposit.getString("txId");
            String fee = deposit.getString("fee");
            tv_title.setText(txId);
            String amount = deposit.getString("amount");
            tv_money.setText(amount + " " + currencyCode);
            tv_confirm.setText(confirms);
            // A timestamp shaped like "YYYY-MM-DDThh:mm:ss" is shown with a space between the date
            // and the time.
            tv_time.setText(createdAt.replace("T", " "));
            tv_tid.setText(id);
            tv_fee.setText(fee);
            // Only BTC, YBC, VAP and LTC set an icon; any other code leaves the image unchanged.
            if (currencyCode.equals("BTC")) {
                iv_tradetype.setImageResource(R.drawable.pay_btc);
            } else if (currencyCode.equals("YBC")) {
                iv_tradetype.setImageResource(R.drawable.pay_ybc);
            } else if (currencyCode.equals("VAP")) {
                iv_tradetype.setImageResource(R.drawable.pay_vap);
            } else if (currencyCode.equals("LTC")) {
                iv_tradetype.setImageResource(R.drawable.pay_ltc);
            }
        }
    }
}
