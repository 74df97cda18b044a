/*
 * Stand-in for the host's part that Robolectric leaves out: Robolectric only records startService
 * and hands bindService a null binder. Like Android, this creates each service once, delivers each
 * start command to it on the main thread and binds that same instance; a service that is stopped
 * (stopService) or stops itself (stopSelf, through Stopping) gets onDestroy on the main thread and is
 * forgotten, so the next start or bind creates a new one. robolectric.properties installs both.
 */
package com.brinotix.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ServiceHost extends ShadowContextImpl {
	private static final Map<String, Service> services = new HashMap<>();
	private static Application owner;
	private static int startId;

	@Implementation
	@Override
	protected ComponentName startService(Intent intent) {
		final Intent command = new Intent(intent);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				service(command.getComponent()).onStartCommand(command, 0, ++startId);
			}
		});
		return super.startService(intent);
	}

	@Implementation
	@Override
	protected boolean stopService(Intent intent) {
		stop(intent.getComponent().getClassName(), null);
		return super.stopService(intent);
	}

	@Implementation
	@Override
	protected boolean bindService(Intent intent, ServiceConnection conn, int flags) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(),
				service(intent.getComponent()).onBind(intent));
		return super.bindService(intent, conn, flags);
	}

	/** The running instance of a service of this application, or null. */
	public static <T extends Service> T get(Class<T> cls) {
		if (owner != RuntimeEnvironment.getApplication()) {
			owner = RuntimeEnvironment.getApplication();
			services.clear();
		}
		return cls.cast(services.get(cls.getName()));
	}

	/** Destroys and forgets the running service of that name, if it is instance or instance is null. */
	private static void stop(final String name, final Service instance) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Service service = services.get(name);
				if (service != null && (instance == null || instance == service)) {
					services.remove(name);
					service.onDestroy();
				}
			}
		});
	}

	@Implements(Service.class)
	public static class Stopping extends ShadowService {
		@RealObject
		private Service service;

		@Implementation
		@Override
		protected void stopSelf() {
			super.stopSelf();
			stop(service.getClass().getName(), service);
		}
	}

	private static Service service(ComponentName name) {
		try {
			Class<? extends Service> cls = Class.forName(name.getClassName()).asSubclass(Service.class);
			Service service = get(cls);
			if (service == null) {
				ServiceController<? extends Service> controller = Robolectric.buildService(cls);
				service = controller.get();
				services.put(cls.getName(), service);
				controller.create();
			}
			return service;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
