/*
 * Coin picker with four labels. A tap stores the coin's index as a string under "viewpager_coin"
 * in the cache and returns the coin code in the "type" extra with RESULT_OK, then closes.
 */
package com.brireria.walletapp.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.brireria.walletapp.R;
import com.brireria.walletapp.utils.ACache;

public class CoinChooseActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coinchoose);

        TextView tv_btc = (TextView)findViewById(R.id.tv_btc);
        TextView tv_ybc = (TextView)findViewById(R.id.tv_ybc);
        TextView tv_ltc = (TextView)findViewById(R.id.tv_ltc);
        TextView tv_vap = (TextView)findViewById(R.id.tv_vap);

        tv_btc.setOnClickListener(this);
        tv_ybc.setOnClickListener(this);
        tv_ltc.setOnClickListener(this);
        tv_vap.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // Stays empty only if the default branch runs; only the four coin views have this
        // listener, so each of their taps sets a code.
        String type = "";
        switch (v.getId()) {
            case R.id.tv_btc:
                type = "BTC";
                // Index mapping stored as strings: BTC "0", YBC "1", LTC "2", VAP "3".
                ACache.get(getApplicationContext()).put("viewpager_coin", "0");
                break;
            case R.id.tv_ybc:
                type = "YBC";
                ACache.get(getApplicationContext()).put("viewpager_coin", "1");
                break;
            case R.id.tv_ltc:
                type = "LTC";
                ACache.get(getApplicationContext()).put("viewpager_coin", "2");
                break;
            case R.id.tv_vap:
                type = "VAP";
                ACache.get(getApplicationContext()).put("viewpager_coin", "3");
                break;

            default:
                break;

        }
        // The result is RESULT_OK for every tap, carrying the code chosen above.
        Intent intent = new Intent();
        intent.putExtra("type", type);
        setResult(RESULT_OK, intent);
        finish();
    }


}
