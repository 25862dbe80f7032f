/*
 * Stands in for the system's side of services in Robolectric tests. service() creates and keeps
 * one controller per service class, and bind() hands that instance's binder to the shadow
 * application. runUntil() repeats step(), which feeds queued start intents to onStartCommand,
 * idles every live looper and destroys services that stopped themselves. The services map, the
 * bound set and the start counter are shared by these calls, so a class must be bound before the
 * app binds it for its bind intents to be skipped. A Host should be built before any receiver is
 * registered, since its constructor drops the LocalBroadcastManager singleton.
 */
package com.mideno.girlsgenerationsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Does the host's part under Robolectric, where startService and bindService start nothing: runs
 * each service that the app starts or binds, one instance per class until it stops itself, and
 * idles the loopers so that broadcasts arrive.
 */
final class Host {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Holds one controller per service class; step removes an entry once its service stops itself,
	 * so the next service() call creates and runs onCreate on a new instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Holds the classes passed to bind(); step uses it to tell the bind intents Robolectric queues
	 * apart from real starts.
	 */
	private final Set<Class<?>> bound = new HashSet<>();
	/**
	 * Shared by all services and incremented before each delivery, so the first onStartCommand
	 * gets 1, the next 2, whatever the class.
	 */
	private int startId;

	/** A new process: no LocalBroadcastManager left from an earlier one. */
	Host() {
		try {
			// Clearing the static field by reflection makes the next getInstance build a new
			// manager. A missing field surfaces as an AssertionError rather than a checked
			// exception.
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The running service of the class, created as the system would. */
	<T extends Service> T service(Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type);
		if (controller == null) {
			// create() runs onCreate before any start or bind reaches the instance, as the system
			// does.
			controller = Robolectric.buildService(type).create();
			services.put(type, controller);
		}
		return type.cast(controller.get());
	}

	/** Runs the service, whose binder then reaches whoever binds it. */
	<T extends Service> T bind(Class<T> type) {
		T service = service(type);
		bound.add(type);
		// The binder comes from one onBind call made here with a fresh intent, not the caller's,
		// and Robolectric returns that binder to every bindService for this component.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type),
				service.onBind(new Intent(app, type)));
		return service;
	}

	/** Delivers the started services' intents and idles the loopers until done holds. */
	void runUntil(Callable<Boolean> done) throws Exception {
		// The limit is ten seconds of wall-clock time. done is checked before each step, so no
		// step runs if it already holds.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			step();
			// The pause gives background threads time to post their results before the next idle.
			Thread.sleep(5);
		}
	}

	void step() throws ClassNotFoundException {
		Intent intent;
		// Each poll removes the intent, so the loop drains everything queued, including starts
		// made by services during this step.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			// Any action-less intent for a bound class is skipped, so starts without an action
			// never reach a bound service.
			if (bound.contains(type) && intent.getAction() == null) {
				continue; // a bind, which Robolectric lists with the starts
			}
			// A service destroyed in an earlier step is recreated here by service(), and flags are
			// always 0.
			service(type).onStartCommand(intent, 0, ++startId);
		}
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Only loopers whose threads are still running are idled.
			if (looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		// The iterator's remove lets entries be dropped while walking the map without a
		// ConcurrentModificationException.
		for (Iterator<ServiceController<? extends Service>> i = services.values().iterator(); i.hasNext();) {
			ServiceController<? extends Service> controller = i.next();
			if (shadowOf(controller.get()).isStoppedBySelf()) {
				controller.destroy();
				i.remove();
			}
		}
	}
}
