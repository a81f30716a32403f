package com.rennono.ChipmunkSounds;

final class Audio120756$16 implements StreamMetadataTask.Listener {

	final Audio120756 owner;
	final AudioItem item;
	
	Audio120756$16(Audio120756 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata result) {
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
