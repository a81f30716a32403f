/*
 * Receives the ID3v1 details read for a track, which may be null.
 */
package com.rennono.ChipmunkSounds;

interface TrackInfoListener {
	void onTrackInfo(TrackInfo track);
}
