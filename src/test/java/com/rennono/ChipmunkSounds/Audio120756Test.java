/*
 * Runs the Audio120756 list screen against the cache service bound through Host and checks the
 * track-info dialog for each kind of item. setUp clears shared statics and binds a fresh
 * AudioCacheService, so every launch binds the same instance. tap rewrites one playlist item's URL
 * and clicks it; the dialog fields are then read from the latest dialog. Local HTTP servers stand
 * in for radio streams, and a hand-built file with an ID3v1 tag stands in for a cached download.
 */
package com.rennono.ChipmunkSounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio120756Test {
	ServiceController<AudioCacheService> cache;

	@Before
	public void setUp() {
		// This must come before bindCache so the cache registry and the current playlist are empty
		// for every test.
		Host.reset();
		cache = Host.bindCache();
	}

	/**
	 * Reads the list's adapter items, which are expected to be the plain title strings.
	 */
	String[] shown(Audio120756 activity) {
		ListView list = activity.findViewById(R.id.list);
		String[] titles = new String[list.getCount()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = (String) list.getItemAtPosition(i);
		}
		return titles;
	}

	/** Taps item position, with its file (or stream) at url. */
	Audio120756 tap(int position, String url) throws Exception {
		ActivityController<Audio120756> controller = Host.launch();
		AudioItem item = Audio120756_PlaylistManager.getCurrentPlaylist().items.get(position);
		// Only the URL is replaced. Title, description and track type are kept, so the dialog
		// still shows the catalogue text while the lookup hits the test server or file.
		Audio120756_PlaylistManager.getCurrentPlaylist().items.set(position, new AudioItem(url, item.title, item.description, item.trackType));
		ListView list = controller.get().findViewById(R.id.list);
		list.performItemClick(null, position, position);
		// Idling the main looper delivers results that the inline AsyncTask executor has queued,
		// such as StreamMetadataTask's onPostExecute.
		Host.idle();
		return controller.get();
	}

	String field(int id) {
		// Fails the test when no dialog is showing before any field is read.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void firstLaunchExpandsTheCatalogueAndSavesItSecondLaunchLoadsIt() throws Exception {
		String[] catalogue = Host.app().getResources().getStringArray(R.array.catalogue_titles);
		ActivityController<Audio120756> first = Host.launch();
		assertEquals(3, catalogue.length);
		assertEquals(catalogue, shown(first.get()));
		// The first launch finds no saved playlist, so it expands the catalogue and saves it. The
		// status ends as SAVED, and the cache service has switched to the activity's cache file.
		assertEquals(PlaylistManagerStatus.SAVED, Audio120756_PlaylistManager.getStatus(Host.app()));
		assertEquals(Audio120756.AUDIO_CACHE_FILENAME, cache.get().currentFilename);
		first.destroy();

		// Clearing the in-memory playlist forces the second launch to read the file that the first
		// launch saved. It reports FRESH and shows the same three titles.
		Audio120756_PlaylistManager.setCurrentPlaylist(null);
		ActivityController<Audio120756> second = Host.launch();
		assertEquals(PlaylistManagerStatus.FRESH, Audio120756_PlaylistManager.getStatus(Host.app()));
		assertEquals(catalogue, shown(second.get()));
	}

	@Test
	public void streamItemShowsStationAndStreamTitle() throws Exception {
		// The response is laid out for StreamMetadataTask. icy-metaint 4 covers the audio bytes 1
		// to 4, and the next byte 2 announces 2 * 16 = 32 metadata bytes. Those are the
		// StreamTitle text padded with zero bytes.
		String url = Host.serve("/radio", exchange -> {
			byte[] block = "StreamTitle='Nuts Song';".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
			exchange.getResponseHeaders().add("icy-name", "Chipmunk FM");
			exchange.getResponseHeaders().add("icy-metaint", "4");
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(new byte[] { 1, 2, 3, 4, 2 });
				out.write(block);
				out.write(new byte[32 - block.length]);
			}
		});
		Audio120756 activity = tap(2, url);
		// The station and the StreamTitle are joined with " - ".
		assertEquals("Chipmunk FM - Nuts Song", field(R.id.track_info_shoutcast));
		assertEquals("Chipmunk Radio", field(R.id.track_info_title));
		// A stream has no ID3 tag, so the artist field stays empty.
		assertEquals("", field(R.id.track_info_artist));
		assertTrue(activity.showingTrackInfo);
	}

	@Test
	public void streamAnsweredWithHtmlKeepsThePageAndShowsTheToast() throws Exception {
		// A text/html answer makes the task report status -1 together with the page body.
		String url = Host.serve("/radio", exchange -> {
			exchange.getResponseHeaders().add("Content-Type", "text/html");
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>login</html>".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		Audio120756 activity = tap(2, url);
		// The page is kept on the activity, and a toast replaces the dialog.
		assertEquals("<html>login</html>", activity.lastBadHtml);
		assertEquals(Host.app().getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.showingTrackInfo);
	}

	@Test
	public void cachedFileShowsItsId3v1Tag() throws Exception {
		File file = new File(Host.app().getFilesDir(), "chirp.mp3");
		// The file is 500 zero bytes followed by a 128-byte tag. That puts "TAG" at the last 128
		// bytes and the artist, album and year at offsets 33, 63 and 93, as TrackInfo.read
		// expects.
		byte[] tag = new byte[128];
		System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
		System.arraycopy("Alvin".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 33, 5);
		System.arraycopy("Acorns".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 63, 6);
		System.arraycopy("1958".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 93, 4);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(new byte[500]);
			out.write(tag);
		}
		String url = "http://example.com/sounds/chipmunk_chirp.mp3";
		AudioCacheMap map = new AudioCacheMap(4, null);
		// Marking the item retained and giving it a cached path is what makes the tapped URL count
		// as cached. The map is registered under the activity's cache filename so the bound
		// service finds it.
		map.setItemRetained(url, true);
		map.setCachedPath(url, file.getPath());
		AudioCacheService.registerMap(Audio120756.AUDIO_CACHE_FILENAME, map);
		Audio120756 activity = tap(1, url);
		assertEquals("Alvin", field(R.id.track_info_artist));
		assertEquals("Acorns", field(R.id.track_info_album));
		assertEquals("1958", field(R.id.track_info_year));
		assertEquals("A short alarm chirp", field(R.id.track_info_description));
		// A cached file never goes through the stream lookup, so no HTML is recorded.
		assertNull(activity.lastBadHtml);
	}

	@Test
	public void itemNotInTheCacheShowsItsTitleAndDescription() throws Exception {
		// This URL is not in the cache and is not a stream, so the dialog falls back to the
		// playlist's title and description and the year stays empty.
		tap(0, "http://example.com/sounds/chipmunk_chatter.mp3");
		assertEquals("Chipmunk Chatter", field(R.id.track_info_title));
		assertEquals("A chipmunk chattering in the woods", field(R.id.track_info_description));
		assertEquals("", field(R.id.track_info_year));
	}
}
