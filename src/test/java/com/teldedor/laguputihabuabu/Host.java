package com.teldedor.laguputihabuabu;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Android's part between the app's components, which Robolectric leaves out: each recorded start of
 * a service runs in the one instance of the real service class that it names, bindService is handed
 * that instance's own binder, and the main looper runs the broadcasts. A Host starts as a new
 * process would, with the app's static state cleared. It also serves the tracks that the app
 * downloads, on this machine.
 */
final class Host implements AutoCloseable {
	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final Set<Intent.FilterComparison> binds = new HashSet<>();
	private HttpServer server;
	/** Opened by a test to let the slow track go on past its first bytes. */
	final CountDownLatch slowTrackGate = new CountDownLatch(1);
	private int startId;
	/** A service whose starts wait, as on a slow device, until release(). */
	Class<?> held;
	private final List<Intent> waiting = new ArrayList<>();

	Host(Class<?>... boundServices) {
		try {
			for (Class<?> type : new Class<?>[] {AudioCacheService.class, AudioService.class,
					Audioplayer_1589207104_3534968144_PlaylistManager.class, Audioplayer_1595873376_2bb878ad63_PlaylistManager.class,
					Audioplayer_1595874037_1613bcde29_PlaylistManager.class}) {
				for (Field field : type.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
						field.setAccessible(true);
						field.set(null, null);
					}
				}
			}
			Field broadcastManager = LocalBroadcastManager.class.getDeclaredField("mInstance");
			broadcastManager.setAccessible(true);
			broadcastManager.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		for (Class<?> type : boundServices) {
			Intent intent = new Intent(app, type);
			binds.add(new Intent.FilterComparison(intent));
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
					intent.getComponent(), controller(type.getName()).get().onBind(intent));
		}
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T service(Class<T> type) {
		return (T) controller(type.getName()).get();
	}

	private ServiceController<? extends Service> controller(String className) {
		ServiceController<? extends Service> controller = services.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(className, controller);
		}
		return controller;
	}

	/** Runs the recorded starts and the main looper until the condition holds, for ten seconds at most. */
	void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				if (held != null && intent.getComponent().getClassName().equals(held.getName())) {
					waiting.add(intent);
				// Robolectric records a bind as a start too.
				} else if (!binds.contains(new Intent.FilterComparison(intent))) {
					controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
				}
			}
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) { return; }
			if (System.currentTimeMillis() > end) { throw new AssertionError("timed out"); }
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the held starts go, in their order. */
	void release() {
		held = null;
		for (Intent intent : waiting) {
			app.startService(intent);
		}
		waiting.clear();
	}

	/** Serves /track.mp3 (audio), /slow.mp3 (audio held after its first bytes), /page (HTML); 404 for the rest. */
	String serve(String path) throws IOException {
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", exchange -> {
				String name = exchange.getRequestURI().getPath();
				boolean audio = name.endsWith(".mp3");
				exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
				if (!audio && !name.equals("/page")) {
					exchange.sendResponseHeaders(404, -1);
				} else if (exchange.getRequestMethod().equals("HEAD")) {
					exchange.sendResponseHeaders(200, -1);
				} else {
					exchange.sendResponseHeaders(200, 0);
					try (OutputStream out = exchange.getResponseBody()) {
						out.write(new byte[1000]);
						out.flush();
						if (name.equals("/slow.mp3")) {
							slowTrackGate.await();
						}
						out.write(new byte[1000]);
					} catch (InterruptedException e) {
						throw new IOException(e);
					}
				}
				exchange.close();
			});
			server.start();
		}
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		slowTrackGate.countDown();
		if (server != null) {
			server.stop(0);
		}
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		// Starts that the ended process asked for and never ran go with it.
		while (shadowOf(app).getNextStartedService() != null) { }
	}
}
