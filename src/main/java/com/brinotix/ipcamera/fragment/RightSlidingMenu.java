/*
 * Right sliding menu for account actions, update check, version info and logout. On creation it
 * tries to log in automatically with the stored credentials and shows the account name on success.
 * Each click is handled in onClick, and the clicked id is then passed to switchFragment. Whether
 * an update is offered depends on two static version fields of UpdateService.
 */
package com.brinotix.ipcamera.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinotix.ipcamera.LoginActivity;
import com.brinotix.ipcamera.R;
import com.brinotix.ipcamera.update.UpdateService;
import com.brinotix.ipcamera.widget.RoundedImageView;
import com.brinotix.ipcmera.network.NetworkUtils;
import com.brinotix.ipcmera.network.util.AccountRecord;
import com.brinotix.ipcmera.network.util.ToastDialog;
import com.brinotix.ipcmera.network.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class RightSlidingMenu extends Base implements View.OnClickListener {

	private View faqLayout;
	private View twitterLayout;
	private View feedbackLayout;
	private View updateLayout;
	private View aboutLayout;
	private View logoutLayout;

	private RoundedImageView headImgView;
	private TextView userName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.menu_rigth_fragment, container,
				false);
		headImgView = (RoundedImageView) view
				.findViewById(R.id.menu_head_portrait);
		headImgView.setOnClickListener(this);
		twitterLayout = view.findViewById(R.id.twitter_layout);
		twitterLayout.setOnClickListener(this);
		feedbackLayout = view.findViewById(R.id.feedback_layout);
		feedbackLayout.setOnClickListener(this);
		faqLayout = view.findViewById(R.id.faq_layout);
		faqLayout.setOnClickListener(this);
		updateLayout = view.findViewById(R.id.update_layout);  //Update Layout 
		updateLayout.setOnClickListener(this);
		aboutLayout = view.findViewById(R.id.about_layout); //version Layout
		aboutLayout.setOnClickListener(this);
		logoutLayout = view.findViewById(R.id.logout_layout); //logout Layout
		logoutLayout.setOnClickListener(this);
		userName = (TextView)view.findViewById(R.id.menu_name);

		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // A missing "break" extra counts as false, so auto-login runs unless the activity was
	    // started with break set to true.
	    boolean mBreak = getMyActivity().getIntent().getBooleanExtra("break", false);
	    if(!mBreak){
	      autoLogin();
	    }
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		// Recomputed on every click from UpdateService's static fields. For example, server 5 and
		// local 4 start the update service, while equal values show the up-to-date dialog.
		boolean isUpdate = false;
		
		if (UpdateService.apkServerVersion > UpdateService.apkLocalVersion) { //如果本地版本號小于服務端版本號，則有最新版本，可升級
			isUpdate =true;
		}
		
		switch (id) {
		case R.id.update_layout:
			if (isUpdate) {   //如果有最新版本，則開啟升級服務。
				getActivity().startService(new Intent(getActivity(), UpdateService.class));
			}else{  //沒有最新版本，則提示
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("当前为最新版本，无需更新。").setPositiveButton("确定", null).show();
			}
			break;
		case R.id.about_layout: //關於版本信息
			String aboutStr = "当前版本号：";
			try {
				// Looks up this package's own version name; if the lookup fails, the unknown text
				// is appended instead.
				PackageInfo packageInfo =getApplicationContext().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
				aboutStr += packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				aboutStr += "未知";
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(aboutStr).setPositiveButton("确定", null).show();
			break;
		case R.id.logout_layout:
			logout();
			break;
		}
		// Runs for every clicked id, including update, about and logout, after their own handling.
		switchFragment(id);
	}

	public void switchFragment(int id) {
		setSelected(id);
		switchContent(id);

	}

	private void setSelected(int id) {
	}

	
	 private AccountRecord mAccountRecord;
	 private String mUserAccount;
	 private String mUserPwd;
	 /**
	  * Runs only when both the stored account and the stored password are non-empty. The request
	  * fills the format placeholders with the account and the password passed through Utils.md5.
	  * Success saves the credentials and the uid and sid from the response, then shows the account
	  * name. Failure and timeout only show a toast.
	  */
	 public void autoLogin(){
		 mAccountRecord =new AccountRecord(getActivity());
		 mUserAccount =mAccountRecord.getAccount();
		 mUserPwd =mAccountRecord.getPassword();
		 if (!mUserAccount.isEmpty() && !mUserPwd.isEmpty()) {
			 new NetworkUtils(getApplicationContext(), new NetworkUtils.NetworkCallback() {
					
					@Override
					public void OnPreExecute() {
					}
					
					@Override
					public void OnExecuteSuccess(JSONObject obj) throws JSONException {
						Log.e("rightsliding", "login success!");
						mAccountRecord.saveAccount(mUserAccount);
				          mAccountRecord.savePassword(mUserPwd);
						// getString throws JSONException if uid or sid is missing. In that case
						// the account and password are already saved, but loginSuccess is not
						// reached.
						mAccountRecord.saveUID(obj.getString("uid"));
						mAccountRecord.saveSID(obj.getString("sid"));
						new ToastDialog(getApplicationContext(),R.string.login_ok).show(1000);
						// userName is assigned in onCreateView, so this relies on the view
						// existing when the response arrives.
						loginSuccess();
					}
					@Override
					public void OnExecuteFailure(JSONObject obj) {
						Log.e("rightsliding", "login failure!");
						new ToastDialog(getApplicationContext(),R.string.login_error).show(1000);
					}
					
					@Override
					public void OnTimeOut() {
						Log.e("rightsliding", "login timeout!");
						new ToastDialog(getApplicationContext(),R.string.time_out).show(1000);
					}
				}).request(1, "http://api.example/cloud/user/signin?account=%s&password=%s&apk=APK_ID_PLACEHOLDER", mUserAccount,
		        		Utils.md5(mUserPwd));

		  }
	 }
	 
	 /**
	  * Opens the login screen, clears the host's isExit flag and then finishes the host activity.
	  */
	 public void logout(){
		 Intent intent = new Intent(getActivity(), LoginActivity.class);
         startActivity(intent);
		 getMyActivity().isExit =false;
		 getActivity().finish();
	 }
	 
	 private void loginSuccess(){
		 userName.setText(mUserAccount);
	 }
}
