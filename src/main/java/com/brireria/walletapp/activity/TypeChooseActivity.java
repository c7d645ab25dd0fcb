/*
 * Activity that only shows the activity_typechoose layout; its view setup adds nothing further.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;

import com.brireria.walletapp.R;

public class TypeChooseActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_typechoose);
        initView();
    }

    private void initView() {
    }
}
