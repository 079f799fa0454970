package com.valdelio.lgurossaoflnmp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host in tests: starts services the way the system does, keeps one running
 * instance a service class, collects local broadcasts and serves HTTP on 127.0.0.1.
 */
final class Host {
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
	private int startId;
	private boolean listening;

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Collects the local broadcasts of these actions. The first call drops the LocalBroadcastManager
	 * that an earlier test's application left, with its receivers.
	 */
	Host listen(String... actions) {
		if (!listening) {
			try {
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			listening = true;
		}
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions)
			filter.addAction(action);
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		return this;
	}

	List<Intent> broadcasts() {
		return broadcasts;
	}

	/** Waits until a broadcast of that action came, and returns the first. */
	Intent await(final String action) {
		waitUntil(() -> find(action) != null);
		return find(action);
	}

	Intent find(String action) {
		for (Intent intent : broadcasts)
			if (intent.getAction().equals(action))
				return intent;
		return null;
	}

	/** Starts the intent's service (the running instance, if there is one), as startService does. */
	@SuppressWarnings("unchecked")
	<T extends Service> T start(Intent intent) {
		Class<T> type;
		try {
			type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
		ServiceController<T> controller = (ServiceController<T>) services.get(type);
		if (controller == null) {
			controller = Robolectric.buildService(type, intent).create();
			services.put(type, controller);
		}
		controller.withIntent(intent).startCommand(0, ++startId);
		return controller.get();
	}

	/** Starts every service that the app asked for since the last call. */
	void runStartedServices() {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null)
			start(intent);
	}

	/** Idles the main looper, starting asked-for services, until the condition holds (5 s at most). */
	void waitUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			runStartedServices();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Serves each path's body with its content type; an unknown path answers 404. */
	static HttpServer serve(final Map<String, Object[]> routes) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Object[] route = routes.get(exchange.getRequestURI().getPath());
			if (route == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] body = (byte[]) route[1];
				exchange.getResponseHeaders().set("Content-Type", (String) route[0]);
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					// A third entry sends the body slowly: 1 KiB, then that many milliseconds' pause.
					for (int at = 0; at < body.length; at += 1024) {
						out.write(body, at, Math.min(1024, body.length - at));
						out.flush();
						if (route.length > 2)
							Thread.sleep((Integer) route[2]);
					}
				} catch (InterruptedException | IOException e) {
					// The client went away.
				}
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	static String url(HttpServer server, String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static Map<String, Object[]> routes() {
		return new HashMap<>();
	}
}
