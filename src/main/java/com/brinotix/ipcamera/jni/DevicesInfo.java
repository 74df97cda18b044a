/*
 * Plain holder for one camera's connection settings, plus two runtime fields: a preview bitmap and
 * a state code. The constructor or the setters fill the settings, and NetService.addDevicesData
 * writes them to the database. CheckStateThread rewrites state and preview on every poll.
 * PlayVideoThread reads serverID and stream to start and stop playback.
 */
package com.brinotix.ipcamera.jni;

import android.graphics.Bitmap;

public class DevicesInfo {
	private String serverID = null;
	private int connectMod;
	private int isReconnect;
	private String userName = null;
	private String userPasswd = null;
	private int loginTimeOut;
	private int channel;
	private int stream;
	private int isAudio;
	private int block;
	/**
	 * Public and reachable without the getters. It starts as the literal "lanIP" only with the
	 * no-arg constructor. The full constructor overwrites it, and addDevicesData passes null.
	 */
	public String lanIP = "lanIP";
	public int port;

	/**
	 * CheckStateThread creates this lazily as a 640x360 RGB_565 bitmap. After that it refills the
	 * same bitmap in place rather than replacing it.
	 */
	private Bitmap preview;
	/**
	 * -1 means not yet polled. On its first pass CheckStateThread turns -1 into 2 without asking
	 * the native layer.
	 */
	private int state = -1; // 0-offline  1-online   2-connecting   3-connect error

	public DevicesInfo() {
	}

	/**
	 * Each argument is stored as given, with no checks. Argument order matters because all the
	 * ints sit next to each other.
	 */
	public DevicesInfo(String serverID, int connectMod, int isReconnect,
			String userName, String userPasswd, int loginTimeOut, int channel,
			int stream, int isAudio, int block, String lanIP, int port) {
		this.serverID = serverID;
		this.connectMod = connectMod;
		this.isReconnect = isReconnect;
		this.userName = userName;
		this.userPasswd = userPasswd;
		this.loginTimeOut = loginTimeOut;
		this.channel = channel;
		this.stream = stream;
		this.isAudio = isAudio;
		this.block = block;
		this.lanIP = lanIP;
		this.port = port;
	}

	public int getBlock() {
		return block;
	}

	public void setBlock(int block) {
		this.block = block;
	}

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public int getConnectMod() {
		return connectMod;
	}

	public void setConnectMod(int connectMod) {
		this.connectMod = connectMod;
	}

	public int getIsReconnect() {
		return isReconnect;
	}

	public void setIsReconnect(int isReconnect) {
		this.isReconnect = isReconnect;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserPasswd() {
		return userPasswd;
	}

	public void setUserPasswd(String userPasswd) {
		this.userPasswd = userPasswd;
	}

	public int getLoginTimeOut() {
		return loginTimeOut;
	}

	public void setLoginTimeOut(int loginTimeOut) {
		this.loginTimeOut = loginTimeOut;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	/**
	 * Besides being a setting, stream is passed as the code rate to StartPlayVideo and as the
	 * argument to StopPlayVideo. reStartPlay overwrites it with the new code.
	 */
	public int getStream() {
		return stream;
	}

	public void setStream(int stream) {
		this.stream = stream;
	}

	public int getIsAudio() {
		return isAudio;
	}

	public void setIsAudio(int isAudio) {
		this.isAudio = isAudio;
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

	public Bitmap getPreview() {
		return preview;
	}

	public void setPreview(Bitmap preview) {
		this.preview = preview;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

}
