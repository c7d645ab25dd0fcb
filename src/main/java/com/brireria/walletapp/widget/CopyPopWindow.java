/*
 * Shows a small popup with one tappable row from the dialog_copy layout; a tap calls
 * ClickCallBack.clicked(1) and then dismisses the popup. showPopupWindow toggles: when showing it
 * dismisses, otherwise it measures the content and the anchor and places the popup above the
 * anchor, its right edge at the anchor's horizontal center and its bottom 10 px above the anchor's
 * top.
 */
package com.brireria.walletapp.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import com.brireria.walletapp.R;

/**
 * 复制 PopupWindow
 * 
 * 
 */
public class CopyPopWindow extends PopupWindow {

	private View conentView;

	@SuppressLint("InflateParams")
	public CopyPopWindow(final Activity context,final ClickCallBack clickCallBack) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		conentView = inflater.inflate(R.layout.dialog_copy, null);

		this.setContentView(conentView);

		this.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);

		this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Focusable lets the popup take key events such as back; with outside touch and the
		// background drawable set below, a tap outside the popup closes it.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();

		this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.AnimationPreview);



		RelativeLayout re_one = (RelativeLayout) conentView
				.findViewById(R.id.re_one);



		re_one.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clickCallBack.clicked(1);
				CopyPopWindow.this.dismiss();
			}
		});

	}

	public void showPopupWindow(View parent) {

		if (!this.isShowing()) {
			// UNSPECIFIED lets each view report its natural size even before it has been laid out.
			int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			conentView.measure(widthSpec, heightSpec);
			int height = conentView.getMeasuredHeight();
			int width = conentView.getMeasuredWidth();
			Log.e("height---->>>", String.valueOf(height));
			Log.e("width---->>>", String.valueOf(width));
			// Measured with the same unspecified specs, anchorWidth is the anchor's natural width,
			// which can differ from the width it was laid out with.
			parent.measure(widthSpec, heightSpec);
			int anchorHeight = parent.getMeasuredHeight();
			Log.e("height1---->>>", String.valueOf(anchorHeight));
			int anchorWidth = parent.getMeasuredWidth();
			Log.e("width1---->>>", String.valueOf(anchorWidth));
			int[] location = new int[2];
			// 获得位置
			parent.getLocationOnScreen(location);
			Log.e("location[0]---->>>", String.valueOf(location[0]));
			Log.e("location[1]---->>>", String.valueOf(location[1]));
			// For an anchor at x 300, y 900 and 200 wide, with content 150 by 80: x = 300 + 100 -
			// 150 = 250 and y = 900 - 80 - 10 = 810.
			this.showAtLocation(parent, Gravity.NO_GRAVITY, location[0] + anchorWidth/2 - width, location[1] - height - 10);
			Log.e("location[0]+(width1/2)-(width/2)---->>>", String.valueOf(location[0] + anchorWidth/2 - width));
		} else {
			this.dismiss();
		}
	}
	public interface ClickCallBack{
		void clicked(int position);
	}
}
