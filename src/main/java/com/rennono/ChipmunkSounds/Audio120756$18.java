package com.rennono.ChipmunkSounds;

final class Audio120756$18 implements Runnable {

	final Audio120756 owner;
	final AudioItem item;
	
	Audio120756$18(Audio120756 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
    	// This ends in the same state as the null-track path of Audio120756$17. Here, though,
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
