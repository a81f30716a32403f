package com.rennono.ChipmunkSounds;

import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app under Robolectric and prints what the list shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		Host.reset();
		Host.bindCache();
		ListView list = Robolectric.buildActivity(Audio120756.class).setup().get().findViewById(R.id.list);
		Host.runStartedServices();
		for (int i = 0; i < list.getCount(); i++) {
			System.out.println(list.getItemAtPosition(i));
		}
	}
}
