/*
 * A screen that only sets the activity_event layout on top of BaseActivity's behaviour.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;

import com.brireria.walletapp.R;

/**
 * 奖励活动 page, opened from the home screen.
 */
public class RewardsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
    }
}
