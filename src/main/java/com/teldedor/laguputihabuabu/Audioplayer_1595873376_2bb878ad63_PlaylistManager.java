package com.teldedor.laguputihabuabu;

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
 * An {@link IntentService} subclass for loading, saving and expanding
 * playlists in the background.
 */
public class Audioplayer_1595873376_2bb878ad63_PlaylistManager extends IntentService {
	// Action constants
	private static final String ACTION_PREFIX = "com.teldedor.laguputihabuabu."
			+ "Audioplayer_1595873376_2bb878ad63"
			+ ".PlaylistManager.";
	/**
	 * LOAD, EXPAND and SAVE are handled in onHandleIntent(); CANCEL is acted on in
	 * onStartCommand() and matches no branch in onHandleIntent().
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/**
	 * These actions are sent only through LocalBroadcastManager, so only receivers registered in
	 * this app's process get them.
	 */
	static final String PLAYLIST_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_LOADED";

	static final String PLAYLIST_NOT_LOADED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_NOT_LOADED";

	static final String PLAYLIST_EXPANDED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED_ACTION = ACTION_PREFIX
			+ "broadcast.PLAYLIST_SAVED";

	static final String ERROR_ACTION = ACTION_PREFIX + "broadcast.ERROR";

	// Intent extras
	private static final String PREFIX = "com.teldedor.laguputihabuabu.PlaylistManager";

	/**
	 * Extra keys use a different prefix from the actions, so senders and receivers must use these
	 * constants rather than rebuilding the strings.
	 */
	static final String FILENAME = PREFIX + ".extra.FILENAME";
	static final String PLAYLIST_ID = PREFIX + ".extra.PLAYLIST_ID";
	static final String STATUS = PREFIX + ".extra.STATUS";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist(). A missing extra means
	 * DEFAULT_MAX_AGE.
	 */
	static final String MAX_AGE_MILLISECS = PREFIX + ".extra.MAX_AGE_MILLISECS";

	/**
	 * Each of the four ids must be supplied. A missing one reads as 0, which is never a valid
	 * resource id, so getStringArray() would throw Resources.NotFoundException.
	 */
	static final String FILES_RES_ID = PREFIX + ".extra.FILES_RES_ID";
	static final String TITLES_RES_ID = PREFIX + ".extra.TITLES_RES_ID";
	static final String DESCRIPTIONS_RES_ID = PREFIX
			+ ".extra.DESCRIPTIONS_RES_ID";
	static final String TRACK_TYPES_RES_ID = PREFIX
			+ ".extra.TRACK_TYPES_RES_ID";

	static final String SAVE_AFTER_EXPANDING = PREFIX
			+ ".extra.SAVE_AFTER_EXPANDING";

	// Default max age of playlist on disk, in milliseconds (24 hrs)
	private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24;

	// Shared preferences file name
	private static final String PLAYLIST_MANAGER = "com.teldedor.laguputihabuabu.Audioplayer_1595873376_2bb878ad63"
			+ ".PlaylistManager";

	// Current playlist (static to persist)
	private static Playlist currentPlaylist;

	// Local Broadcast Manager
	private LocalBroadcastManager localBroadcastManager;

	// Playlist-file that's currently loading/saving (need to be able to cancel)
	private volatile Playlist.PlaylistFile loader;

	// Playlist-expander that's currently expanding (need to be able to cancel)
	private volatile Playlist.PlaylistExpander expander;

	// Current status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// True once a cancel request was received
	private volatile boolean cancelled;

	// Constructor
	public Audioplayer_1595873376_2bb878ad63_PlaylistManager() {
		// IntentService handles queued intents one at a time, in arrival order, on a worker thread
		// with this name.
		super("Audioplayer_1595873376_2bb878ad63_PlaylistManager");
	}

	// Returns Intent used to request loading of a saved playlist (maximum
	// age 0, so the playlist is loaded regardless of its age)
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1595873376_2bb878ad63_PlaylistManager.class);
		intent.putExtra(FILENAME, filename);

		// This is an explicit 0, unlike a missing extra, which would apply the 24-hour default.
		intent.putExtra(MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	// Returns the playlist-manager's action-prefix
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	// Returns current status by reading data from shared preferences file
	// (which is written by service when status updated)
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Status comes from preferences rather than a field, so other components can read it
		// without a service instance. It is UNKNOWN until the first write. The stored string must
		// be a PlaylistStatus name, or valueOf throws.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);

		if (sp != null && sp.contains("STATUS"))
			status = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	// Returns true if currently expanding a playlist
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	// Returns true if currently loading or expanding a playlist
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Returns true if currently saving or expanding a playlist
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	// Sets current playlist
	static void setCurrentPlaylist(Playlist playlist) {
		// The playlist is static so it outlives each service instance; IntentService stops itself
		// once its queue is empty.
		Audioplayer_1595873376_2bb878ad63_PlaylistManager.currentPlaylist = playlist;
	}

	// Sets current status
	private void setStatus(PlaylistStatus status) {
		// Set the field first. broadcastError() and broadcastPlaylistNotLoaded() copy it into
		// STATUS, so setStatus() must come before them.
		this.status = status;
		writeStatus("STATUS", status);
	}

	// Creates a Playlist from specified file
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null; // return value

		// The loader is kept in a field so onStartCommand() and onDestroy() can abort it from
		// another thread.
		loader = new Playlist.PlaylistFile();
		if (loader != null) { // shouldn't be null; just making super-extra-sure
			try {
				// Load playlist
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// If load() is cancelled or fails, the playlist stays null; a cancel leaves the
				// status LOADING and a failure sets ERROR_LOADING.
				if (!(loader.isCancelled() || loader.isFailed())) {
					long lastModified = loader.timestamp;
					// With the default of 86,400,000 ms, a file written 25 hours ago has an age of
					// 90,000,000 and is STALE. A timestamp in the future gives a negative age and
					// is also STALE.
					long age = currentTime - lastModified;

					// If playlist too old, report it as stale; otherwise
					// load it
					if (maxAgeMillisecs > 0
							&& (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// Let the audio service know about the loaded playlist
						AudioService.playlistLoaded(playlist);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own status, which the caller reports through
				// broadcastPlaylistNotLoaded().
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
	}

	/**
	 * A save in progress is left to finish; only loading and expanding are aborted when the
	 * service is destroyed.
	 */
	@Override
	public void onDestroy() {
		// Cancel loading or expanding, if any
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isLoading() || loader.isSaving()))
			loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;

		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();

		super.onDestroy();
	}

	// Writes a Playlist to a file
	private void savePlaylist(Playlist playlist, String filename) {
		// With no playlist or no filename, ERROR_SAVING is reported and nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Create Playlist loader
		loader = new Playlist.PlaylistFile(playlist);
		if (loader != null) { // shouldn't be null; just making super-extra-sure
			try {
				// Save playlist
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Notify others "Playlist saved"
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			// Cancellation is handled in onStartCommand().

			// Load playlist
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

				// If no filename, this is an error
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A cancel that arrives during this call sets the flags checked below. Even a
				// fully loaded playlist is then dropped and CANCELLED_LOADING is reported.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// If I just got cancelled broadcast "CANCELLED" message
				if (cancelled || (loader != null && loader.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					// Else, tell somebody about the result
				} else {
					// If playlist present, set it to current one
					if (playlist != null) {
						Audioplayer_1595873376_2bb878ad63_PlaylistManager
								.setCurrentPlaylist(playlist);

						// Notify others "Playlist loaded"
						broadcastPlaylistLoaded(filename, playlist);

						// Else, playlist is null (not found, stale or not
						// loadable)
					} else {
						// Notify others "Playlist not loaded"
						broadcastPlaylistNotLoaded(filename);
					}
				}

				// Expand playlist
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null; // return value
				final Playlist currentPlaylist = Audioplayer_1595873376_2bb878ad63_PlaylistManager
						.getCurrentPlaylist();

				// Nothing to expand
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Ids are read now, but they are used only if expansion is not cancelled.
				final int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
						DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID,
						0);
				final String newFilename = intent.getStringExtra(FILENAME);
				// A null filename passes this check; savePlaylist() then reports ERROR_SAVING.
				boolean saveAfterExpanding = (!"".equals(newFilename))
						&& intent.getBooleanExtra(
								SAVE_AFTER_EXPANDING, false);
				final String currentPlaylistId = currentPlaylist.id;

				// Expand playlist if we haven't been cancelled and there's
				// something to expand
				if (cancelled) {
					// A cancel received before expansion started skips the expander entirely.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else {
					Resources res = getResources();
					if (res != null) {
						// Create expander, set properties, expand
						expander = new Playlist.PlaylistExpander(
								currentPlaylist.id,
								currentPlaylist.title);
						if (expander != null) {
							final String files[] = res
									.getStringArray(filesResId);
							final String titles[] = res
									.getStringArray(titlesResId);
							final String descriptions[] = res
									.getStringArray(descriptionsResId);
							final String trackTypes[] = res
									.getStringArray(trackTypesResId);
							// Copy settings from the current playlist
							expander.author = currentPlaylist.author;
			    			expander.comment = currentPlaylist.comment;
			    			expander.description = currentPlaylist.description;
			    			expander.copyright = currentPlaylist.copyright;
							// addTracks() returns the expander, so expand() runs on the same
							// object with the author, comment, description and copyright copied above.
							playlist = expander
									.addTracks(files, titles, descriptions,
											trackTypes).expand();
						}
					}
				}

				// If I just got cancelled broadcast "CANCELLED" message
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);

					// Else, tell somebody about the result
				} else {
					// If I produced an expanded playlist, tell UI I'm done,
					// then save it to the file system if requested
					if (playlist != null) {
						// EXPANDED is set and broadcast before any save. Receivers therefore get
						// PLAYLIST_EXPANDED first, then PLAYLIST_SAVED or an error, and
						// readStatus() moves on to SAVING or SAVED.
						setStatus(PlaylistStatus.EXPANDED);

						// Let the audio service know the old playlist was
						// replaced
						AudioService
								.playlistExpanded(playlist);

						// Set current playlist; send notification to update UI
						// Notify others "Playlist expanded"
						Audioplayer_1595873376_2bb878ad63_PlaylistManager
								.setCurrentPlaylist(playlist);
						broadcastPlaylistExpanded(playlist);

						// If playlist is to be saved, do it, and the response
						// (PLAYLIST_SAVED or ERROR_SAVING) is published
						if (saveAfterExpanding) {
							savePlaylist(playlist, newFilename);
						}

						// Else, something went wrong, so broadcast an error
						// message
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				}

				// Save playlist
			} else if (ACTION_SAVE.equals(action)) {
				// This saves whatever playlist is current, including the one left by an earlier
				// load or expansion.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audioplayer_1595873376_2bb878ad63_PlaylistManager
						.getCurrentPlaylist();
				final String filename = intent.getStringExtra(FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Process cancellation before the intent is queued for
		// onHandleIntent()
		if (intent != null
				&& ACTION_CANCEL.equals(intent.getAction())) {
			// This runs on the main thread before the intent is queued, so the cancel reaches a
			// worker that is busy. The flag stays set for the rest of this instance's life.
			cancelled = true;

			// Cancel loading/expanding, then stop the service
			if (loader != null)
				loader.abortMode = Playlist.PlaylistFile.AbortMode.CANCEL;
			if (expander != null)
				expander.cancel();
			// onDestroy() runs only after the current onHandleIntent() returns.
			stopSelf();
		}

		// The cancel intent is still queued, but onHandleIntent() takes no action for it.
		return super.onStartCommand(intent, flags, startId);
	}

	// Notify others "Playlist expanded"
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_EXPANDED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1595873376_2bb878ad63_PlaylistManager
					.setCurrentPlaylist(playlist);

			// The only extra set here is the playlist id
			intent.putExtra(PLAYLIST_ID, playlist.id);

			// LocalBroadcastManager delivers asynchronously on the main thread, so receivers may
			// read the current playlist after a later change.
			localBroadcastManager.sendBroadcast(intent);
		}
	}

	// Notify others "Playlist loaded"
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(PLAYLIST_LOADED_ACTION);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			Audioplayer_1595873376_2bb878ad63_PlaylistManager
					.setCurrentPlaylist(playlist);

			// The extras I need to set here are the playlist id and filename
			intent.putExtra(FILENAME, filename);
			intent.putExtra(PLAYLIST_ID, playlist.id);

			localBroadcastManager.sendBroadcast(intent);
		}
	}

	// Notify others "Playlist not loaded"
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_NOT_LOADED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The extras I need to set here are the status and filename
		intent.putExtra(STATUS, status.name());
		intent.putExtra(FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	// Notify others "Playlist saved"
	private void broadcastPlaylistSaved(
			String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME, filename);

		localBroadcastManager.sendBroadcast(intent);
	}

	// Notify others of an error
	private void broadcastError(
			String filename,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// STATUS is the field's value at send time.
		intent.putExtra(STATUS, status.name());

		// These extras are omitted when null, so receivers must handle their absence.
		if (filename != null)
			intent.putExtra(FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(PLAYLIST_ID, playlistId);

		localBroadcastManager.sendBroadcast(intent);
	}

	// Writes status to shared preferences, to persist data and
	// help send success/error notifications to client
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(PLAYLIST_MANAGER,
				Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				// commit() blocks until the write finishes. It runs on the worker thread, so
				// readStatus() sees the value as soon as setStatus() returns.
				editor.commit();
			}
		}
	}
}
