/*
 * Shows a full-width sheet from the pw_picselect layout with take-photo, pick-photo and cancel
 * buttons. Cancel closes the window itself. The two photo buttons share the listener passed in, so
 * that listener must tell them apart by view id and call dismiss when it wants the window gone,
 * since nothing here closes it after those taps.
 */
package com.brireria.walletapp.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.brireria.walletapp.R;

/**
 * 选择图片弹窗: take a photo or pick one from the gallery (both go to the caller's listener), or
 * cancel, which only closes the window.
 */
public class PicPopupWindow extends PopupWindow {

    @SuppressLint("InflateParams")
    public PicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mMenuView = inflater.inflate(R.layout.pw_picselect, null);
        Button btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
        Button btn_pick_photo = (Button) mMenuView.findViewById(R.id.btn_pick_photo);
        Button btn_cancel = (Button) mMenuView.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        btn_take_photo.setOnClickListener(itemsOnClick);
        btn_pick_photo.setOnClickListener(itemsOnClick);

        this.setContentView(mMenuView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        // The background drawable is what lets outside-touchable take effect, so a tap off the
        // sheet dismisses it.
        this.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
