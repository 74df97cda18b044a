/*
 * Stores login details (account, password, UID, SID, DID) in one private SharedPreferences file
 * and reads each back with a default when absent. No values are cached in fields: every method
 * reopens the same named file through the held Context, so separate instances see the same data.
 * The password is passed through Utils.pwdConvert both before saving and after reading.
 */
package com.brinotix.ipcmera.network.util;

import android.content.Context;
import android.content.SharedPreferences;

public class AccountRecord {

	public static final String RECORD_FILE_NAME = "RECORD_FILE_NAME";
	public static final String USR_ACCOUNT = "USR_ACCOUNT";
	public static final String USR_PASSWRD = "USR_PASSWRD";
	public static final String USR_UID = "USR_UID";
	public static final String USR_SID = "USR_SID";
	public static final String USR_DID = "USR_DID";

	Context mContext;

	public AccountRecord(Context context) {
		mContext = context;
	}

	/**
	 * One editor removes all five keys in a single commit, so afterwards the getters return "" or
	 * 0.
	 */
	public void Logout() {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		sp.edit().remove(USR_PASSWRD).remove(USR_ACCOUNT).remove(USR_UID)
				.remove(USR_SID).remove(USR_DID).commit();

	}

	public String getAccount() {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		// Gives "" when nothing was saved or after Logout.
		return sp.getString(USR_ACCOUNT, "");
	}

	public String getPassword() {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		String strPwdMD5 = sp.getString(USR_PASSWRD, "");
		// An empty value is returned as is rather than converted, so a missing password reads back
		// as "".
		if(!strPwdMD5.isEmpty()) {
			strPwdMD5 = Utils.pwdConvert(strPwdMD5);
		}
		return strPwdMD5;
	}

	public String getUID() {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		return sp.getString(USR_UID, "");
	}

	public String getSID() {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		return sp.getString(USR_SID, "");
	}

	/**
	 * An unset DID reads as 0, so 0 cannot be told apart from a saved 0.
	 */
	public Long getDID() {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		return sp.getLong(USR_DID, 0);
	}

	public void saveAccount(String account) {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		// commit writes synchronously and returns only once the value is stored.
		sp.edit().putString(USR_ACCOUNT, account).commit();
	}

	public void savePassword(String password) {
		// The converted form is what gets stored, not the argument.
		String strPwdMD5 = Utils.pwdConvert(password);
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		sp.edit().putString(USR_PASSWRD, strPwdMD5).commit();
	}

	public void saveUID(String UID) {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		sp.edit().putString(USR_UID, UID).commit();
	}

	public void saveSID(String SID) {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		sp.edit().putString(USR_SID, SID).commit();
	}

	public void saveDID(long DID) {
		SharedPreferences sp = mContext.getSharedPreferences(RECORD_FILE_NAME,
				Context.MODE_PRIVATE);
		sp.edit().putLong(USR_DID, DID).commit();
	}

}
