/*
 * Drives AudioCacheService through start intents and its binder against a local HTTP server. The
 * tests check its local broadcasts, the files it caches or deletes and the map files it writes.
 * setUp resets statics, creates the service and records every AudioCache broadcast. It also serves
 * 150000 bytes of 7s for any .mp3 path, an HTML page for other paths and a 404 for paths under
 * /missing. Started IntentServices such as the loader and FileDownloader run only when
 * Host.runStartedServices or Host.run is called.
 */
package com.rennono.ChipmunkSounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * P is the prefix of every action and extra name the service uses.
	 */
	static final String P = "com.example.ChipmunkSounds.";
	static final byte[] SOUND = new byte[150000];
	ServiceController<AudioCacheService> controller;
	AudioCacheService service;
	List<Intent> got;
	String server;

	@Before
	public void setUp() throws Exception {
		Host.reset();
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		got = Host.listen(P + "AudioCache.broadcast.DOWNLOADING", P + "AudioCache.broadcast.DOWNLOADED", P + "AudioCache.broadcast.ALREADY_IN_CACHE",
			P + "AudioCache.broadcast.ERROR", P + "AudioCache.broadcast.DELETED", P + "AudioCache.broadcast.SAVED",
			P + "AudioCache.broadcast.LOADED", P + "AudioCache.broadcast.STATUS_CHANGE");
		server = Host.serve("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			exchange.getResponseHeaders().add("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
			byte[] body = path.endsWith(".mp3") ? SOUND : "<html></html>".getBytes();
			exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}) + "sounds/";
		Arrays.fill(SOUND, (byte) 7);
	}

	/**
	 * Sends one start command whose single extra is a String or a Boolean. It then runs the
	 * IntentServices that command started, so their broadcasts land in got.
	 */
	void start(String action, String extra, Object value) throws Exception {
		Intent intent = new Intent(P + "AudioCache.action." + action);
		if (value instanceof String) {
			intent.putExtra(P + "extra." + extra, (String) value);
		} else {
			intent.putExtra(P + "extra." + extra, (Boolean) value);
		}
		got.clear();
		controller.withIntent(intent).startCommand(0, 1);
		Host.runStartedServices();
	}

	void download(String uri) throws Exception {
		// FLAG_IMMUTABLE keeps the autoplay broadcast intent fixed. The first test expects its
		// "autoplay" action as the first app-wide broadcast after the download.
		PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
		got.clear();
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
			.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplay)).startCommand(0, 1);
		Host.runStartedServices();
	}

	/**
	 * got is cleared after the switch so its LOADED or ERROR broadcasts don't mix with the test's
	 * own.
	 */
	void switchTo(String filename) throws Exception {
		service.switchToFile(filename, true);
		Host.runStartedServices();
		got.clear();
	}

	File file(String name, byte[] content) throws Exception {
		File file = new File(Host.app().getFilesDir(), name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(content);
		}
		return file;
	}

	@Test
	public void downloadKeepsTheFileAndSavesTheMap() throws Exception {
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Integer> progress = new ArrayList<>();
		// On each FileDownloader PROGRESS broadcast this reads the download notification's current
		// progress. The last value should equal the 150000 bytes served.
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				progress.add(shadowOf(shadowOf(notifications).getNotification(R.id.audio_download_notification)).getProgress());
			}
		}, Host.filter(P + "FileDownloader.broadcast.PROGRESS"));
		switchTo("cache.json");
		download(server + "nut.mp3");
		assertArrayEquals(SOUND, Files.readAllBytes(new File(service.getCachedPath(server + "nut.mp3")).toPath()));
		assertEquals(CacheItem.State.DOWNLOADED, service.getItem(server + "nut.mp3").state);
		assertTrue(service.isCached(server + "nut.mp3"));
		assertTrue(Host.actions(got).containsAll(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED")));
		// The map is read back from cache.json, showing that SAVED reflects a write to disk.
		assertTrue(AudioCacheMap.read(Host.app().getFileStreamPath("cache.json"), 8).isCached(server + "nut.mp3"));
		assertEquals(SOUND.length, (int) progress.get(progress.size() - 1));
		assertEquals("autoplay", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());

		// A second request for a cached URI only reports the status and ALREADY_IN_CACHE, and the
		// service leaves the foreground.
		download(server + "nut.mp3");
		assertEquals(Arrays.asList("STATUS_CHANGE", "ALREADY_IN_CACHE"), Host.actions(got));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadRefusesHtmlHttpErrorsAndWhenNotAllowed() throws Exception {
		// "page" is answered with HTML, and the "missing" URL with a 404. Both must end in ERROR
		// with no file left at the cached path.
		for (String uri : new String[] { server + "page", server.replace("sounds", "missing") + "nut.mp3" }) {
			download(uri);
			assertEquals(CacheItem.State.ERROR, service.getItem(uri).state);
			assertTrue(Host.actions(got).contains("ERROR"));
			assertFalse(new File(service.getCachedPath(uri)).exists());
		}
		// With downloads disallowed, requestDownload returns false straight away.
		DownloadPolicy.allowed = false;
		assertFalse(service.requestDownload(server + "nut.mp3", false, false, null));
	}

	@Test
	public void stoppingTheDownloaderMidFileCancelsIt() throws Exception {
		CountDownLatch sent = new CountDownLatch(1);
		CountDownLatch stopped = new CountDownLatch(1);
		// The server declares 300000 bytes but sends only the first 150000. It then blocks until
		// the downloader has been destroyed, so the stop happens mid-file.
		String uri = Host.serve("/slow.mp3", exchange -> {
			exchange.sendResponseHeaders(200, SOUND.length * 2);
			exchange.getResponseBody().write(SOUND);
			exchange.getResponseBody().flush();
			sent.countDown();
			try {
				stopped.await(10, TimeUnit.SECONDS);
				exchange.getResponseBody().write(SOUND);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			exchange.close();
		});
		service.download(uri);
		// FileDownloader is built from the intent the service started and is run by hand so it can
		// be destroyed while reading.
		ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, shadowOf(Host.app()).getNextStartedService()).create().startCommand(0, 1);
		sent.await(10, TimeUnit.SECONDS);
		downloader.destroy();
		stopped.countDown();
		((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
		Host.idle();
		assertEquals(CacheItem.State.CANCELLED, service.getItem(uri).state);
		assertFalse(new File(service.getCachedPath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFileOrReportsWhyNot() throws Exception {
		File file = file("nut.mp3", SOUND);
		// Setting the path on currentMap directly skips any download. The item must also be
		// retained so that DELETE has a file to remove.
		service.currentMap.setCachedPath("nut", file.getPath());
		service.setItemRetained("nut", true);
		start("DELETE", "FROM_URI", "nut");
		assertFalse(file.exists());
		assertTrue(Host.actions(got).contains("DELETED"));
		assertFalse(service.getItem("nut").retained);
		// Deleting clears the retained flag and moves the item back to READY.
		assertEquals(CacheItem.State.READY, service.getItem("nut").state);

		assertFalse(service.deleteCachedFile("unknown"));

		// A folder that still holds a file can't be deleted this way. The ERROR broadcast carries
		// the unable_to_delete_file message with the folder's path.
		File folder = new File(Host.app().getFilesDir(), "folder");
		folder.mkdir();
		file("folder/inside", SOUND);
		service.currentMap.setCachedPath("folder", folder.getPath());
		service.setItemRetained("folder", true);
		start("DELETE", "FROM_URI", "folder");
		assertEquals(Host.app().getString(R.string.unable_to_delete_file, folder.getPath()), got.get(got.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));

		File acorn = file("acorn.mp3", SOUND);
		service.currentMap.setCachedPath("acorn", acorn.getPath());
		service.setItemRetained("acorn", true);
		assertTrue(service.deleteCachedFile("acorn"));
		// The deletion and its DELETED broadcast are expected to have happened by the time the
		// service is destroyed.
		controller.destroy();
		assertFalse(acorn.exists());
		assertTrue(Host.actions(got).contains("DELETED"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void boundClientChangesItemsAndAFullMapEvicts() throws Exception {
		// A bound client reaches the service through ServiceBinder and uses it as a CacheManager.
		CacheManager cache = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
		cache.updateItem("nut", 7, CacheItem.State.QUEUED);
		Host.idle();
		assertEquals(7, cache.getItem("nut").value);
		// Updating an item broadcasts STATUS_CHANGE with the new state's name. Idling the main
		// looper delivers it.
		assertEquals("QUEUED", got.get(0).getStringExtra(P + "extra.STATUS"));

		// After switching to this map, adding "new" evicts "nut" and "old" and deletes old's file.
		// Retained "kept" stays.
		AudioCacheService.registerMap("small.json", new AudioCacheMap(2, null));
		switchTo("small.json");
		File old = file("old.mp3", SOUND);
		cache.setItemRetained("kept", true);
		service.currentMap.setCachedPath("old", old.getPath());
		cache.setItemStatus("new", CacheItem.State.QUEUED);
		Host.idle();
		assertFalse(old.exists());
		assertFalse(cache.hasItem("nut") || cache.hasItem("old"));
		assertTrue(cache.hasItem("kept") && cache.hasItem("new"));
		assertTrue(Host.actions(got).contains("DELETED"));
	}

	@Test
	public void saveThenLoadGivesTheItemsBackAndMergeDeletesTheOtherFile() throws Exception {
		switchTo("cache.json");
		service.updateItem("nut", 3, CacheItem.State.DOWNLOADED);
		start("SAVE_CACHE", "FILENAME", "");
		assertTrue(Host.actions(got).contains("SAVED"));

		// Clearing the registered map makes switchToFile start a loader for cache.json.
		// "meanwhile" is set before that loader runs, and both it and the loaded "nut" are
		// expected afterwards.
		AudioCacheService.registerMap("cache.json", null);
		service.switchToFile("cache.json", true);
		service.setItemValue("meanwhile", 1);
		got.clear();
		Host.runStartedServices();
		assertTrue(Host.actions(got).contains("LOADED"));
		assertEquals(3, service.getItem("nut").value);
		assertTrue(service.hasItem("meanwhile"));

		// A missing file and an unparseable file each end the load with ERROR.
		for (String filename : new String[] { "none.json", file("bad.json", "{".getBytes()).getName() }) {
			start("LOAD_CACHE", "FILENAME", filename);
			assertTrue(Host.actions(got).contains("ERROR"));
		}

		AudioCacheMap other = new AudioCacheMap(8, null);
		other.setItemValue("acorn", 5);
		other.setItemValue("nut", 1);
		other.write(Host.app().getFileStreamPath("other.json"));
		// Merging adds "acorn" from other.json but keeps the service's value 3 for "nut" over the
		// file's 1. With MERGE_AND_DELETE the merged file is then removed.
		Host.run(AudioCacheLoader.class, new Intent().putExtra(P + "extra.FILENAME", "other.json").putExtra(P + "extra.MERGE_AND_DELETE", true));
		assertEquals(5, service.getItem("acorn").value);
		assertEquals(3, service.getItem("nut").value);
		assertFalse(Host.app().getFileStreamPath("other.json").exists());
	}

	@Test
	public void downloadForAnotherMapIsWrittenIntoThatMapsFile() throws Exception {
		switchTo("first.json");
		controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", server + "nut.mp3")).startCommand(0, 1);
		// The download is started while first.json is current, and the switch happens before any
		// started service runs. The downloaded entry must still be written into first.json.
		service.switchToFile("second.json", true);
		Host.runStartedServices();
		assertTrue(Host.actions(got).contains("DOWNLOADED"));
		assertTrue(AudioCacheMap.read(Host.app().getFileStreamPath("first.json"), 8).isCached(server + "nut.mp3"));
	}
}
