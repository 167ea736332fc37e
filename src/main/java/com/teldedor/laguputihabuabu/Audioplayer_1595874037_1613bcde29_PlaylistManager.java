/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * with onHandleIntent choosing the work by intent action. Each step records a PlaylistStatus both
 * in a field and in private shared preferences, so other components can poll progress through the
 * static getStatus helpers. Results go out as local broadcasts carrying the filename, playlist id
 * or status. The loaded or expanded playlist is kept in a static field: expanding reads it, and
 * loading and expanding replace it. A CANCEL intent is caught in onStartCommand, on the main
 * thread, so it can interrupt running work through volatile flags.
 */
package com.teldedor.laguputihabuabu;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1595874037_1613bcde29_PlaylistManager extends IntentService {
	public static final String ACTION_CANCEL = "com.teldedor.laguputihabuabu.Audioplayer_1595874037_1613bcde29.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.teldedor.laguputihabuabu.Audioplayer_1595874037_1613bcde29.PlaylistManager.action.EXPAND";
	public static final String ACTION_LOAD = "com.teldedor.laguputihabuabu.Audioplayer_1595874037_1613bcde29.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.teldedor.laguputihabuabu.Audioplayer_1595874037_1613bcde29.PlaylistManager.action.SAVE";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.teldedor.laguputihabuabu.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_FILENAME = "com.teldedor.laguputihabuabu.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.teldedor.laguputihabuabu.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.teldedor.laguputihabuabu.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.teldedor.laguputihabuabu.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.teldedor.laguputihabuabu.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.teldedor.laguputihabuabu.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_TITLES_RES_ID = "com.teldedor.laguputihabuabu.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.teldedor.laguputihabuabu.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Built from getPrefix, so every broadcast action starts with the preferences name followed by
	 * a dot.
	 */
	public static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String PREFS_NAME = "com.teldedor.laguputihabuabu.Audioplayer_1595874037_1613bcde29.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	/**
	 * Static so it outlives each short-lived service instance; the ACTION_EXPAND and ACTION_SAVE
	 * handlers work on whatever was stored here last.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
	 * Nothing here clears it, so once set it stays set for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced on the worker thread for each load or save and read from the main thread by
	 * onStartCommand and onDestroy, so those can abort the file operation in progress.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1595874037_1613bcde29_PlaylistManager() {
		super(Audioplayer_1595874037_1613bcde29_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file whatever its age, unlike a missing extra,
	 * which onHandleIntent turns into one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1595874037_1613bcde29_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed; the status
	 * then tells which. On cancel the status stays LOADING; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
		Playlist playlist = null;

		// A new object per call, published to the field before loading so a cancel arriving
		// meanwhile can set its abort mode.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before the load, so time spent reading does not count toward the file's
				// age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) { //check if the user didn't cancel the loading
					long age = now - playlistFile.timestamp;
					// With a maximum of 86,400,000 ms, a file saved an hour ago (age 3,600,000) is
					// FRESH, and one saved two days ago is STALE. A timestamp later than now gives
					// a negative age, which is STALE unless the maximum is 0 or less.
					if (maxAgeInMilliSecs <= 0 || (age >= 0 && age <= maxAgeInMilliSecs)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistFile.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException x) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException x) {
				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the persisted value rather than the field, so an Activity can ask without holding the
	 * service. An absent key gives UNKNOWN; a stored string that is not an enum name makes valueOf
	 * throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public static String getPrefix() {
		return "com.teldedor.laguputihabuabu.Audioplayer_1595874037_1613bcde29.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1595874037_1613bcde29_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the file entirely and reports
	 * ERROR_SAVING. Otherwise the status goes SAVING, then SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast if the write throws.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error;
		if (
				playlist != null &&
						filename != null &&
						!"".equals(filename)
				) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			}
			catch (IOException x) {
				x.printStackTrace();
				error = true;
			}
		}
		else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field feeds broadcastError and the shutdown checks, while the preference feeds the
	 * static query helpers; both must be updated together.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so by the time setStatus returns, getStatus from
				// another component already sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Puts the current status field into the intent, which is why every caller sets the status
	 * first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Like the two helpers below, this depends on the persisted status, so a crashed or killed
	 * service can leave it reporting a stale state.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set here because every broadcast helper uses it, and onCreate runs before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is under way the file operation is left to finish. Otherwise an active load
		// or save is told to abort, and a running or pending expansion is always cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) { //playlistFile is in use
				playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL; //tell it to abort
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent always supplies
				// 0.
				long maxAgeInMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeInMilliSecs);
					// Checked after loading because a cancel can arrive while loadPlaylist runs;
					// any of the three flags turns the result into CANCELLED_LOADING, even if a
					// playlist was read.
					if (
							cancelled ||
									(playlistFile != null && playlistFile.isCancelled()) ||
									(playlistExpander != null && playlistExpander.isCancelled())
							) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before sending so a receiver that calls getCurrentPlaylist
							// already gets the new playlist.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						else {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
							// loadPlaylist.
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = getCurrentPlaylist();
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					// Captured up front so the error broadcasts below can name the playlist even
					// when expansion yields nothing.
					String playlistID = playlistToExpand.id;
					Playlist expandedPlaylist = null;
					// A missing extra yields 0, which is not a valid resource id, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING after the expanded broadcast.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
					}
					else {
						Resources resources = getResources();
						if (resources != null) {
							// The expander copies the id, title and metadata of the current
							// playlist and takes the four parallel string arrays as its tracks.
							playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResID);
								String[] titles = resources.getStringArray(titlesResID);
								String[] descriptions = resources.getStringArray(descriptionsResID);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = playlistToExpand.author;
								playlistExpander.comment = playlistToExpand.comment;
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.copyright = playlistToExpand.copyright;
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).expand();
							}
						}
					}
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					}
					else {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.playlistExpanded(expandedPlaylist);
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaces the static playlist before the broadcast, so receivers and
							// a later ACTION_SAVE see the expanded one.
							setCurrentPlaylist(expandedPlaylist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(localIntent);
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else if (!cancelled) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistID);
						}
					}
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// Set early so pollers see SAVING at once; with no current playlist, savePlaylist
				// then switches to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				//see onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so it can act while the worker is
		// still busy with an earlier request.
		if (
				intent != null &&
						ACTION_CANCEL.equals(intent.getAction())
				) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still passed on and queued, so onHandleIntent later receives it and
		// does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
