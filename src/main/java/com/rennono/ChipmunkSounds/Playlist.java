/*
 * Holds a playlist's header strings and items, taken from a Serializer's fields. Serializer reads
 * and writes them as a JSON file in the app's files folder. Its volatile state moves from PENDING
 * to RUNNING, then to DONE or FAILED, unless another thread sets CANCELLED, which stops a load or
 * expand between items. Expander reuses these fields to copy an item list, append catalogue
 * entries and wrap the result as a Playlist.
 */
package com.rennono.ChipmunkSounds;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist of AudioItems, as read by a Serializer or built by an Expander.
 */
class Playlist {
	final String id;
	final String title;
	final String creator;
	final String description;
	final String info;
	final List<AudioItem> items;

	/**
	 * Fields are copied by reference, so the playlist and the serializer share one item list.
	 */
	Playlist(Serializer serializer, Context context) {
		id = serializer.id;
		title = serializer.title;
		creator = serializer.creator;
		description = serializer.description;
		info = serializer.info;
		items = serializer.items;
	}

	/**
	 * Reads and writes a playlist file in the app's files folder as JSON. The state may be set to
	 * CANCELLED from another thread, and a running load then stops.
	 */
	static class Serializer {
		enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Volatile so a CANCELLED set on another thread is seen by the loops in load and expand.
		 */
		volatile State state = State.PENDING;
		long timestamp;
		String id = "";
		String title = "";
		String creator = "";
		String description = "";
		String info = "";
		List<AudioItem> items = new ArrayList<AudioItem>();

		Serializer() {
		}

		/**
		 * The item list is shared with the playlist, not copied.
		 */
		Serializer(Playlist playlist) {
			id = playlist.id;
			title = playlist.title;
			creator = playlist.creator;
			description = playlist.description;
			info = playlist.info;
			items = playlist.items;
		}

		boolean isCancelled() {
			return state == State.CANCELLED;
		}

		void load(Context context, String name) throws IOException {
			// Cancelled before it starts: nothing is read and the state stays CANCELLED.
			if (isCancelled()) {
				return;
			}
			state = State.RUNNING;
			// I/O errors, such as a missing file, reach the caller. Only JSON errors are caught
			// below.
			String text = AudioCacheMap.readText(context.openFileInput(name));
			try {
				JSONObject json = new JSONObject(text);
				timestamp = json.getLong("timestamp");
				id = json.getString("id");
				title = json.getString("title");
				creator = json.getString("creator");
				description = json.getString("description");
				info = json.getString("info");
				JSONArray array = json.getJSONArray("items");
				// Items are appended to the existing list. A cancel keeps the items read so far.
				for (int i = 0; (i < array.length()) && !isCancelled(); i++) {
					JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(item.getString("file"), item.getString("title"), item.getString("description"), item.getString("trackType")));
				}
				// Checked so DONE does not overwrite CANCELLED.
				if (!isCancelled()) {
					state = State.DONE;
				}
			} catch (JSONException e) {
				// Bad JSON or a missing key gives FAILED instead of an exception. Fields set
				// before the error keep their new values.
				state = State.FAILED;
			}
		}

		void save(Context context, String name) throws IOException {
			state = State.RUNNING;
			// The timestamp is set to the time of this save and written with it.
			timestamp = System.currentTimeMillis();
			try {
				JSONArray array = new JSONArray();
				for (AudioItem item : items) {
					array.put(new JSONObject().put("file", item.file).put("title", item.title).put("description", item.description).put("trackType", item.trackType));
				}
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", id).put("title", title)
					.put("creator", creator).put("description", description).put("info", info).put("items", array);
				FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
				try {
					out.write(json.toString().getBytes("UTF-8"));
				} finally {
					out.close();
				}
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				// A JSON error is rethrown as an IOException after the state is set to FAILED.
				throw new IOException(e);
			}
		}
	}

	/**
	 * Appends catalogue entries to a copy of a playlist's items. It shares the Serializer's
	 * fields and states, so toPlaylist builds the result as a load would.
	 */
	static class Expander extends Serializer {
		Expander(String id, List<AudioItem> items) {
			this.id = id;
			// Copied so appending does not change the source playlist's list.
			this.items = new ArrayList<AudioItem>(items);
		}

		void cancel() {
			state = State.CANCELLED;
		}

		Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			if (isCancelled()) {
				return this;
			}
			state = State.RUNNING;
			// Index i is used in all four arrays, so each must be at least as long as files.
			// Example: 3 files and 2 titles throw ArrayIndexOutOfBoundsException at i = 2.
			for (int i = 0; (i < files.length) && !isCancelled(); i++) {
				items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
			}
			if (!isCancelled()) {
				state = State.DONE;
			}
			return this;
		}

		Playlist toPlaylist() {
			// No context is passed; the Playlist constructor does not read it.
			return new Playlist(this, null);
		}
	}
}
