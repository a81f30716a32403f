package com.rennono.ChipmunkSounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Plays Android's part for the tests and the start: binds the cache, runs started services. */
final class Host {
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Statics outlive a test in Robolectric's sandbox; AsyncTasks run inline, results on idle. */
	static void reset() {
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cachesByName", null);
		Audio120756_PlaylistManager.setCurrentPlaylist(null);
		DownloadPolicy.allowed = true;
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The service that Audio120756's bindService gets. */
	static ServiceController<AudioCacheService> bindCache() {
		ServiceController<AudioCacheService> cache = Robolectric.buildService(AudioCacheService.class).create();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class), cache.get().onBind(null));
		return cache;
	}

	/** Launches the list screen and lets the services it starts run. */
	static ActivityController<Audio120756> launch() throws Exception {
		ActivityController<Audio120756> controller = Robolectric.buildActivity(Audio120756.class).setup();
		runStartedServices();
		return controller;
	}

	/** Runs every started IntentService until none is left; AudioCacheService is only bound here. */
	static void runStartedServices() throws Exception {
		idle();
		for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; idle()) {
			Class<?> service = Class.forName(intent.getComponent().getClassName());
			if (service != AudioCacheService.class) {
				run(service.asSubclass(IntentService.class), intent);
			}
		}
	}

	static <T extends IntentService> T run(Class<T> service, Intent intent) {
		ServiceController<T> controller = Robolectric.buildService(service, intent).create().startCommand(0, 1);
		shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
		idle();
		controller.destroy();
		return controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The local broadcasts of these actions, as they come. */
	static List<Intent> listen(String... actions) {
		final List<Intent> received = new ArrayList<>();
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter(actions));
		return received;
	}

	static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	static List<String> actions(List<Intent> intents) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : intents) {
			actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return actions;
	}

	/** An HTTP server on 127.0.0.1; the URL of path on it. */
	static String serve(String path, HttpHandler handler) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(path, handler);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}
}
