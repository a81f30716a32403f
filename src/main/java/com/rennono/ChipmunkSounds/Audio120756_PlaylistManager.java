/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread, one
 * intent at a time. Each step sets a status that is held in a volatile field and also written to
 * private shared preferences, so the static queries can read it from any ContextWrapper without a
 * service instance. Results go out as local broadcasts, while the playlist itself is kept in the
 * static currentPlaylist. Expand and save read that playlist, so a successful load or
 * setCurrentPlaylist has to come before them. Cancel requests are caught in onStartCommand on the
 * main thread, flag the running Serializer or Expander, and stop the service.
 */
package com.rennono.ChipmunkSounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
  * Audio120756_PlaylistManager is an IntentService which loads,
  * expands and saves playlists in the background.  Its current status
  * is kept in shared preferences, and the results are reported to
  * registered receivers through local broadcasts.
  * 
  * @see AudioService
 */
public class Audio120756_PlaylistManager extends IntentService {
	/**
	 * Broadcast action for when a playlist has been loaded.
      * <p>Registered receivers can access the Playlist that has been
      * asynchronously loaded from Audio120756_PlaylistManager by using
      * <code>Audio120756_PlaylistManager.getCurrentPlaylist()</code>
      * </p>
     * @see Audio120756_PlaylistManager#getCurrentPlaylist()
	 */
	public static final String PLAYLIST_LOADED_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Broadcast action for when Audio120756_PlaylistManager cannot load
	 * a playlist file.
	 */
	public static final String PLAYLIST_NOT_LOADED_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Broadcast action for when Audio120756_PlaylistManager has expanded
	 * the current playlist.
	 * 
	 * @see Audio120756_PlaylistManager#getCurrentPlaylist()
	 */
	public static final String PLAYLIST_EXPANDED_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Broadcast action for when a playlist has been saved.
	 */
	public static final String PLAYLIST_SAVED_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Broadcast action for when loading, expanding or saving a playlist
	 * failed or was cancelled.
	 */
	public static final String ERROR_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.broadcast.ERROR";
	/**
	 * Incoming request actions handled by onHandleIntent; the public constants above are the
	 * outgoing broadcast actions.
	 */
	static final String LOAD_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.action.LOAD";
	static final String EXPAND_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.action.EXPAND";
	static final String SAVE_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.action.SAVE";
	static final String CANCEL_ACTION = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.action.CANCEL";
	/**
	 * Extra keys shared by request intents and outgoing broadcasts.
	 */
	static final String FILENAME_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.FILENAME";
	static final String PLAYLIST_ID_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.PLAYLIST_ID";
	static final String MAX_AGE_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String STATUS_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.STATUS";
	static final String FILES_RES_ID_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.FILES_RES_ID";
	static final String TITLES_RES_ID_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID_EXTRA = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String SAVE_AFTER_EXPANDING = "com.acmeapps.ChipmunkSounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Preferences file holding the status under the STATUS key, stored as the enum name.
	 */
	private static final String PlaylistManagerPrefsName = "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager";
	private static final String PlaylistManagerPrefsKeyStatus = "STATUS";
	/**
	 * One day in milliseconds, used as the max age when a load intent carries no MAX_AGE_EXTRA.
	 */
	private static final long PlaylistManagerDefaultMaxAgeMS = 86400000L;
	
	/**
	 * The name is given to the IntentService worker thread.
	 */
	public Audio120756_PlaylistManager() {
		super("Audio120756_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so the file is accepted
	 * whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String pathname) {
		Intent intent = new Intent(LOAD_ACTION, null, context, Audio120756_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, pathname);
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, not found, unreadable, cancelled or failed. In the last
	 * two cases no status is set here, so it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String pathname, long maxAgeMs) {
		Playlist playlist = null;
		// Stored in the field before loading so that onStartCommand or onDestroy can cancel it
		// from the main thread.
		loader = new Playlist.Serializer();
		try {
			// now is taken before load, so the time spent loading is not counted in the age.
			long now = System.currentTimeMillis();
			loader.load(this, pathname);
			if (!loader.isCancelled() && loader.state != Playlist.Serializer.State.FAILED) {
				long age = now - loader.timestamp;
				// A negative age means the timestamp lies in the future, which is also treated as
				// stale. Example: maxAgeMs 86400000 with a file saved 25 hours ago gives age
				// 90000000, so STALE is set and null is returned.
				if ((maxAgeMs > 0) && ((age < 0) || (age > maxAgeMs))) {
					setStatus(PlaylistManagerStatus.STALE);
				} else {
					playlist = new Playlist(loader, this);
					setStatus(PlaylistManagerStatus.FRESH);
					// AudioService receives the playlist before onHandleIntent publishes it and
					// broadcasts.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistManagerStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistManagerStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been written yet. Any ContextWrapper works, so activities
	 * can call this without binding.
	 */
	static PlaylistManagerStatus getStatus(ContextWrapper cw) {
		PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    	SharedPreferences prefs = cw.getSharedPreferences(PlaylistManagerPrefsName, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains(PlaylistManagerPrefsKeyStatus)) {
	    		String statusString = prefs.getString(PlaylistManagerPrefsKeyStatus, PlaylistManagerStatus.UNKNOWN.name());
    			status = PlaylistManagerStatus.valueOf(statusString);
    		}
    	}
    	return status;
	}

	/**
	 * Common prefix of every action string declared in this class; the extra keys do not start
	 * with it.
	 */
	public static String getActionPrefix() {
		return "com.acmeapps.ChipmunkSounds.Audio120756.PlaylistManager.";
	}

	/**
	 * Replaces the shared playlist that later EXPAND and SAVE requests operate on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty path goes straight to ERROR_SAVING with an error
	 * broadcast. Otherwise the status moves through SAVING to SAVED, followed by a saved
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String pathname) {
		boolean success = false;
		if ((playlist != null)
		&& (pathname != null)
		&& !pathname.equals("")) {
			setStatus(PlaylistManagerStatus.SAVING);
			loader = new Playlist.Serializer(playlist);
			try {
				loader.save(this, pathname);
				success = true;
				setStatus(PlaylistManagerStatus.SAVED);
				broadcastPlaylistSaved(pathname);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistManagerStatus.ERROR_SAVING);
			broadcastError(pathname, null);
		}
	}

	/**
	 * The field feeds STATUS_EXTRA in broadcasts and the preferences feed the static queries, so
	 * both are updated together.
	 */
	private void setStatus(PlaylistManagerStatus status) {
		this.status = status;
		saveStatus(PlaylistManagerPrefsKeyStatus, status);
	}

	private void broadcastPlaylistSaved(String pathname) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, pathname);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistManagerStatus status) {
    	SharedPreferences prefs = getSharedPreferences(PlaylistManagerPrefsName, Context.MODE_PRIVATE);
    	if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit(); 
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so getStatus sees the new
				// status once setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * STATUS_EXTRA carries the current status name so receivers can tell which step failed;
	 * filename and id are added only when non-null.
	 */
	private void broadcastError(String pathname, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());
		if (pathname != null) {
			intent.putExtra(FILENAME_EXTRA, pathname);
		}
		if (playlistId != null) {
			intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Null until a load succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == PlaylistManagerStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = getStatus(cw);
		return (status == PlaylistManagerStatus.LOADING)
			|| (status == PlaylistManagerStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistManagerStatus status = getStatus(cw);
		return (status == PlaylistManagerStatus.SAVING)
			|| (status == PlaylistManagerStatus.EXPANDING);
    }
    
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasting depends on this manager, so it is created here, before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is not cancelled; only a pending or running load is marked CANCELLED.
		if ((status != PlaylistManagerStatus.SAVING) && (loader != null)) {
			if ((loader.state == Playlist.Serializer.State.PENDING) || (loader.state == Playlist.Serializer.State.RUNNING)) {
				loader.state = Playlist.Serializer.State.CANCELLED;
			}
		}
		if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			Playlist playlist = null;
			String pathname;
			long maxAgeMs;
	        if (LOAD_ACTION.equals(action)) {
	        	// LOADING is set first so isLoadingOrExpanding reports true for the whole load.
	        	setStatus(PlaylistManagerStatus.LOADING);
	     		pathname = intent.getStringExtra(FILENAME_EXTRA);
       			// An intent without the extra gets the one-day default; createLoadIntent sets 0
       			// instead.
       			maxAgeMs = intent.getLongExtra(MAX_AGE_EXTRA, PlaylistManagerDefaultMaxAgeMS);
        		if ((pathname != null)
	        	&& !pathname.equals("")) {
	        		playlist = loadPlaylist(pathname, maxAgeMs);
	        	} else {
	        		setStatus(PlaylistManagerStatus.ERROR_LOADING);
	        		broadcastError(pathname, null);
	        		return;
	        	}
	        	// Nothing in this class resets cancelled, so after a cancel every later load or
	        	// expand handled by this instance is reported as cancelled.
	        	if (cancelled 
	        	|| ((loader != null) && loader.isCancelled())
	        	|| ((expander != null) && expander.isCancelled())) {
	    			setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
	   				broadcastError(pathname, null);
	   				return;
	        	}
	        	if (playlist != null) {
	    			Intent broadcastIntent = new Intent();
	    			broadcastIntent.setAction(PLAYLIST_LOADED_ACTION);
	    			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    			// Set before the broadcast so receivers calling getCurrentPlaylist see the new
	    			// playlist.
	    			currentPlaylist = playlist;
	    			broadcastIntent.putExtra(FILENAME_EXTRA, pathname);
	    			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
	    			broadcastManager.sendBroadcast(broadcastIntent);
	        	} else {
					// Covers stale, not found, read errors and failed loads; STATUS_EXTRA tells
					// them apart.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_ACTION);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, pathname);
					broadcastManager.sendBroadcast(broadcastIntent);
	        	}
	        } else if (EXPAND_ACTION.equals(action)) {  
	    		setStatus(PlaylistManagerStatus.EXPANDING);
	        	// Expansion works on the shared current playlist, not on data in the intent.
	        	playlist = currentPlaylist;
	        	if (playlist != null) {
	        		String playlistId = playlist.id;
	        		boolean saveAfterExpanding = false;
	            	// Four string-array resource ids whose contents go to the expander together
	            	// with the playlist's items.
	            	int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
	            	int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
	            	int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
	            	int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
	            	pathname = intent.getStringExtra(FILENAME_EXTRA);

	            	// Saving happens only when the flag is set and the path is not empty; a null
	            	// path passes this check and is then rejected by savePlaylist.
	            	if (!"".equals(pathname)
	            	&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false)) {
	            		saveAfterExpanding = true;
	            	}
	    			if (cancelled) {
	    				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlist.id);
	    				playlist = null;
	    			} else {
	    				Resources resources = getResources();
	    				if (resources != null) {
	    					// Stored in the field before expand runs so that a cancel can reach
	    					// it.
	    					expander = new Playlist.Expander(playlist.id, playlist.items);
	    					String[] files = resources.getStringArray(filesResId);
	    					String[] titles = resources.getStringArray(titlesResId);
	    					String[] descriptions = resources.getStringArray(descriptionsResId);
	    					String[] trackTypes = resources.getStringArray(trackTypesResId);
	    					// Metadata is copied across so the playlist built by toPlaylist keeps
	    					// it.
	    					expander.title = playlist.title;
	    					expander.creator = playlist.creator;
	    					expander.description = playlist.description;
	    					expander.info = playlist.info;
	    					playlist = expander.expand(files, titles, descriptions, trackTypes).toPlaylist();
	    				} else {
	    					playlist = null;
	    				}
	    			}
	    			// Cancellation is checked after expand returns, because cancel may arrive
	    			// while it runs.
	    			if ((expander != null)
	    			&& expander.isCancelled()) {
	    				setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
	    				broadcastError(null, playlistId);
	    			} else if (playlist != null) {
						setStatus(PlaylistManagerStatus.EXPANDED);
						// AudioService is notified before the broadcast and before any save.
						AudioService.onPlaylistExpanded(playlist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_ACTION);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
						
	    				if (saveAfterExpanding) {
	    					// The save runs in the same request, so the status moves from EXPANDED
	    					// to SAVED or ERROR_SAVING.
	    					savePlaylist(playlist, pathname);
	    				}
	    			} else {
	    				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
	    				broadcastError(null, playlistId);
	    			}
	    		} else {
    				// No current playlist means there is nothing to expand.
    				setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
	    		}
	       	} else if (SAVE_ACTION.equals(action)) {
	    		// SAVING is set here as well so that a null playlist still passes through SAVING
	    		// before savePlaylist reports the error.
	    		setStatus(PlaylistManagerStatus.SAVING);
	        	playlist = currentPlaylist;
	     		pathname = intent.getStringExtra(FILENAME_EXTRA);
        		savePlaylist(playlist, pathname);
	       	} else if (CANCEL_ACTION.equals(action)) {
	       		// cancelling is handled in onStartCommand
	        }
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.Serializer.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then marks again any load or expansion that is still pending or
				// running.
				stopSelf();
			}
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Volatile because these are written on the main thread by cancel handling and read on the
	 * worker thread.
	 */
	private volatile Playlist.Serializer loader;
	private volatile Playlist.Expander expander;
	private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives the service instance and is readable through the static accessors.
	 */
	private static Playlist currentPlaylist;
}
