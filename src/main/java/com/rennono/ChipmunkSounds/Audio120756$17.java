package com.rennono.ChipmunkSounds;

final class Audio120756$17 implements TrackInfoListener {
	
	final Audio120756 owner;
	final AudioItem item;
	
	Audio120756$17(Audio120756 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
    	// Dialog 3 is removed first, and dialog 2 is shown last, only after every field is set.
    	owner.removeDialog(3);
    	owner.removeLastTrackInfoStream();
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
