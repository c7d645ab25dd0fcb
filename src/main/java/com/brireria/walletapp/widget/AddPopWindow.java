/*
 * Builds a small drop-down menu of two labelled rows from the popupwindow_add layout. A tap on a
 * row sends that row's number to the caller's ClickCallBack and then closes the window. The caller
 * creates the window once and calls showPopupWindow with an anchor view, which opens or closes it
 * in turn.
 */
package com.brireria.walletapp.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brireria.walletapp.R;

/**
 * 添加 PopupWindow: two rows under an anchor. The first row reports 1, the second 2.
 */
public class AddPopWindow extends PopupWindow {

    /**
     * Inflating without a parent drops the root's own width and height, which is why the lint
     * warning is muted and the size is set by the two WRAP_CONTENT calls below.
     */
    @SuppressLint("InflateParams")
    public AddPopWindow(final Activity context, String first, String second, final ClickCallBack clickCallBack) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View conentView = inflater.inflate(R.layout.popupwindow_add, null);

        this.setContentView(conentView);

        this.setWidth(RelativeLayout.LayoutParams.WRAP_CONTENT);

        this.setHeight(RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Focusable plus outside-touchable lets a tap outside the window, or the back key, dismiss
        // it.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.update();

        // A transparent background lets outside touches dismiss the window.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.AnimationPreview);

        ((TextView) conentView.findViewById(R.id.tv_one)).setText(first);
        ((TextView) conentView.findViewById(R.id.tv_two)).setText(second);

        RelativeLayout re_one = (RelativeLayout) conentView.findViewById(R.id.re_one);
        RelativeLayout re_two = (RelativeLayout) conentView.findViewById(R.id.re_two);

        re_one.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The callback runs before dismiss, while the window is still showing;
                // clickCallBack is first dereferenced here, on a tap, so it must not be null.
                clickCallBack.clicked(1);
                AddPopWindow.this.dismiss();
            }
        });
        re_two.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickCallBack.clicked(2);
                AddPopWindow.this.dismiss();
            }
        });
    }

    public void showPopupWindow(View parent) {
        // Calling this while the window is showing dismisses it, so one trigger toggles it.
        if (!this.isShowing()) {
            // 显示在锚点下方
            this.showAsDropDown(parent);
        } else {
            this.dismiss();
        }
    }

    /**
     * Implemented by the caller to act on the chosen row; type is only ever 1 or 2, as set by the
     * two listeners above.
     */
    public interface ClickCallBack {
        void clicked(int type);
    }
}
