/*
 * Form for setting a first capital password, confirmed with the login password. Submit is enabled
 * only while the login, new and confirm fields are all non-empty. A click posts the trimmed values
 * with the access token. On 200 the app's cached user JSON gets hasCapitalPassword set to true, a
 * toast is shown and the screen closes, so screens that read that JSON see the new state.
 */
package com.brireria.walletapp.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;

public class CapitalPasswordSettingActivity extends BaseActivity {
	private EditText et_login_psw, et_new_psw, et_new_psw_confirm;
	private Button btn_submit;
	/**
	 * Only a 200 response updates state; other codes leave the form open.
	 */
	private Handler handler = new HttpHandler(false, this,true) {

		@Override
		protected void succeed(JSONObject jObject, int code) {
			super.succeed(jObject, code);
			if (code == 200) {
				// 设置资金密码成功
				JSONObject userJson = GEMApplication.getInstance().getMyJSON();
				// Read-modify-write of the shared user JSON; setMyJSON stores the changed object
				// back on the application.
				userJson.put("hasCapitalPassword", true);
				GEMApplication.getInstance().setMyJSON(userJson);
				Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.change_success), Toast.LENGTH_LONG).show();
				finish();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capitalpsw_setting);
		initViews();
	}

	private void initViews() {
		TextChange listener = new TextChange();
		et_login_psw = (EditText) findViewById(R.id.et_login_psw);
		et_new_psw = (EditText) findViewById(R.id.et_new_psw);
		et_new_psw_confirm = (EditText) findViewById(R.id.et_new_psw_confirm);
		et_login_psw.addTextChangedListener(listener);
		et_new_psw.addTextChangedListener(listener);
		et_new_psw_confirm.addTextChangedListener(listener);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		btn_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				JSONObject data = new JSONObject();
				// The login password is sent as confirmation alongside the trimmed new and confirm
				// values, which are not compared locally.
				data.put("loginPassword", et_login_psw.getText().toString().trim());
				data.put("newPassword", et_new_psw.getText().toString().trim());
				data.put("confirmPassword", et_new_psw_confirm.getText().toString().trim());
				new HttpConnectionUtils(handler, GEMApplication.getInstance().getAccessToken()).post(
						"https://p.coinsite.example/api/Account/SetCapitalPassword", data);
			}

		});
	}

	class TextChange implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Recomputed from all three fields on every change, whichever field fired.
			boolean hasLoginPsw = et_login_psw.getText().length() > 0;
			boolean hasNewPsw = et_new_psw.getText().length() > 0;
			boolean hasConfirmPsw = et_new_psw_confirm.getText().length() > 0;
			if (hasLoginPsw & hasNewPsw & hasConfirmPsw) {
				btn_submit.setEnabled(true);
			} else {
				btn_submit.setEnabled(false);
			}

		}
	}
}
