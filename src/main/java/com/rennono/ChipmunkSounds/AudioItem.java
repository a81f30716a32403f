package com.rennono.ChipmunkSounds;

/**
 * One track of a playlist. The track type is "file" or "stream".
 */
class AudioItem {
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
