/*
 * Fetches a stream URL on a background thread and reports whether it is a stream, an HTML page, an
 * HTTP error or a connection failure. For a stream it reads the station name and the first
 * StreamTitle. doInBackground sets the html and status fields, and onPostExecute passes them to
 * the listener on the main thread.
 */
package com.rennono.ChipmunkSounds;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Asks a stream for its ICY metadata. The status is 0 for a stream, -1 for an HTML page, -2 when
 * the connection fails and -3 for an HTTP error; only a stream gives a result.
 */
class StreamMetadataTask extends AsyncTask<String, Void, TrackMetadata> {
	interface Listener {
		void onMetadata(TrackMetadata result);

		void onStatus(String html, int status);
	}

	private final Listener listener;
	private String html;
	private int status;

	StreamMetadataTask(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			// This request header asks the server to put metadata blocks into the audio. Without
			// it, icy-metaint would be absent and only the station would be filled in.
			connection.setRequestProperty("Icy-MetaData", "1");
			if (connection.getResponseCode() / 100 != 2) {
				status = -3;
				InputStream error = connection.getErrorStream();
				html = (error != null) ? AudioCacheMap.readText(error) : "";
				return null;
			}
			// String.valueOf turns a missing content type into "null", so a stream with no
			// Content-Type header is treated as audio instead of throwing.
			if (String.valueOf(connection.getContentType()).startsWith("text/html")) {
				status = -1;
				html = AudioCacheMap.readText(connection.getInputStream());
				return null;
			}
			TrackMetadata metadata = new TrackMetadata();
			metadata.station = connection.getHeaderField("icy-name");
			int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
			if (metaint > 0) {
				DataInputStream in = new DataInputStream(connection.getInputStream());
				// The first metaint bytes are audio and are skipped. The next byte times 16 gives
				// the block length. For example, icy-metaint 4 followed by audio 1,2,3,4 and a
				// length byte of 2 gives a 32-byte block.
				in.readFully(new byte[metaint]);
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				Matcher matcher = Pattern.compile("StreamTitle='(.*?)';").matcher(new String(block, "UTF-8"));
				if (matcher.find()) {
					metadata.title = matcher.group(1);
				}
			}
			return metadata;
		} catch (IOException e) {
			status = -2;
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	protected void onPostExecute(TrackMetadata result) {
		// onStatus comes first so the listener has the status and page before the result. On
		// success the status keeps its default 0 and html stays null.
		listener.onStatus(html, status);
		listener.onMetadata(result);
	}
}
