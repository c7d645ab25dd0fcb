/*
 * Drives a countdown on a button: each tick disables it and shows the whole seconds left followed
 * by the count_time string, and finishing re-enables it with endText. Constructors without a
 * duration run 181000 ms with a tick every 1000 ms.
 */
package com.brireria.walletapp.utils;

import android.os.CountDownTimer;
import android.widget.Button;

import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;

/**
 * 自定义倒计时器
 * 
 */
public class MyCountTimer extends CountDownTimer {
	private Button btn;
	private String endText;
	public static final int TIME_COUNT=181000;//倒计时总时间为181秒
	/**
	 * 
	 * @param millisInFuture
	 *            倒计时的时间
	 * @param countDownInterval
	 *            现实倒计时时间的时间间隔
	 */
	public MyCountTimer(long millisInFuture, long countDownInterval, Button btn,
			String endText) {
		super(millisInFuture, countDownInterval);
		this.btn = btn;
		this.endText = endText;

	}
	public MyCountTimer(Button btn,
			String endText) {
		super(TIME_COUNT, 1000);
		this.btn = btn;
		this.endText = endText;

	}
	public MyCountTimer(Button btn) {
		super(TIME_COUNT, 1000);
		this.btn = btn;
		// The default end text is what a tick at zero seconds would show.
		this.endText = "0"+ GEMApplication.getInstance().getString(R.string.count_time);

	}
	public MyCountTimer(Button btn, int normalColor, int timingColor) {
		this(btn);
	}

	/**
	 * 计时完毕时触发
	 */
	@Override
	public void onFinish() {
		btn.setText(endText);
		btn.setEnabled(true);
	}

	/**
	 * 计时过程显示
	 */
	@Override
	public void onTick(long millisUntilFinished) {
		btn.setEnabled(false);
		// Integer division drops the fraction, so 180999 ms left shows 180.
		btn.setText(millisUntilFinished / 1000 + GEMApplication.getInstance().getString(R.string.count_time));
	}

}
