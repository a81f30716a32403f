package com.rennono.ChipmunkSounds;

/**
 * Stand-in for the audio player, which is not part of this code: it only keeps the playlist that
 * Audio120756_PlaylistManager hands it.
 */
class AudioService {
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist playlist) {
		AudioService.playlist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		AudioService.playlist = playlist;
	}
}
