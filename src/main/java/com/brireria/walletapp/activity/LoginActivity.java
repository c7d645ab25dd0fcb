/*
 * Login screen with two sign-in routes and a link to password recovery. The account/password route
 * fetches an OAuth2 token on a background thread. The SDK route sends an auth request, and
 * onResume later exchanges a code held by GEMApplication for a token. Both routes store the token
 * on GEMApplication and request user info through handler, which on success saves the user JSON,
 * marks the user logged in, and opens MainActivity. A non-cancelable progress dialog in the shared
 * dialog field covers each attempt, and every outcome dismisses it.
 */
package com.brireria.walletapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.brireria.walletapp.GEMApplication;
import com.brireria.walletapp.R;
import com.brireria.walletapp.task.HttpConnectionUtils;
import com.brireria.walletapp.task.HttpHandler;
import com.tencent.mm.sdk.modelmsg.SendAuth;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.sdf.danielsz.OAuth2Client;
import org.sdf.danielsz.Token;

public class LoginActivity extends Activity {

	private EditText et_account,et_password;
	private Button btn_login;
	/**
	 * Replaced at each attempt; handlers dismiss whichever instance is current.
	 */
	private Dialog dialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}

	private void initView() {
        et_account=(EditText)findViewById(R.id.et_account);
        et_password=(EditText)findViewById(R.id.et_pwd);
        btn_login=(Button)findViewById(R.id.btn_login);
        // Both fields share TextChange logic, so editing either one re-checks whether the login
        // button is enabled.
        et_account.addTextChangedListener(new TextChange());
        et_password.addTextChangedListener(new TextChange());
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});

		ImageView iv_weixin=(ImageView)findViewById(R.id.iv_weixin);
		iv_weixin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only sends the request with its scope and state; this screen picks up the result
				// in onResume through GEMApplication's code.
				final SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo";
				req.state = "wechat_sdk_demo_test";
				GEMApplication.api.sendReq(req);
			}
		});

		TextView tv_forgetpsw=(TextView)findViewById(R.id.tv_forgetpsw);
		tv_forgetpsw.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this,PswFindActivity.class));
			}
		});
	}
	// 登录
	private void login() {
		// Not cancelable, so it stays up until a success or failure path below dismisses it.
		dialog = new Dialog(this, R.style.theme_dialog_alert);
		dialog.setContentView(R.layout.dialog_window_layout);
		dialog.setCancelable(false);
		dialog.show();

		// Trimmed copies are taken on the UI thread as finals for the worker thread to use.
		final String password=et_password.getText().toString().trim();
		final String usertel = et_account.getText().toString().trim();
		new Thread() {
			@Override
			public void run() {

				// Runs inside the new Thread, so every result that touches views is posted back
				// with runOnUiThread.
				OAuth2Client oAuth2Client = new OAuth2Client(usertel, password, "YOUR_CLIENT_ID", "YOUR_CLIENT_SECRET", "https://id.wallet.example");
				final Token token = oAuth2Client.getAccessToken();
				if (token != null) {
					// A token object can still carry a null access token; that case shows a
					// permission error instead of continuing.
					final String accessToken = token.getAccessToken();
					GEMApplication.getInstance().setToken(token);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (accessToken !=null) {
								// The user-info response goes to handler, which keeps the dialog
								// up until it finishes.
								new HttpConnectionUtils(handler, accessToken).get("https://pay.wallet.example/api/Account/UserInfo");// 获取用户信息
							} else {
								dialog.dismiss();
								Toast.makeText(getApplicationContext(), "账号权限错误...", Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), "账号或密码错误.", Toast.LENGTH_SHORT).show();
							dialog.dismiss();
						}
					});
				}
			}
		}.start();
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume; clearing the code after posting keeps a later resume from
		// exchanging it twice.
		if (GEMApplication.getInstance().getCode()!=null){
			dialog = new Dialog(this, R.style.theme_dialog_alert);
			dialog.setContentView(R.layout.dialog_window_layout);
			dialog.setCancelable(false);
			dialog.show();
			ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("code", GEMApplication.getInstance().getCode()));
			params.add(new BasicNameValuePair("grant_type", "wechatmobile"));
			params.add(new BasicNameValuePair("scope", "bio"));
			// The code is sent to the token endpoint with grant_type and scope, and the response
			// goes to getTokenFromWXhandler.
			new HttpConnectionUtils(getTokenFromWXhandler, 0).post("https://id.wallet.example/connect/token", params);
			GEMApplication.getInstance().setCode(null);
		}
	}
    class TextChange implements TextWatcher {
    	
    	@Override
		public void afterTextChanged(Editable s) {
			
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			// Example: account "a" with an empty password gives true & false, so the button stays
			// disabled until a password is typed.
			boolean hasAccount;
            if(et_account.getText().length()>0){
                hasAccount = true;
            }else{
            	hasAccount = false;
            }
            boolean hasPassword;
            if(et_password.getText().length()>0){
                hasPassword = true;
            }else{
            	hasPassword = false;
            }
            if(hasAccount & hasPassword){
            	btn_login.setEnabled(true);
            }else{
            	btn_login.setEnabled(false);
            }
		}
    }
    
    private Handler handler = new HttpHandler(LoginActivity.this, false) {
		protected void succeed(JSONObject jObject, int code) {
			super.succeed(jObject, code);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();

			// A 200 response with a null body only dismisses the dialog and leaves the user on
			// this screen.
			if (code == 200) {
				if (jObject != null) {
					GEMApplication.getInstance().setMyJSON(jObject);
					GEMApplication.getInstance().setLoginState(true);
					// The showLocus extra is set to true so MainActivity receives it after login;
					// finishing removes this screen from the back stack.
					startActivity(new Intent(LoginActivity.this,MainActivity.class).putExtra("showLocus",true));
					LoginActivity.this.finish();
				}
			}
		}
		@Override
		protected void start() {
			super.start();
		}
		@Override
		protected void failed(JSONObject jObject) {
			super.failed(jObject);
			// Every failure shows the same login_error message.
			Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
	};
	private Handler getTokenFromWXhandler = new HttpHandler(LoginActivity.this,false){
		protected void succeed(JSONObject jObject, int code) {
			super.succeed(jObject, code);
			if (code == 200 && jObject != null) {
				String access_token,token_type,refresh_token,expires_in;
				// The token fields are read from the JSON body; a missing or non-numeric
				// expires_in makes Long.parseLong throw.
				access_token = jObject.getString("access_token");
				token_type = jObject.getString("token_type");
				refresh_token = jObject.getString("refresh_token");
				expires_in = jObject.getString("expires_in");
				// The constructor takes arguments in the order expiry, type, refresh, access.
				final Token token = new Token(Long.parseLong(expires_in), token_type, refresh_token, access_token);
				GEMApplication.getInstance().setToken(token);
				// From here the flow joins the password route's user-info request, so the dialog
				// stays open.
				if (access_token !=null) {
					new HttpConnectionUtils(handler, access_token).get("https://pay.wallet.example/api/Account/UserInfo");// 获取用户信息
				} else {
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), GEMApplication.getInstance().getResources().getString(R.string.login_error), Toast.LENGTH_SHORT).show();
				}
			}else {
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
			}
		}
		@Override
		protected void failed(JSONObject jObject) {
			super.failed(jObject);
			if (dialog != null && dialog.isShowing())
				dialog.dismiss();
		}
	};
	/**
	 * Back always opens FirstLoadActivity instead of returning to the previous screen.
	 */
	public void back(View view){
		startActivity(new Intent(LoginActivity.this,FirstLoadActivity.class));
		finish();
	}
}
