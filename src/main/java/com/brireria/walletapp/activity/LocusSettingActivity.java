/*
 * Lets the user set a new gesture pattern or change an existing one, and stores the result per
 * user. onCreate loads the current user's stored pattern into LocusPassWordView and picks a mode
 * from whether that pattern is empty. The IS_SETTING and IS_FIRST flags turn the onComplete
 * listener into a small state machine: verify the old pattern, then draw a new one, then draw it
 * again to confirm. Wrong old patterns are counted, and the fifth failure wipes the stored pattern
 * and logs the user out. The back button and the back key both restore the verified old pattern if
 * the change was left unfinished.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.LocalUserInfo;
import com.brireria.walletapp.widget.LocusPassWordView;

/**
 * 手势密码管理Activity
 */
public class LocusSettingActivity extends Activity {
    /**
     * 第一次输入密码
     */
    private boolean IS_FIRST = true;
    /**
     * 是否是设置密码
     */
    private boolean IS_SETTING = true;
    /**
     * 第一次设置的密码
     */
    private String firstPassword;
    /**
     * 显示提示
     */
    private TextView login_toast;
    /**
     * 手势密码控件
     */
    private LocusPassWordView lpwv;

    /**
     * Counts wrong old-pattern attempts for this screen instance; nothing in the shown code resets
     * it.
     */
    int error_num = 0;
    /**
     * Read from the intent extra; when true, the back key is consumed without closing the screen.
     */
    private boolean FromLocus = false;
    /**
     * Set only after the old pattern is verified, so leaving mid-change can put it back into the
     * view.
     */
    private String oldPassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locus);
        FromLocus = getIntent().getBooleanExtra("FromLocus", false);
        findViewById(R.id.tv_find).setVisibility(View.GONE);
        findViewById(R.id.tv_loginother).setVisibility(View.GONE);
        login_toast = (TextView) findViewById(R.id.login_toast);
        lpwv = (LocusPassWordView) findViewById(R.id.mLocusPassWordView);
        if (GEMApplication.getInstance().getMyJSON()!=null){
            // Runs only when user JSON is present; the pattern is stored under the user's id, so
            // each account keeps its own.
            lpwv.resetPassWord(LocalUserInfo.getInstance(this).getUserInfo(GEMApplication.getInstance().getMyJSON().getString("id")));
        }

        // An empty pattern starts the two-step set flow, otherwise the old pattern must be entered
        // first.
        if (lpwv.isPasswordEmpty()) {
            login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_set_new_psw));
            IS_SETTING = true;
        } else {
            IS_SETTING = false;
            login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_enter_old_psw));
        }
        lpwv.setOnCompleteListener(new LocusPassWordView.OnCompleteListener() {
            @Override
            public void onComplete(String mPassword) {
                // 设置密码
                if (IS_SETTING && IS_FIRST) {
                    // 第一步
                    firstPassword = mPassword;
                    login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_enter_new_psw_again));
                    // Clears the drawn pattern so the confirmation starts blank; IS_FIRST false
                    // sends the next completion to the confirm branch.
                    lpwv.clearPassword();
                    IS_FIRST = false;
                } else if (IS_SETTING && !IS_FIRST) {
                    // 第二步
                    if (mPassword.equals(firstPassword)) {
                        // A match saves the pattern and sets the has_locus flag; the per-user
                        // entry is written only when user JSON exists.
                        lpwv.resetPassWord(mPassword);
                        login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.set_success));
                        LocalUserInfo.getInstance(LocusSettingActivity.this).setUserInfo("has_locus", "true");
                        if (GEMApplication.getInstance().getMyJSON()!=null){
                            LocalUserInfo.getInstance(LocusSettingActivity.this).setUserInfo(GEMApplication.getInstance().getMyJSON().getString("id"), mPassword);
                        }
                        finish();
                    } else {
                        // On a mismatch, flow returns to step one and the next drawing overwrites
                        // firstPassword.
                        lpwv.markError(1000);
                        lpwv.clearPassword();
                        login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_set_new_psw));
                        IS_FIRST = true;
                        Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.locus_no_same), Toast.LENGTH_SHORT).show();
                    }
                } else if (!IS_SETTING) {
                    // 修改密码
                    if (lpwv.verifyPassword(mPassword)) {
                        // 修改密码
                        oldPassword = mPassword;
                        // IS_FIRST is still true here, so switching IS_SETTING on sends the next
                        // drawing to the first step of the set flow.
                        lpwv.clearPassword();
                        login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_enter_new_psw));
                        IS_SETTING = true;
                    } else {
                        lpwv.markError(1000);
                        // The red colour is never reset, so all later prompts stay red.
                        login_toast.setTextColor(Color.RED);
                        error_num++;
                        // Example: the first and second errors show 4-1=3 and 4-2=2 tries left,
                        // the fourth shows error_1, and the fifth logs out.
                        if (error_num == 4) {
                            login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.error_1));
                        } else if (error_num == 5) {
                            // 第5次错误: 清除手势密码并退出登录
                            startActivity(new Intent(LocusSettingActivity.this, LoginActivity.class));
                            // Clears the pattern in the view, the has_locus flag and the per-user
                            // entry before logout, so the next login starts with no pattern.
                            lpwv.resetPassWord("");
                            LocalUserInfo.getInstance(LocusSettingActivity.this).setUserInfo("has_locus", "");
                            LocalUserInfo.getInstance(LocusSettingActivity.this).setUserInfo(GEMApplication.getInstance().getMyJSON().getString("id"),"");
                            GEMApplication.getInstance().logout();
                            finish();
                        } else {
                            // Builds the remaining-tries text from two string resources around 4 -
                            // error_num.
                            login_toast.setText(GEMApplication.getInstance().getResources().getString(R.string.locus_error) + (4 - error_num) + GEMApplication.getInstance().getResources().getString(R.string.locus_error_num));
                        }
                    }
                }
            }
        });
    }

    public void back(View view) {
        // Restores the verified old pattern when the view reports no pattern, then closes the
        // screen.
        if (lpwv.isPasswordEmpty() && oldPassword != null) {
            lpwv.resetPassWord(oldPassword);
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The repeat-count check makes a held key act once; returning true consumes the key even
        // when FromLocus keeps the screen open.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (lpwv.isPasswordEmpty() && oldPassword != null) {
                lpwv.resetPassWord(oldPassword);
            }
            if (!FromLocus) {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
