package com.rennono.ChipmunkSounds;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The artist, album and year of an audio file's ID3v1 tag.
 */
class TrackInfo {
	String artist;
	String album;
	String year;

	/**
	 * The tag is the file's last 128 bytes, starting with "TAG". This returns null when the file
	 * has no tag or cannot be read.
	 */
	static TrackInfo read(String path) {
		try {
			RandomAccessFile file = new RandomAccessFile(path, "r");
			try {
				byte[] tag = new byte[128];
				if (file.length() < tag.length) {
					return null;
				}
				file.seek(file.length() - tag.length);
				file.readFully(tag);
				if (!"TAG".equals(field(tag, 0, 3))) {
					return null;
				}
				TrackInfo track = new TrackInfo();
				track.artist = field(tag, 33, 30);
				track.album = field(tag, 63, 30);
				track.year = field(tag, 93, 4);
				return track;
			} finally {
				file.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static String field(byte[] tag, int offset, int length) throws IOException {
		return new String(tag, offset, length, "ISO-8859-1").replace('\0', ' ').trim();
	}
}
