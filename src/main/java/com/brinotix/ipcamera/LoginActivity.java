/*
 * Signs a user in with an account and password, then opens the main screen. Fields are prefilled
 * from AccountRecord, and the login button follows the agreement checkbox. A tap on the button
 * checks that the account is a phone number or an email and that the password has a valid format,
 * and only then does login send the request through NetworkUtils. On success the account, password
 * and the uid and sid from the JSON reply are stored in AccountRecord, then MainActivity starts
 * and this screen finishes.
 */
package com.brinotix.ipcamera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.brinotix.ipcmera.network.NetworkUtils;
import com.brinotix.ipcmera.network.util.AccountRecord;
import com.brinotix.ipcmera.network.util.ProgressDialogUtil;
import com.brinotix.ipcmera.network.util.ToastDialog;
import com.brinotix.ipcmera.network.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity implements View.OnClickListener {
	private static final String TAG = LoginActivity.class.getSimpleName();
	private EditText accountEdtx;
	private EditText pwdEdtx;
	private CheckBox agreementChbx;
	private Button loginBtn;
	private TextView registerTxtv;
	private TextView breakTxtv;
	private String mUserAccount;
	private String mUserPwd;
	private AccountRecord mAccountRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before findview looks up views and autoGet fills them.
		setContentView(R.layout.activity_login);
		mAccountRecord = new AccountRecord(this);
		findview();
		autoGet();
		super.onCreate(savedInstanceState);
	}

	private void findview() {
		accountEdtx = (EditText) findViewById(R.id.edtx_login_account);
		pwdEdtx = (EditText) findViewById(R.id.edtx_login_pwd);
		agreementChbx = (CheckBox) findViewById(R.id.chbx_user_agreement);
		loginBtn = (Button) findViewById(R.id.btn_login);
		registerTxtv = (TextView) findViewById(R.id.txtv_register);
		breakTxtv = (TextView) findViewById(R.id.txtv_break_pwd);

		agreementChbx.setOnClickListener(this);
		loginBtn.setOnClickListener(this);
		registerTxtv.setOnClickListener(this);
		breakTxtv.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chbx_user_agreement:
			// The checkbox enables or disables the button on each click; its starting state comes
			// from the layout.
			if (agreementChbx.isChecked()) {
				loginBtn.setEnabled(true);
			} else
				loginBtn.setEnabled(false);
			break;
		case R.id.btn_login:
			mUserAccount = accountEdtx.getText().toString();
			mUserPwd = pwdEdtx.getText().toString();

			// Either a phone number or an email passes. The account check runs first, so a bad
			// account hides a bad password.
			if (!Utils.isPhone(mUserAccount) && !Utils.isEmail(mUserAccount)) {
				new ToastDialog(LoginActivity.this, R.string.account_error)
						.show(1000);
			} else if (!Utils.checkPasswordFormat(mUserPwd)) {
				new ToastDialog(LoginActivity.this, R.string.pwd_format_error)
						.show(1000);
			} else
				login();
			break;
		// Finishes this screen and opens MainActivity with a "break" flag set to true.
		case R.id.txtv_break_pwd:
			finish();
			Intent intentBreak = new Intent(this, MainActivity.class);
			intentBreak.putExtra("break", true);
			startActivity(intentBreak);
			break;
		case R.id.txtv_register:
			startActivity(new Intent(this, RegisterActivity.class));
			break;
		}
	}

	/**
	 * OnPreExecute shows a progress dialog, and each of the three outcome callbacks dismisses it.
	 * The password passes through Utils.md5 before it is formatted into the request.
	 */
	public void login() {
		new NetworkUtils(this, new NetworkUtils.NetworkCallback() {

			@Override
			public void OnPreExecute() {
				ProgressDialogUtil.show(
						LoginActivity.this,
						LoginActivity.this.getResources().getString(
								R.string.login_pro_title),
						LoginActivity.this.getResources().getString(
								R.string.login_pro_msg));

			}

			@Override
			public void OnExecuteSuccess(JSONObject result) throws JSONException {
				Log.e(TAG, "login success!");
				// Credentials are saved only after the server accepts them. If the reply lacks
				// "uid" or "sid", getString throws JSONException after account and password are
				// already stored.
				mAccountRecord.saveAccount(mUserAccount);
				mAccountRecord.savePassword(mUserPwd);
				mAccountRecord.saveUID(result.getString("uid"));
				mAccountRecord.saveSID(result.getString("sid"));
				new ToastDialog(LoginActivity.this, R.string.login_ok)
						.show(1000);
				ProgressDialogUtil.dismiss();
				enterMainActivity();
			}

			@Override
			public void OnExecuteFailure(JSONObject result) {
				Log.e(TAG, "login failure!");
				new ToastDialog(LoginActivity.this, R.string.login_error)
						.show(1000);
				ProgressDialogUtil.dismiss();
			}

			@Override
			public void OnTimeOut() {
				Log.e(TAG, "login timeout!");
				new ToastDialog(LoginActivity.this, R.string.time_out)
						.show(1000);
				ProgressDialogUtil.dismiss();
			}
		}).request(
				1,
				"http://api.camcloud.example/cloud/user/signin?account=%s&password=%s&apk=YOUR_APP_KEY",
				mUserAccount, Utils.md5(mUserPwd));
	}

	private void enterMainActivity() {
		Intent detailsIntent = new Intent(this, MainActivity.class);
		startActivity(detailsIntent);
		this.finish();
	}

	/**
	 * Fills both fields only when both stored values are non-empty; otherwise the fields stay as
	 * the layout left them.
	 */
	public void autoGet() {
		this.mUserAccount = this.mAccountRecord.getAccount();
		this.mUserPwd = this.mAccountRecord.getPassword();
		if (!this.mUserAccount.isEmpty() && !this.mUserPwd.isEmpty()) {
			accountEdtx.setText(this.mUserAccount);
			pwdEdtx.setText(this.mUserPwd);

		}
	}

	/**
	 * Delegates sign-out to AccountRecord.Logout.
	 */
	public void logout() {

		this.mAccountRecord.Logout();
	}
}
