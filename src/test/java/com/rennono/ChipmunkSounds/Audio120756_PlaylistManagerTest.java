/*
 * Tests each action of the Audio120756_PlaylistManager IntentService: load, expand, save and
 * cancel. Each test runs one intent through Host.run and checks the single local broadcast it
 * sends and the status stored afterwards. Host.reset clears the current playlist first, so tests
 * start with none. Playlists are written with Playlist.Serializer into the app's files directory.
 */
package com.rennono.ChipmunkSounds;

import static com.rennono.ChipmunkSounds.Audio120756_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio120756_PlaylistManagerTest {
	List<Intent> got;

	@Before
	public void setUp() {
		Host.reset();
		// The receiver stays registered for the whole test. run clears the list so each assertion
		// sees only the broadcasts from that one intent.
		got = Host.listen(PLAYLIST_LOADED_ACTION, PLAYLIST_NOT_LOADED_ACTION, PLAYLIST_EXPANDED_ACTION, PLAYLIST_SAVED_ACTION, ERROR_ACTION);
	}

	void run(Intent intent) {
		got.clear();
		Host.run(Audio120756_PlaylistManager.class, intent);
	}

	Intent intent(String action, String filename) {
		return new Intent(action, null, Host.app(), Audio120756_PlaylistManager.class).putExtra(FILENAME_EXTRA, filename);
	}

	void assertResult(String action, PlaylistManagerStatus status) {
		// Exactly one broadcast is expected, so a run that both fails and succeeds would be
		// caught.
		assertEquals(1, got.size());
		assertEquals(action, got.get(0).getAction());
		assertEquals(status, getStatus(Host.app()));
	}

	void save(String filename) throws Exception {
		// Writes a one-item playlist with id "nuts", which the load tests read back.
		Playlist.Serializer playlist = new Playlist.Serializer();
		playlist.id = "nuts";
		playlist.items.add(new AudioItem("http://example.com/a.mp3", "Acorn", "Crunch", "file"));
		playlist.save(Host.app(), filename);
	}

	@Test
	public void loadGivesTheSavedPlaylist() throws Exception {
		save("p.json");
		run(createLoadIntent(Host.app(), "p.json"));
		assertResult(PLAYLIST_LOADED_ACTION, PlaylistManagerStatus.FRESH);
		assertEquals("nuts", got.get(0).getStringExtra(PLAYLIST_ID_EXTRA));
		assertEquals("Acorn", getCurrentPlaylist().items.get(0).title);
		// The loaded playlist is the very object handed to AudioService, not a copy.
		assertSame(AudioService.playlist, getCurrentPlaylist());
	}

	@Test
	public void loadFailsForMissingStaleUnparseableAndUnnamedFiles() throws Exception {
		run(createLoadIntent(Host.app(), "none.json"));
		assertResult(PLAYLIST_NOT_LOADED_ACTION, PlaylistManagerStatus.NOT_FOUND);

		save("p.json");
		// Sleeping 20 ms before a 10 ms maximum age makes the saved file older than allowed, so
		// loading reports STALE.
		Thread.sleep(20);
		run(createLoadIntent(Host.app(), "p.json").putExtra(MAX_AGE_EXTRA, 10L));
		assertResult(PLAYLIST_NOT_LOADED_ACTION, PlaylistManagerStatus.STALE);

		try (FileOutputStream out = Host.app().openFileOutput("bad.json", 0)) {
			out.write("{not json".getBytes());
		}
		run(createLoadIntent(Host.app(), "bad.json"));
		// Unparseable JSON still produces PLAYLIST_NOT_LOADED, but the stored status stays at
		// LOADING rather than moving to an error value.
		assertResult(PLAYLIST_NOT_LOADED_ACTION, PlaylistManagerStatus.LOADING);

		run(intent(LOAD_ACTION, null));
		// A missing filename is an error, not a miss. The status extra carries the enum's name.
		assertResult(ERROR_ACTION, PlaylistManagerStatus.ERROR_LOADING);
		assertEquals("ERROR_LOADING", got.get(0).getStringExtra(STATUS_EXTRA));
	}

	@Test
	public void expandAppendsTheCatalogueAndSaves() throws Exception {
		Playlist original = new Playlist(new Playlist.Serializer(), Host.app());
		setCurrentPlaylist(original);
		run(intent(EXPAND_ACTION, "p.json").putExtra(SAVE_AFTER_EXPANDING, true)
			.putExtra(FILES_RES_ID_EXTRA, R.array.catalogue_files).putExtra(TITLES_RES_ID_EXTRA, R.array.catalogue_titles)
			.putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.catalogue_descriptions).putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.catalogue_track_types));
		assertEquals(Arrays.asList(PLAYLIST_EXPANDED_ACTION, PLAYLIST_SAVED_ACTION), Arrays.asList(got.get(0).getAction(), got.get(1).getAction()));
		// Expanding leaves the original playlist empty. The three catalogue items go into a new
		// current playlist, which is also given to AudioService.
		assertEquals(0, original.items.size());
		assertEquals("stream", getCurrentPlaylist().items.get(2).trackType);
		assertSame(getCurrentPlaylist(), AudioService.playlist);

		// Loading p.json back proves that SAVE_AFTER_EXPANDING wrote the expanded list.
		run(createLoadIntent(Host.app(), "p.json"));
		assertEquals("Chipmunk Radio", getCurrentPlaylist().items.get(2).title);
		assertEquals(3, getCurrentPlaylist().items.size());
	}

	@Test
	public void expandWithoutPlaylistAndSaveWithoutNameFail() {
		// With no current playlist, expanding fails with ERROR_EXPANDING.
		run(intent(EXPAND_ACTION, "p.json"));
		assertResult(ERROR_ACTION, PlaylistManagerStatus.ERROR_EXPANDING);

		setCurrentPlaylist(new Playlist(new Playlist.Serializer(), Host.app()));
		// An empty filename counts as no name when saving.
		run(intent(SAVE_ACTION, ""));
		assertResult(ERROR_ACTION, PlaylistManagerStatus.ERROR_SAVING);
	}

	@Test
	public void cancelBeforeLoadCancelsIt() throws Exception {
		save("p.json");
		ServiceController<Audio120756_PlaylistManager> manager = Robolectric.buildService(Audio120756_PlaylistManager.class).create();
		// The cancel is queued before the load. Both run in order when the service's own looper is
		// idled, so the load starts already cancelled.
		manager.withIntent(intent(CANCEL_ACTION, null)).startCommand(0, 1);
		manager.withIntent(createLoadIntent(Host.app(), "p.json")).startCommand(0, 2);
		shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
		// The main looper idle delivers the broadcast that assertResult checks.
		Host.idle();
		assertResult(ERROR_ACTION, PlaylistManagerStatus.CANCELLED_LOADING);
	}
}
