package com.rennono.ChipmunkSounds;

import android.widget.Toast;

final class Audio120756$19 implements Runnable {

	final Audio120756 owner;
	
	Audio120756$19(Audio120756 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
    	// On failure, dialog 3 is dismissed and a toast is shown instead of dialog 2.
    	owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
}
