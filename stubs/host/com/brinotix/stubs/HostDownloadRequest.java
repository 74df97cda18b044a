/*
 * Stand-in for the host's download request: Android lets an app with legacy external storage (this
 * one targets SDK 22) download into any folder of the public storage, while Robolectric's request
 * takes only the standard folders. robolectric.properties installs it.
 */
package com.brinotix.stubs;

import android.app.DownloadManager;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.Request.class)
public class HostDownloadRequest extends ShadowDownloadManager.ShadowRequest {
	@RealObject
	private DownloadManager.Request request;

	@Implementation
	@Override
	protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
		setDestinationFromBase(Environment.getExternalStoragePublicDirectory(dirType), subPath);
		return request;
	}
}
