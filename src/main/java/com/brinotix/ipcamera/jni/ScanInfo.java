/*
 * Holds one peer found by a scan, with its uid, LAN address and port.
 * IPCameraNative.GetDevicesPeers returns these as an array.
 */
package com.brinotix.ipcamera.jni;

public class ScanInfo {
	private String uid;
	private String lanIP;
	private int port;

	public ScanInfo() {
	}

	public ScanInfo(String uid, String lanIP, int port) {
		this.uid = uid;
		this.lanIP = lanIP;
		this.port = port;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getLanIP() {
		return lanIP;
	}

	public void setLanIP(String lanIP) {
		this.lanIP = lanIP;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
