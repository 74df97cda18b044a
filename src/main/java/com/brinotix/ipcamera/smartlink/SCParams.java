package com.brinotix.ipcamera.smartlink;

/**
 * The Wi-Fi network and password that SmartLink hands to the camera.
 */
public class SCParams {
	public static String ConnectedSSID;
	public static String ConnectedPasswd;
}
