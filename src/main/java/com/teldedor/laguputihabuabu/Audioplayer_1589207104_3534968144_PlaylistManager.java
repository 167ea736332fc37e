package com.teldedor.laguputihabuabu;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs each queued intent on one worker thread, one at a time. Status is also
 * persisted to shared preferences, so other components can read it through getStatus without
 * binding to the service.
 */
public class Audioplayer_1589207104_3534968144_PlaylistManager extends IntentService {
	
    private static final String PREFIX = "com.teldedor.laguputihabuabu.Audioplayer_1589207104_3534968144.PlaylistManager.";
    
    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.teldedor.laguputihabuabu.PlaylistManager.";
    
    // Shared preferences file name
    private static final String PREFS_NAME = "com.teldedor.laguputihabuabu.Audioplayer_1589207104_3534968144.PlaylistManager";
	
    /**
     * Each action is handled in onHandleIntent. ACTION_CANCEL is acted on earlier, in
     * onStartCommand, on the main thread.
     */
    static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    
    // Error status notification action
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    
    // Play list events
    static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    // Extra data
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * String array resource ids for ACTION_EXPAND. All four must be supplied: their default is 0,
     * and getStringArray(0) throws Resources.NotFoundException.
     */
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    /**
     * A value of 0 or less turns the staleness check off. When the extra is absent, ACTION_LOAD
     * defaults to one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    
    // Preference keys
    private static final String PREF_STATUS = "STATUS";
	
	// Currently loaded play list
	private static Playlist currentPlaylist = null;
  
  // Play list loader state
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * These are volatile because onStartCommand and onDestroy write them on the main thread while
	 * onHandleIntent reads them on the worker thread. The cancelled flag is never cleared in this
	 * class.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager localBroadcastManager;
	
	// Get the action name prefix
	public static String getPrefix() {
		return PREFIX;
	}
	
	// Get playlist status
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		// Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
		// stored name matches no PlaylistStatus constant, so renaming a constant breaks reading
		// old preferences.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences preferences = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_STATUS)) {
				String statusName = preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(statusName);
			}
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * commit writes synchronously, so the new status is on disk before any broadcast that follows
	 * it.
	 */
	private void putStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * broadcastError and the NOT_LOADED broadcast read the status field, so setStatus must be
	 * called before they are sent.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null or empty filename, or a null playlist, ends in ERROR_SAVING without creating a
	 * loader. Otherwise loader is replaced, so onDestroy and ACTION_CANCEL act on this save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	public Audioplayer_1589207104_3534968144_PlaylistManager() {
    super("Audioplayer_1589207104_3534968144_PlaylistManager");
  }
    
  @Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
  /**
   * The loader is only aborted when the status is not SAVING, so a save that is already running is
   * left to finish. The expander is cancelled either way.
   */
  @Override
	public void onDestroy() {
    // Cancel pending data loading
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
      }
    }
    
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    
		super.onDestroy();
	}
  
  /**
   * This runs before the intent is queued, so a cancel reaches a load or expand that is already in
   * progress. The cancel intent is still passed to super and queued, where onHandleIntent ignores
   * it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	  // If action is ACTION_CANCEL then set internal state to cancelled
	  if (intent != null) {
	    String action = intent.getAction();
	    if (ACTION_CANCEL.equals(action)) {
	        cancelled = true;
	        
	        // Cancel pending on going loading if any valid loader
	        if (loader != null) {
	          loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
	        }
	        
	        // Cancel pending on going expanding if any valid expander
	        if (expander != null) {
	        	expander.cancel();
	        }
	        
	        stopSelf();
	    }
	  }
	    
	  return super.onStartCommand(intent, flags, startId);
	}

  /**
   * Returns null for a stale file, a missing file, an I/O error, or a load that was cancelled or
   * failed. A failed load sets ERROR_LOADING; a cancelled one leaves the status as it was. The
   * time is taken before loading, so the load's own duration does not count toward the age. For example, with maxAgeMS at one day
   * (86400000), a file 25 hours old gives 90000000 > 86400000, so it is STALE. A timestamp in the
   * future gives a negative age, which is also STALE.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMS) {
    Playlist result = null;
    
    // Create the playlist file loader
    loader = new Playlist.PlaylistFile();
    if (loader != null) {
      try {
        // Record current time for future age computation
        long now = System.currentTimeMillis();
        
        // Load the play list file
        loader.load(this, filename);
        
        // Check loading was neither cancelled nor failed
        if (!loader.isCancelled() && !loader.isFailed()) {
          // Play list file age
          long fileAgeMS = now - loader.timestamp;
          
          // Check if the file is too old
          if (maxAgeMS > 0 && 
              (fileAgeMS < 0 || fileAgeMS > maxAgeMS)) {
            // File is obsolete
            setStatus(PlaylistStatus.STALE);
          } else {
            
            // File is considered up to date
            result = loader.toPlaylist(this);
            // FRESH is set before AudioService receives the playlist.
            setStatus(PlaylistStatus.FRESH);
            
            // Hand the loaded play list to the audio service
            AudioService.playlistLoaded(result);
          }
        } else if (loader.isFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException e) {
        // This catch must stay ahead of IOException, its superclass. No broadcast is sent here;
        // the caller sends NOT_LOADED carrying this status.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return result;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing or empty filename returns early with a single error broadcast, and no
        // NOT_LOADED is sent.
        long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        Playlist result = null;
        
        // Check if file name is valid
        if (filename != null && !"".equals(filename)) {
          result = loadPlaylist(filename, maxAgeMS);
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        
        // Check if pending loading and/or expanding must be cancelled
        if (cancelled || 
            (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
          // Update internal state
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          
          // Broadcast error status
          broadcastError(filename, null);
        } else if (result != null) {
          // If loading was successful
          // Notify that play list has been loaded
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          
          // currentPlaylist changes only on a load that succeeded and was not cancelled. A
          // cancel discards even a successful result.
          currentPlaylist = result;
          loadedIntent.putExtra(EXTRA_FILENAME, filename);
          loadedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
          
          localBroadcastManager.sendBroadcast(loadedIntent);
        } else {
          // Notify that play list was not loaded, perhaps because it was obsolete
          Intent notLoadedIntent = new Intent();
          notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING.
          notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
          notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
          
          localBroadcastManager.sendBroadcast(notLoadedIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        
        // Get current playlist
        Playlist fromPlayList = currentPlaylist;
        
        // If fromPlayList is valid
        if (fromPlayList != null) {
          // Save its ID
          String fromPlayListId = fromPlayList.id;
          
          // Read action parameters
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check. savePlaylist then rejects it with ERROR_SAVING.
          boolean save = !"".equals(filename) && 
              intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          // Expand current play list
          Playlist result = null;
          
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlayList.id);
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // Create a new play list expander
              expander = new Playlist.PlaylistExpander(fromPlayList.id, fromPlayList.title);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descs = resources.getStringArray(descsResId);
                String[] types = resources.getStringArray(typesResId);
                
                // Expand play list
                expander.author = fromPlayList.author;
                expander.comment = fromPlayList.comment;
                expander.description = fromPlayList.description;
                expander.copyright = fromPlayList.copyright;
                result = expander.addTracks(files, titles, descs, types).expand();
              }
            }
          }
            
          // If play list expanding has been cancelled
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, fromPlayListId);
          } else {
            // If new play list has been created successfully
            if (result != null) {
              // AudioService receives the expanded playlist, which also becomes currentPlaylist.
              setStatus(PlaylistStatus.EXPANDED);
              // Hand the expanded play list to the audio service
              AudioService.playlistExpanded(result);
              
              // Notify that play list has been expanded
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              currentPlaylist = result;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
              
              localBroadcastManager.sendBroadcast(expandedIntent);
            } else if (!cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, fromPlayListId);
            }
            
            // The save runs only after a successful, uncancelled expand. It overwrites EXPANDED
            // with SAVING, then SAVED or ERROR_SAVING.
            if (result != null && save) {
              savePlaylist(result, filename);
            }
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Saves whatever currentPlaylist holds at the moment. A null playlist leads to
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        
        // Get the play list to be saved
        Playlist playlist = currentPlaylist;
        // Get the file name
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Save it
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  /**
   * currentPlaylist is static, so it outlives this service instance, which IntentService stops
   * once its queue is empty.
   */
  static Playlist getCurrentPlaylist() {
  	return currentPlaylist;
  }
  
  static void setCurrentPlaylist(Playlist playlist) {
  	currentPlaylist = playlist;
  }

  /**
   * A max age of 0 turns the age check off, so a file of any age loads as FRESH.
   */
  static Intent buildLoadIntent(Context context, String filename) {
    Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1589207104_3534968144_PlaylistManager.class);
    result.putExtra(EXTRA_FILENAME, filename);
    result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return result;
  }
}
