/*
 * Static JNI entry points into native libraries that handle networking, peers, and audio/video.
 * The class initializer loads the libraries when this class is first used. NetService calls
 * NetInit first and NetUnInit last, and in between it drives peers, state polling, and frame
 * fetching.
 */
package com.brinotix.ipcamera.jni;

public class IPCameraNative {

	static {
		try {
			// Loaded in the order listed. An UnsatisfiedLinkError ends the sequence at the failing
			// library and is only printed, so class initialization still completes.
			System.loadLibrary("p2p");
			System.loadLibrary("ffmpeg");
			System.loadLibrary("faad");
			System.loadLibrary("faac");
			System.loadLibrary("ipc");
			System.loadLibrary("ipc-jni");
		} catch (UnsatisfiedLinkError ule) {
			System.out.println("loadLibrary()," + ule.getMessage());
		}
	}

	/**
	 * NetService treats 0 as success and only logs any other result.
	 */
	public static native int NetInit();

	public static native void NetUnInit();

	public static native int GetNetState();

	public static native int AddServerID(String serverID, int identity);

	public static native int DelServerID(String serverID, int identity);

	public static native int SendAudio(byte[] in);

	public static native int GetVideoFrameWidth();

	public static native int GetVideoFrameHeight();

	/**
	 * Results are compared with the DevicesInfo state codes. AddThread registers a peer on 0, and
	 * the video loop fetches frames only on 1.
	 */
	public static native int GetState(String serverID);

	public static native int StartPlayVideo(String serverID, int codeRate);

	public static native int StopPlayVideo(int state);

	/**
	 * Fills the caller's buffer. NetService sizes it as width*height*2 and treats a return of 0 as
	 * a new frame.
	 */
	public static native int GetVideoFrame(byte[] vpFrame);

	public static native int GetAudioFrame(byte[] paFrame);

	public static native int StartPlayAudio();

	public static native int StopPlayAudio();

	public static native int StartSendAudio();

	public static native int StopSendAudio();

	/**
	 * Also returns 0 on success. NetService passes a 640*360*2 buffer and retries up to five
	 * times.
	 */
	public static native int GetPic(byte[] buf, String serverID);

	public static native void SendCmdTakePhoto(String serverID);

	public static native void SendCmdStartRecord(String serverID);

	public static native void SendCmdStopRecord(String serverID);

	public static native ScanInfo[] GetDevicesPeers();

	public static native String GetIpcVersion(String serverID);

	public static native int SendIpcVersion(String serverID, String version);

	public static native String GetSmartLink(String ssid);

	public static native void ExitSmartlink();

}
