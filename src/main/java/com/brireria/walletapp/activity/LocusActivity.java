/*
 * Locks the app behind a stored gesture. onCreate loads the current user's gesture from local
 * storage into the pattern view, and each completed pattern is checked against it. A match clears
 * the shared camera flag, restores the active state and closes the screen. Wrong patterns are
 * counted in error_num, and the sixth one wipes the stored gesture, logs out and opens the login
 * screen. If no gesture is stored, onStart opens the gesture setup screen instead, and the back
 * key cannot leave this screen.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.widget.LocusPassWordView;
import com.brireria.walletapp.widget.LocusPassWordView.OnCompleteListener;

public class LocusActivity extends Activity {
/** 定义手势密码组件 */
private LocusPassWordView lpwv;
private TextView toastTv;
private Toast toast;
/**
 * Wrong attempts so far; it is read before being incremented, so the first failure sees 0.
 */
private int error_num = 0;

/**
* Toast 消息显示
* @param hint
*/
private void showToast(CharSequence hint)
{
    // One Toast is reused, so quick repeated hints replace each other instead of queueing.
    if (toast == null)
    {
        toast = Toast.makeText(this, hint, Toast.LENGTH_SHORT);
    } else
    {
        toast.setText(hint);
    }
    toast.show();
}

@Override
public void onCreate(Bundle savedInstanceState)
{
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_locus);
    toastTv = (TextView) findViewById(R.id.login_toast);
    toastTv.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_note));
    toastTv.setTextColor(Color.BLACK);

    // 获取手势密码控件
    lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);

	if(GEMApplication.getInstance().getMyJSON() != null){
		// Loads the gesture saved under the user's id so verifyPassword has something to compare
		// against; this is skipped when there is no user JSON.
		lpwv.resetPassWord(LocalUserInfo.getInstance(this).getUserInfo(GEMApplication.getInstance().getMyJSON().getString("id")));
	}
	
	// 接口回调，监听手势
    lpwv.setOnCompleteListener(new OnCompleteListener()
    {
        @Override
        public void onComplete(String mPassword)
        {
            // 验证手势密码
            if (lpwv.verifyPassword(mPassword))
            {
            	GEMApplication.getInstance().setFromCamera(false);
        		GEMApplication.getInstance().setActiveState(true);
            	LocusActivity.this.finish();
            }
            else
            {
                toastTv.setTextColor(Color.RED);
                // Failures one to four show the attempts left as 4 minus error_num (4, 3, 2, 1),
                // the fifth shows the error_1 text, and the sixth clears the gesture under both
                // keys, logs out and finishes.
                if(error_num == 4){
                	toastTv.setText(GEMApplication.getInstance().getResources().getString(R.string.error_1));
                }else if(error_num == 5){
                	startActivity(new Intent(LocusActivity.this, LoginActivity.class));
                	lpwv.resetPassWord("");
            		LocalUserInfo.getInstance(LocusActivity.this).setUserInfo("has_locus", "");
            		LocalUserInfo.getInstance(LocusActivity.this).setUserInfo(GEMApplication.getInstance().getMyJSON().getString("id"), "");
                	GEMApplication.getInstance().logout();
                 	LocusActivity.this.finish();
                }else{
                	toastTv.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_error)+(4-error_num)+GEMApplication.getInstance().getResources().getString(R.string.locus_error_num));
                }
                // Runs after every branch, including the logout branch; markError then flags the
                // drawn pattern on the view.
                error_num++;
                lpwv.markError();
            }

        }

    });

    
}

@Override
protected void onStart()
{
    super.onStart();

    // 查看本地是否已经设置过手势密码
    if (lpwv.isPasswordEmpty())
    {
        // 如果未设置，则跳转到设置手势界面
    	Intent intent = new Intent(LocusActivity.this, LocusSettingActivity.class);
    	// The FromLocus extra is passed to the setup screen, and this screen finishes so the back
    	// key cannot reach it.
    	intent.putExtra("FromLocus", true);
        startActivity(intent);
        finish();
    }
}

@Override
protected void onStop()
{
    super.onStop();

}

/**
 * Public so a layout can bind it by name; it dispatches by view id between the forgot-gesture
 * dialog and switching accounts.
 */
public void onclick(View v) {
    switch (v.getId()) {
    case R.id.tv_find:
        // 忘记手势密码
    	showMyDialog();//弹框
        break;
    case R.id.tv_loginother:
        // 切换其他账户登录
    	GEMApplication.getInstance().logout();
        startActivity(new Intent(LocusActivity.this, LoginActivity.class));
        finish();
        break;

    default:
        break;
    }
}
private void showMyDialog() {
	
	
	final AlertDialog  dlg = new AlertDialog.Builder(this).create();
	dlg.show();
	Window window = dlg.getWindow();
	window.setContentView(R.layout.dialog_msgsend);
	
	TextView tv_title = (TextView) window.findViewById(R.id.tv_title);
	tv_title.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_forgot_note_title));
	TextView tv_content = (TextView) window.findViewById(R.id.tv_content);
	tv_content.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_forgot_note_content));
	TextView tv_tel = (TextView) window.findViewById(R.id.tv_tel);
	tv_tel.setVisibility(View.GONE);
	TextView tv_cancel = (TextView) window.findViewById(R.id.tv_cancel);
	TextView tv_ok = (TextView) window.findViewById(R.id.tv_ok);
	tv_ok.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_forgot_note_ok));
	tv_cancel.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dlg.cancel();
		}
	});
	tv_ok.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Confirming clears the gesture in the same way as the sixth failed attempt, then
			// sends the user to log in again.
			lpwv.resetPassWord("");
			LocalUserInfo.getInstance(LocusActivity.this).setUserInfo("has_locus", "");
			LocalUserInfo.getInstance(LocusActivity.this).setUserInfo(GEMApplication.getInstance().getMyJSON().getString("id"), "");
			startActivity(new Intent(LocusActivity.this, LoginActivity.class));
        	GEMApplication.getInstance().logout();
            finish();
			dlg.cancel();
		}
	});
}

@Override
public boolean onKeyDown(int keyCode, KeyEvent event)
{
    // The first back press returns true and is swallowed, so the lock cannot be dismissed with
    // back; repeats fall through to the default handling.
    if ( keyCode == KeyEvent.KEYCODE_BACK
            && event.getRepeatCount() == 0)
    {
        return true;
    }
    return super.onKeyDown(keyCode, event);
}
}
