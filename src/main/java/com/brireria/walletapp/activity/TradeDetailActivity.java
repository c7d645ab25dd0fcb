/*
 * Shows one trade record passed in as JSON text under the "json" extra, as sent by TradeActivity's
 * list click. An empty or missing extra closes the screen at once. Otherwise the text is parsed
 * and its fields are written into the detail views, with the icon and amount colour chosen from
 * the record type.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.R;

public class TradeDetailActivity extends BaseActivity {
    private ImageView iv_tradetype;
    private TextView tv_title;
    private TextView tv_money;
    private TextView tv_from;
    private TextView tv_type;
    private TextView tv_state;
    private TextView tv_time;
    private TextView tv_tid;
    private TextView tv_fee;
    private JSONObject json;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tradedetail);
        String jsonStr=getIntent().getStringExtra("json");
        // finish() does not end onCreate. The else branch is what stops initView from running
        // without a parsed record.
        if(TextUtils.isEmpty(jsonStr)){
            finish();
        }else{
            json=JSONObject.parseObject(jsonStr);
            initView();
        }
    }

    private void initView() {
        iv_tradetype= (ImageView) findViewById(R.id.iv_tradetype);
        tv_title= (TextView) findViewById(R.id.tv_title);
        tv_money= (TextView) findViewById(R.id.tv_money);
        tv_from= (TextView) findViewById(R.id.tv_from);
        tv_type= (TextView) findViewById(R.id.tv_type);
        tv_state= (TextView) findViewById(R.id.tv_state);
        tv_time= (TextView) findViewById(R.id.tv_time);
        tv_tid= (TextView) findViewById(R.id.tv_tid);
        tv_fee= (TextView) findViewById(R.id.tv_fee);
        if(json!=null){
            String title=json.getString("title");
            String createTime=json.getString("createdAt");
            String tid=json.getString("orderNo");
            String from=json.getString("orderOpponentName");
            String tradeType=json.getString("type");
            String state=json.getString("stateName");
            String tradeTypeName=json.getString("tradeTypeName");
            // Only the first currency change is shown. Here the amount and code are separated by a
            // space.
            // A record without currency changes leaves the amount and fee blank.
            JSONArray changes=json.getJSONArray("currencyChanges");
            // Falling back to an empty object makes code, amount and fee come back null instead of
            // failing when the array is missing or empty.
            JSONObject firstChange=changes!=null&&!changes.isEmpty()?changes.getJSONObject(0):new JSONObject();
            String code=firstChange.getString("currencyCode");
            String amount=firstChange.getString("amount");
            String fee=firstChange.getString("fee");
            tv_title.setText(title);
            // An amount of 5 with code X shows as "5 X". With no amount the field is blank, even
            // if a code exists.
            tv_money.setText(amount==null?"":amount+" "+code);
            tv_from.setText(from);
            tv_type.setText(tradeTypeName);
            // Every T is replaced by a space, so "aTb" is shown as "a b".
            tv_time.setText(createTime.replace("T"," "));
            tv_tid.setText(tid);
            tv_state.setText(state);
            tv_fee.setText(fee);
            setImage(iv_tradetype,tv_money,tradeType);
        }
    }
    /**
     * Uses the same mapping as the list screen, except that this one recognises "reward" where the
     * list checks for "product".
     */
    private void setImage(ImageView imageView,TextView tv_money, String type) {
        if(type.equals("receive")){
            imageView.setImageResource(R.drawable.trade_receive);
            tv_money.setTextColor(0xff278eb5);
        }else if(type.equals("send")){
            imageView.setImageResource(R.drawable.trade_pay);
            tv_money.setTextColor(0xfff56873);
        }else if(type.equals("reward")){
            imageView.setImageResource(R.drawable.trade_reward);
        }else if(type.equals("exchange")){
            imageView.setImageResource(R.drawable.trade_exchange);
        }else if(type.equals("recharge")){
            imageView.setImageResource(R.drawable.trade_recharge);
        }
    }
}
