package com.zalletia.belnenex.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The host's part for the app's services, as Robolectric creates none by itself: each is created
 * through its real class as Android would, a bound one with its real onBind handed to the app's
 * bindService, a started one given its start command and destroyed when the app stops it.
 */
public class ServiceHost {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
	private int startId;

	/** Creates the service that the app binds, so that its bindService gets the real binder. */
	public <T extends Service> T bind(Class<T> type) {
		Intent intent = new Intent(app, type);
		ServiceController<T> service = Robolectric.buildService(type, intent).create();
		// A second bind of the same class replaces the earlier instance, which is unbound and
		// destroyed, so at most one instance per class stays in the map, as on Android.
		ServiceController<?> before = running.put(type.getName(), service);
		if (before != null) {
			before.unbind().destroy();
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.get().onBind(intent));
		return service.get();
	}

	/**
	 * Ends the services that have stopped themselves or that the app has stopped, then runs those it
	 * has started, since the last call.
	 */
	public void serve() {
		// The iterator is used so entries can be removed while walking the map.
		for (Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext();) {
			ServiceController<?> service = it.next();
			if (shadowOf(service.get()).isStoppedBySelf()) {
				it.remove();
				service.destroy();
			}
		}
		// Stops are handled before starts, so a service stopped and started again since the last
		// call is destroyed and then created anew.
		for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null;) {
			ServiceController<?> service = running.remove(name(intent));
			if (service != null) {
				service.destroy();
			}
		}
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
			ServiceController<? extends Service> service = running.get(name(intent));
			if (service == null) {
				try {
					service = Robolectric.buildService(Class.forName(name(intent)).asSubclass(Service.class), intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				running.put(name(intent), service);
			}
			// startId is shared by all services and only grows, so the first start gets 1 and each
			// later one gets a higher id.
			service.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/** The running service of that class, or null. */
	public <T extends Service> T get(Class<T> type) {
		ServiceController<?> service = running.get(type.getName());
		return service == null ? null : type.cast(service.get());
	}

	/** Unbinds and destroys every service, as the system does when the app goes. */
	public void stop() {
		for (ServiceController<?> service : running.values()) {
			service.unbind().destroy();
		}
		// The map is cleared after the loop, because removing inside a for-each would throw
		// ConcurrentModificationException.
		running.clear();
	}

	/** The service class that an intent names, or that the manifest resolves it to. */
	private String name(Intent intent) {
		if (intent.getComponent() != null) {
			return intent.getComponent().getClassName();
		}
		// An intent with no component is matched against the manifest's services.
		return app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
	}
}
