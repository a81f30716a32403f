package com.rennono.ChipmunkSounds;

/**
 * What a stream tells of itself: its station name (icy-name) and its StreamTitle.
 */
class TrackMetadata {
	String station;
	String title;
}
