/*
 * Stand-in for the host's download manager, which Robolectric's only records: like Android, it
 * fetches each enqueued request's URI (through the JVM's proxy setting) off the main thread, writes
 * the body to the request's destination and then sends ACTION_DOWNLOAD_COMPLETE with the download's
 * id on the main thread, also when the fetch fails. Request gives the destination Android gives an
 * app with legacy external storage (this one targets SDK 22): the folder dirType under the external
 * storage. robolectric.properties installs both.
 */
package com.brinotix.stubs;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class HostDownloads extends ShadowDownloadManager {

	@Implementation
	@Override
	protected long enqueue(DownloadManager.Request request) {
		final long id = super.enqueue(request);
		Request shadow = Shadow.extract(request);
		final Uri uri = shadow.getUri();
		final File file = new File(shadow.getDestination().getPath());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(uri.toString()).openStream()) {
					file.getParentFile().mkdirs();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				} catch (Exception e) {
					e.printStackTrace();
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
								.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
					}
				});
			}
		}).start();
		return id;
	}

	@Implements(DownloadManager.Request.class)
	public static class Request extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		private DownloadManager.Request request;

		@Implementation
		@Override
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
			return request;
		}
	}
}
