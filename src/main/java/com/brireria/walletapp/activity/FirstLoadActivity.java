/*
 * Entry screen shown before sign-in. If the application singleton reports a logged-in session, it
 * opens MainActivity and finishes. Otherwise it picks a welcome layout from the system language
 * and wires the register and login buttons to their screens. It also records the app version in
 * GEMApplication.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;

public class FirstLoadActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The following code still runs after finish(), because finish() only schedules the
		// activity to close and does not return from onCreate.
		if (GEMApplication.getInstance().is_login()) {
			startActivity(new Intent(this, MainActivity.class));
			finish();
		}
		//根据系统语言设置展示语言
		String language = GEMApplication.getInstance().getSysLang();
		// Exact matches only: "zh-cn" and "zh-Hant" each get their own layout, and any other
		// value, such as "zh-CN", falls to the eng layout.
		if (language.equals("zh-cn")) {
			setContentView(R.layout.activity_appstart_chs);
		} else if (language.equals("zh-Hant")) {
			setContentView(R.layout.activity_appstart_cht);
		} else {
			setContentView(R.layout.activity_appstart_eng);
		}

		Button btn_register = (Button) findViewById(R.id.btn_register);
		Button btn_login = (Button) findViewById(R.id.btn_login);
		

		btn_register.setOnClickListener(this);
		btn_login.setOnClickListener(this);
		GEMApplication.getInstance().setVersion(getVersion());
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register:
			// Each button finishes this screen after starting the next one, so pressing back there
			// does not return here.
			startActivity(new Intent(this,RegisterPreActivity.class));
			finish();
			break;
		case R.id.btn_login:
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
	}
	
	// 获取版本号
	private String getVersion() {
		// If the package lookup fails, the hard-coded string is returned instead of the installed
		// version name.
		String versionName = "V1.1.7";
		PackageManager pm = this.getPackageManager();
		PackageInfo packinfo;
		try {
			packinfo = pm.getPackageInfo(this.getPackageName(), 0);
			versionName = packinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}


}
