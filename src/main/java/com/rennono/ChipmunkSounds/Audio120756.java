/*
 * Shows the playlist's titles in a list and, when one is tapped, a dialog of track info for that
 * item. onCreate binds the cache service and registers for the playlist manager's local broadcasts
 * before it starts the load. A not-loaded reply sets an empty current playlist and starts an
 * expand of the catalogue arrays. A loaded or expanded reply refills the list. A tap shows
 * progress dialog 3 and takes one of three paths: stream metadata, a cached file's tag read off
 * the main thread, or the playlist's own title and description. Each path removes dialog 3, then
 * either writes the trackInfo fields into the shared trackInfoView and shows dialog 2, or shows a
 * toast.
 */
package com.rennono.ChipmunkSounds;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The list screen: the playlist's titles, and the track info of the item tapped.
 */
public class Audio120756 extends Activity {
	/**
	 * The same name goes to the load intent and to the expand intent, so the load and the save
	 * after expanding use one file name.
	 */
	static final String PLAYLIST_FILENAME = "playlist.json";
	static final String AUDIO_CACHE_FILENAME = "audio_cache.json";

	/**
	 * Written by StreamTrackInfoListener.onStatus when a stream answers with status -3 or -1.
	 */
	String lastBadHtml;
	/**
	 * These six fields hold the text for the six TextViews of trackInfoView. Every path that shows
	 * dialog 2 sets all six before setTrackInfoFields copies them in.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Set to true just before dialog 2 is shown.
	 */
	boolean showingTrackInfo;

	private ListView list;
	private View trackInfoView;
	/**
	 * Replaced by the current playlist's list on each loaded or expanded broadcast. A click
	 * position indexes this list, so it must stay in step with the adapter's titles. It is empty
	 * until the first broadcast, and no adapter is set before then either.
	 */
	private List<AudioItem> items = new ArrayList<AudioItem>();
	/**
	 * Null until the service connects and again after it disconnects. requestTrackInfo checks for
	 * null, so a tap before binding skips the cached-file path.
	 */
	private AudioCacheService cache;
	/**
	 * The stream task in flight, if any. Showing any result cancels and clears it through
	 * removeLastTrackInfoStream.
	 */
	private StreamMetadataTask lastTrackInfoStream;
	/**
	 * The tapped position, kept so the list can be scrolled back to it once the info is shown.
	 */
	private int lastTrackInfoPosition;

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The cast is unchecked and holds only if the bound service's binder is a
			// ServiceBinder of AudioCacheService.
			cache = ((ServiceBinder<AudioCacheService>) binder).getService();
			cache.switchToFile(AUDIO_CACHE_FILENAME, true);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Audio120756_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION.equals(intent.getAction())) {
				// An empty Serializer has empty strings and an empty item list, so the current
				// playlist is blank until the expand ends.
				Audio120756_PlaylistManager.setCurrentPlaylist(new Playlist(new Playlist.Serializer(), context));
				// Resource ids of the four catalogue arrays are sent rather than the arrays, along
				// with the file name and a request to save once expanded.
				Intent expand = new Intent(Audio120756_PlaylistManager.EXPAND_ACTION, null, context, Audio120756_PlaylistManager.class);
				expand.putExtra(Audio120756_PlaylistManager.FILES_RES_ID_EXTRA, R.array.catalogue_files);
				expand.putExtra(Audio120756_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.catalogue_titles);
				expand.putExtra(Audio120756_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.catalogue_descriptions);
				expand.putExtra(Audio120756_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.catalogue_track_types);
				expand.putExtra(Audio120756_PlaylistManager.FILENAME_EXTRA, PLAYLIST_FILENAME);
				expand.putExtra(Audio120756_PlaylistManager.SAVE_AFTER_EXPANDING, true);
				startService(expand);
			} else {
				// Both the loaded and the expanded action land here. The list is taken by
				// reference, not copied.
				items = Audio120756_PlaylistManager.getCurrentPlaylist().items;
				List<String> titles = new ArrayList<String>();
				for (AudioItem item : items) {
					titles.add(item.title);
				}
				// One title per item, in item order, so row i maps to items.get(i).
				list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, titles));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The receiver is registered before startService, so the load's reply cannot arrive before
		// anything listens for it.
		list = (ListView) findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				requestTrackInfo(position);
			}
		});
		// Inflated once with no parent and reused by every dialog 2. setTrackInfoFields writes
		// into this same view.
		trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
		// Binding is asynchronous, and cache stays null until onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		IntentFilter filter = new IntentFilter(Audio120756_PlaylistManager.PLAYLIST_LOADED_ACTION);
		filter.addAction(Audio120756_PlaylistManager.PLAYLIST_NOT_LOADED_ACTION);
		filter.addAction(Audio120756_PlaylistManager.PLAYLIST_EXPANDED_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(Audio120756_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Unregistering stops later broadcasts from touching the list, and unbinding releases the
		// cache connection.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Dialog 3 shows while the info is fetched: a stream is asked for its metadata, a cached file
	 * is read for its tag, and any other item shows what the playlist says of it.
	 */
	private void requestTrackInfo(int position) {
		final AudioItem item = items.get(position);
		lastTrackInfoPosition = position;
		// The progress dialog goes up before any work starts. Every path, success or failure,
		// later removes it.
		showDialog(3);
		// The "stream" type is tested first, so a stream item never takes the cached path even if
		// its file is in the cache.
		if ("stream".equals(item.trackType)) {
			lastTrackInfoStream = new StreamMetadataTask(new StreamTrackInfoListener(this, item));
			lastTrackInfoStream.execute(item.file);
		} else if ((cache != null) && cache.isCached(item.file)) {
			final TrackInfoListener listener = new CachedTrackInfoListener(this, item);
			// TrackInfo.read runs on a worker thread, and onPostExecute hands the result to the
			// listener on the main thread. This task is not stored in lastTrackInfoStream, so
			// removeLastTrackInfoStream cannot cancel it.
			new AsyncTask<String, Void, TrackInfo>() {
				@Override
				protected TrackInfo doInBackground(String... paths) {
					return TrackInfo.read(paths[0]);
				}

				@Override
				protected void onPostExecute(TrackInfo track) {
					listener.onTrackInfo(track);
				}
			}.execute(cache.getCachedPath(item.file));
		} else {
			// Posted rather than run now, so it runs on the main thread after this method has
			// returned.
			list.post(new PlaylistTrackInfo(this, item));
		}
	}

	/**
	 * A null metadata means the stream could not be asked.
	 */
	void showTrackInfo(AudioItem item, TrackMetadata metadata) {
		// The failure runs at once rather than being posted. It removes dialog 3 and shows a
		// toast, and the trackInfo fields keep their old values.
		if (metadata == null) {
			new TrackInfoFailure(this).run();
			return;
		}
		removeDialog(3);
		removeLastTrackInfoStream();
		trackInfoTitle = item.title;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// Example: station "Radio X" and title "Song" give "Radio X - Song". A null station gives
		// " - Song", and both null give "".
		trackInfoShoutcast = (metadata.station != null ? metadata.station : "") + (metadata.title != null ? " - " + metadata.title : "");
		trackInfoDescription = item.description;
		setTrackInfoFields();
		showingTrackInfo = true;
		updateLastTrackInfoPosition();
		showDialog(2);
	}

	void removeLastTrackInfoStream() {
		if (lastTrackInfoStream != null) {
			// cancel(true) also asks for the task's thread to be interrupted if it is running.
			lastTrackInfoStream.cancel(true);
			lastTrackInfoStream = null;
		}
	}

	void updateLastTrackInfoPosition() {
		list.setSelection(lastTrackInfoPosition);
	}

	/**
	 * Reads the six trackInfo fields, so it must run after they are set and before dialog 2 is
	 * shown.
	 */
	void setTrackInfoFields() {
		((TextView) trackInfoView.findViewById(R.id.track_info_title)).setText(trackInfoTitle);
		((TextView) trackInfoView.findViewById(R.id.track_info_artist)).setText(trackInfoArtist);
		((TextView) trackInfoView.findViewById(R.id.track_info_album)).setText(trackInfoAlbum);
		((TextView) trackInfoView.findViewById(R.id.track_info_year)).setText(trackInfoYear);
		((TextView) trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(trackInfoShoutcast);
		((TextView) trackInfoView.findViewById(R.id.track_info_description)).setText(trackInfoDescription);
	}

	/**
	 * Each id is built once and then reused by showDialog. removeDialog(3) drops the progress
	 * dialog, so every tap builds a new one. Dialog 2 is never removed here, so its AlertDialog
	 * keeps trackInfoView and sees each new text.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			return new AlertDialog.Builder(this).setView(trackInfoView).create();
		}
		if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** A stream's metadata, or the HTML page it answered with. */
	static final class StreamTrackInfoListener implements StreamMetadataTask.Listener {
		/**
		 * The static class reaches the activity only through this reference and writes its fields
		 * directly.
		 */
		final Audio120756 owner;
		final AudioItem item;

		StreamTrackInfoListener(Audio120756 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onMetadata(TrackMetadata result) {
			// A null result is passed on as is, and showTrackInfo turns it into the failure toast.
			owner.showTrackInfo(item, result);
		}

		@Override
		public final void onStatus(String html, int status) {
			// Only statuses -3 and -1 store the HTML. Other statuses leave lastBadHtml as it was.
			if ((status == -3)
			|| (status == -1)) {
				owner.lastBadHtml = html;
			}
		}
	}

	/** A cached file's tag. */
	static final class CachedTrackInfoListener implements TrackInfoListener {
		final Audio120756 owner;
		final AudioItem item;

		CachedTrackInfoListener(Audio120756 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo track) {
			// Dialog 3 is removed first, and dialog 2 is shown last, only after every field is set.
			owner.removeDialog(3);
			owner.removeLastTrackInfoStream();
			// A null track leaves only the title and description filled, as in PlaylistTrackInfo.
			if (track != null) {
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = track.artist;
				owner.trackInfoAlbum = track.album;
				owner.trackInfoYear = track.year;
				// The Shoutcast field is always blank on this path.
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
			} else {
				owner.trackInfoTitle = item.title;
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
				owner.trackInfoShoutcast = "";
				owner.trackInfoDescription = item.description;
			}
			owner.setTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.updateLastTrackInfoPosition();
			owner.showDialog(2);
		}
	}

	/** What the playlist says of an item that is not in the cache. */
	static final class PlaylistTrackInfo implements Runnable {
		final Audio120756 owner;
		final AudioItem item;

		PlaylistTrackInfo(Audio120756 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// This ends in the same state as the null-track path of CachedTrackInfoListener. Here, though,
			// updateLastTrackInfoPosition runs before the fields are set.
			owner.removeDialog(3);
			owner.removeLastTrackInfoStream();
			owner.updateLastTrackInfoPosition();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.setTrackInfoFields();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}

	/**
	 * Run by showTrackInfo when the stream gave no metadata.
	 */
	static final class TrackInfoFailure implements Runnable {
		final Audio120756 owner;

		TrackInfoFailure(Audio120756 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// On failure, dialog 3 is dismissed and a toast is shown instead of dialog 2.
			owner.removeDialog(3);
			// The owner activity serves as the toast's context.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
