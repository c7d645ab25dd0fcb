/*
 * Base class for the app's activities that tracks, on the application singleton, whether the app
 * went to the background and routes the user through LocusActivity when it comes back. Each
 * created activity registers itself with the application. onStop clears the shared active flag
 * once no process of this package is in the foreground. The next onResume of any subclass except
 * LocusSettingActivity then starts LocusActivity if the user is logged in and not returning from
 * the camera. Resume and pause are also forwarded to the analytics agent.
 */
package com.brireria.walletapp.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;

import com.brireria.walletapp.GEMApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 
 * @des 所有 activity 基类. 添加 activity
 */
public class BaseActivity extends FragmentActivity {

	// 返回操作
	public void back(View v) {
		// Public and taking a View so layouts can bind it directly as a click handler.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GEMApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onStop(){
		super.onStop();
		// onStop also runs when moving between this app's own screens, so the active flag is
		// cleared only when no process of the package is still in the foreground.
		if(!isAppOnForeground()){//判断当前应用是否在后台
			GEMApplication.getInstance().setActiveState(false);//非激活状态
		}
	}
	//每次界面获得焦点的时候调用
	@Override
	protected void onResume() {
		super.onResume();
		String currentName = getClass().getCanonicalName();
		// LocusSettingActivity is matched by canonical name and never triggers the LocusActivity
		// launch.
		if(!currentName.equals("com.brireria.walletapp.activity.LocusSettingActivity")){
			Log.e("99", "999999999999999");
			// Needs all three: the app was backgrounded, a user is logged in, and the return is
			// not from the camera. Setting the flag back to true stops later resumes from
			// launching again.
			if(!GEMApplication.getInstance().isActiveState() && GEMApplication.getInstance().is_login()&&!GEMApplication.getInstance().isFromCamera()){//判断是不是需要从后台到前台
				startActivity(new Intent(BaseActivity.this, LocusActivity.class));
				GEMApplication.getInstance().setActiveState(true);//激活
			} else {
				Log.e("999999999", "999999999999999");
				// Otherwise the first-init flag causes one launch, and clearing it makes that
				// happen only once.
				if(GEMApplication.getInstance().isFirstInit()){
					startActivity(new Intent(BaseActivity.this, LocusActivity.class));
					GEMApplication.getInstance().setFirstInit(false);
				}
			}
		}
		 MobclickAgent.onResume(this); 
	}
	
	/**
	 * 判断该应用是否在前台
	 */
	public boolean isAppOnForeground() {
		boolean isOnForeground = false;
		ActivityManager activityManager = (ActivityManager) getApplicationContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getApplicationContext().getPackageName();

		// A null process list counts as not in the foreground; otherwise it looks for a process
		// named like the package with foreground importance.
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		if (appProcesses == null)
			return false;

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {

			if (appProcess.processName.equals(packageName)
					&& appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isOnForeground = true;

				break;
			}
		}

		return isOnForeground;
	}

	/**
	 * 判断该应用是否在后台
	 * 
	 * @param context
	 * @return
	 */
	public static boolean isApplicationBroughtToBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the top task is inspected: true when its top activity belongs to another package,
		// false for an empty list or this package.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		 MobclickAgent.onPause(this); 
	}

}
