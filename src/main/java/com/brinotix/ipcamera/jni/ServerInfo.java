/*
 * Plain holder for four server settings, set through the constructor or the setters and read back
 * with the getters. The constructor stores its arguments in a different order from its parameter
 * list, but it assigns all four.
 */
package com.brinotix.ipcamera.jni;

public class ServerInfo {
	private int nvsNum;
	private String p2pIp = null;
	/**
	 * A short, so values above 32767 do not fit. A cast of 40000 would store -25536.
	 */
	private short port;
	private int registerTimeOut;

	public ServerInfo() {
	}

	public ServerInfo(int nvsNum, String p2pIp, short port, int registerTimeOut) {
		this.p2pIp = p2pIp;
		this.port = port;
		this.nvsNum = nvsNum;
		this.registerTimeOut = registerTimeOut;
	}

	public int getRegisterTimeOut() {
		return registerTimeOut;
	}

	public void setRegisterTimeOut(int registerTimeOut) {
		this.registerTimeOut = registerTimeOut;
	}

	public String getP2pIp() {
		return p2pIp;
	}

	public void setP2pIp(String p2pIp) {
		this.p2pIp = p2pIp;
	}

	public short getPort() {
		return port;
	}

	public void setPort(short port) {
		this.port = port;
	}

	public int getNvsNum() {
		return nvsNum;
	}

	public void setNvsNum(int nvsNum) {
		this.nvsNum = nvsNum;
	}

}
