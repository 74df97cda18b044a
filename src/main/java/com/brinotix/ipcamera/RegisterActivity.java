/*
 * Registers a user account in two chained network requests. The click handler first checks locally
 * that the account is a phone number or an email and that the password has the right format.
 * registerCheck then asks the server whether the account exists. On success, registerUserAccount
 * sends the signup with the MD5 hash of the password and a language code. The progress dialog
 * opens in the first request's OnPreExecute and stays up into the second request, whose
 * OnPreExecute is empty. Every outcome except the hand-off from check to signup dismisses it.
 */
package com.brinotix.ipcamera;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.brinotix.ipcmera.network.NetworkUtils;
import com.brinotix.ipcmera.network.util.ProgressDialogUtil;
import com.brinotix.ipcmera.network.util.ToastDialog;
import com.brinotix.ipcmera.network.util.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends Activity {
	
	private static final String TAG = RegisterActivity.class.getSimpleName();
	
	private Button registerBtn;
	private EditText phoneEdtx, pwdEdtx;

	private String mUserAccount, mUserPwd;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView adds content, or Android throws,
		// so the title bar is removed first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_register);
		findView();
		super.onCreate(savedInstanceState);
	}
	
	private void findView() {
		phoneEdtx = (EditText) findViewById(R.id.edtx_register_phone);
		pwdEdtx = (EditText) findViewById(R.id.edtx_register_pwd);
		registerBtn = (Button) findViewById(R.id.btn_register);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mUserAccount = phoneEdtx.getText().toString();
				mUserPwd = pwdEdtx.getText().toString();
				// The account is rejected only when it is neither a phone number nor an email, so
				// passing either test is enough.
				if(!Utils.isPhone(mUserAccount) && !Utils.isEmail(mUserAccount)) {
					new ToastDialog(RegisterActivity.this, R.string.account_error).show(1000);
					return;
				}				
				if(!Utils.checkPasswordFormat(mUserPwd)) {
					new ToastDialog(RegisterActivity.this, R.string.pwd_format_error).show(1000);
					return;
				}		
				registerCheck();
			}
		});
	}
	
	public void onActivityBack(View v) {
		finish();
	}

	/**
	 * method brief: check user name whether has existed
	 */
	public void registerCheck() {
		NetworkUtils nu = new NetworkUtils(this, new NetworkUtils.NetworkCallback() {
			
			@Override
			public void OnPreExecute() {
				ProgressDialogUtil.show(RegisterActivity.this, getResources().getString(R.string.register_pro_title), 
										getResources().getString(R.string.register_pro_msg));
			}
			
			@Override
			public void OnExecuteSuccess(JSONObject result) throws JSONException {
				// The progress dialog is not dismissed here because the signup request that
				// follows keeps using it.
				registerUserAccount();
			}

			@Override
			public void OnExecuteFailure(JSONObject result) throws JSONException {
				// getInt throws JSONException if the response has no "rs" field. Only code 101
				// shows a message to the user; any other code is just logged before the dialog
				// closes.
				int rs = result.getInt("rs");
				Log.e(TAG, "check user name: failure! rs: " + rs);
				if(rs == 101) {	//用户名已存在
					new ToastDialog(RegisterActivity.this, R.string.register_error_account_exist).show(1000);
				}
				ProgressDialogUtil.dismiss();
			}

			@Override
			public void OnTimeOut() {
				Log.e(TAG, "check user name: time out!");
				new ToastDialog(RegisterActivity.this, R.string.time_out).show(1000);
				ProgressDialogUtil.dismiss();
			}
		});
		// mUserAccount fills the %s placeholder of the format string.
		nu.request(1, "http://api.example/cloud/user/check?account=%s&apk=YOUR_APK_KEY", mUserAccount);
	}
	
	/**
	 * method brief: register user's account
	 */
	public void registerUserAccount() {
		String lang = Locale.getDefault().toString();
		// language code sent to the server: 1 simplified Chinese, 2 traditional Chinese, 3 other
		int data = 3;
		// Locale.toString gives language_COUNTRY, for example "zh_TW", which maps to 2. A locale
		// that also carries a script, such as "zh_CN_#Hans", matches neither string and falls
		// through to 3.
		if(lang.equals("zh_CN"))
			data = 1;
		else if(lang.equals("zh_TW"))
			data = 2;
		NetworkUtils nu = new NetworkUtils(this, new NetworkUtils.NetworkCallback() {
			
			@Override
			public void OnPreExecute() {
			}
			
			@Override
			public void OnExecuteSuccess(JSONObject result) throws JSONException {
				int rs = result.getInt("rs");
				Log.e(TAG, "register success! rs: " + rs);
				new ToastDialog(RegisterActivity.this, R.string.register_ok).show(1000);
				ProgressDialogUtil.dismiss();
				// Only a successful signup closes this activity; on failure or timeout the user
				// stays on the form and can try again.
				finish();
			}

			@Override
			public void OnExecuteFailure(JSONObject result) throws JSONException {
				int rs = result.getInt("rs");
				Log.e(TAG, "register failure! rs: " + rs);
				new ToastDialog(RegisterActivity.this, R.string.register_error).show(1000);
				ProgressDialogUtil.dismiss();
			}

			@Override
			public void OnTimeOut() {
				Log.e(TAG, "register timeout!");
				new ToastDialog(RegisterActivity.this, R.string.time_out).show(1000);
				ProgressDialogUtil.dismiss();
			}
		});
		// The password goes out as the MD5 output of Utils.md5, never as typed, and the language
		// code fills %d.
		nu.request(1, "http://api.example/cloud/user/signup?account=%s&password=%s&lang=%d&apk=YOUR_APK_KEY", mUserAccount, 
				Utils.md5(mUserPwd), data);
	}
}
