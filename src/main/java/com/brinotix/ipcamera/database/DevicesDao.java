/*
 * Declares the devices table name and its column names as constants, and binds the inherited
 * data-access base to the DevicesInfo type. It adds nothing beyond passing the context up to the
 * base constructor, so all reading and writing comes from the base.
 */
package com.brinotix.ipcamera.database;

import android.content.Context;

import com.brinotix.ipcamera.jni.DevicesInfo;

public class DevicesDao extends BaseDao<DevicesInfo> {
	public static final String TABLE_NAME = "devices";
	public static final String SERVER_ID = "serverID";
	public static final String LAN_IP = "lanIP";
	public static final String CHANNEL = "channel";
	public static final String BLOCK = "block";
	public static final String PORT = "port";

	public static final String USER_NAME = "userName";
	public static final String USER_PASSWD = "userPasswd";
	public static final String STREAM = "stream";
	public static final String CONNECT_MOD = "connectMod";
	public static final String IS_AUDIO = "isAudio";
	public static final String IS_RECONNECT = "isReconnect";
	public static final String LOGIN_TIME_OUT = "loginTimeOut";

	public DevicesDao(Context mContext) {
		super(mContext);
	}
}
