/*
 * Runs an Android service that keeps one in-memory audio cache map as the current one, starts
 * downloads into it, and reports changes to the rest of the app through local broadcasts.
 * Downloading, saving, loading and updating are handed to the FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater services by intent, and their result broadcasts come back
 * to four inner receivers registered in onCreate. Those receivers update the map, the
 * pending-download set and the foreground count. Maps are shared across service instances through
 * a static registry keyed by cache file name. The fields savingFileName, loadingFileName and
 * queuedKey keep track of the save and load in flight, and a queued load runs after a save ends.
 * Foreground state is raised for each started download and dropped, after a save if anything
 * changed, once the count of open downloads returns to zero.
 */
package com.teldedor.laguputihabuabu;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A service used to manage downloading and broadcasting events from an audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheController {

	/**
	 * Static registry from cache file name to map, shared by every instance of this service. It is
	 * created lazily by registerCache, so getRegisteredCache returns null until the first
	 * registration. ConcurrentHashMap rejects null values, which is why registering a null map
	 * removes the entry instead of storing it.
	 */
	private static Map<String, AudioCacheMap> cacheRegistry;

	/* constructors */
	public AudioCacheService() {
		super();
	}

	/**
	 * The capacity of every AudioCacheMap that the app builds.
	 */
	static int getDefaultCacheSize() {
		// The same capacity is used for the field initializer, for onCreate and for the empty map
		// that switchToCache creates when no map is registered under a key.
		return 1024;
	}

	/**
	 * Each call raises foregroundCount by one before posting. Every call reuses the
	 * audio_download_notification id, so several downloads share a single notification that later
	 * progress updates replace in place.
	 */
	private void startForegroundNotification(Notification n) {
		this.foregroundCount++;
		this.startForeground(R.id.audio_download_notification, n);
	}

	/**
	 * BROADCAST RECEIVERS
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Reacts only when the broadcast names the file in savingFileName, so results for any
		 * other save are ignored. Every outcome clears savingFileName and then starts the queued
		 * load, if there is one.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only SAVED moves lastSaveTime. Example: changes at 1000 ms and a save finishing at
			// 1500 ms make hasUnsavedChanges false until the next status change.
			if ("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Update the last save time so we know when the cache file is actually up to date with
					// the current state of the map.
					lastSaveTime = System.currentTimeMillis();

					// Broadcast the event
					broadcastSaved(filename);
					// Cleared before the queued load starts, so a later startSaver for this name
					// is no longer refused as a duplicate.
					savingFileName = "";
					// A non-empty queuedKey is a load that waited for this save to end. It is
					// loaded once and then cleared.
					if (queuedKey != null && queuedKey.length() > 0) {
						loadCache(queuedKey);
						queuedKey = "";
					}
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				// A cancelled save leaves lastSaveTime unchanged, so the map still counts as
				// having unsaved changes and the next saveCurrentCache writes it again.
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Broadcast the event
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						loadCache(queuedKey);
						queuedKey = "";
					}
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// A failed save reports a general error with an empty FILE extra rather than the
				// file name.
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
				if (filename != null && filename.equals(savingFileName)) {
					// Broadcast the event
					broadcastError();
					savingFileName = "";
					if (queuedKey != null && queuedKey.length() > 0) {
						loadCache(queuedKey);
						queuedKey = "";
					}
				}
			}
		}
	}
	private AudioCacheSaverReceiver saverReceiver;
	private String savingFileName;
	private long lastSaveTime;
	/**
	 * Handles loader results. A LOADED broadcast flagged MERGE_AND_DELETE comes from
	 * mergeAndDeleteFile: the current map is folded into the loaded one and the source file is
	 * discarded. An unflagged LOADED for currentKey makes the loaded map current. The CANCELLED,
	 * FILE_NOT_FOUND and ERROR results only matter when they match loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
				// A null or empty file name is ignored for both kinds of load.
				if (filename != null && filename.length() > 0) {
					// If this one was set to merge-and-delete, then we're here to merge and delete.
					if (intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.MERGE_AND_DELETE", false)) {
						// merged stays false when the file is the current key or no map is
						// registered under its name. In that case nothing is broadcast and
						// lastChangeTime is left alone.
						boolean merged = false;

						// Don't merge the current cache into itself
						if (!filename.equals(currentKey)) {
							// Get the cache
							AudioCacheMap cache = getRegisteredCache(filename);
							// The work proceeds only if a map is registered under the loaded file
							// name.
							if (cache != null) {
								// Set the event listeners to broadcast
								cache.deleteListener = AudioCacheService.this.deleteListener;
								// The adopted map gets this service's listeners, so its later
								// deletes and status changes are broadcast and move
								// lastChangeTime.
								cache.statusListener = AudioCacheService.this.broadcastingStatusListener;

								// Merge the currently-loaded cache into the one we have loaded.
								if (cache != currentCache && currentCache != null) {
									// The current map's items are added into the loaded one, and
									// the loaded map then becomes current. The result holds the
									// items of both, and it is registered under currentKey, not
									// under the merged file's name.
									cache.addAll(currentCache);
								}
								currentCache = cache;

								// Update the registry with the in-memory cache.
								registerCache(currentKey, currentCache);

								// Delete the merged file asynchronously.
								File cacheFile = getFileStreamPath(filename);
								// The merged content now lives under currentKey, so the source
								// file is deleted in the background and the delete result is
								// ignored.
								final String cacheFilePath = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
										@Override
										public void onDeleteResult(boolean success) { /* nothing */ }
									});
									deleter.execute(cacheFilePath);
								}

								// The name is recorded as not found, so a later mergeAndDeleteFile
								// for it skips the load. The registry entry under the old name is
								// dropped next.
								markFileNotFound(AudioCacheService.this, filename);

								// Remove the filename association
								registerCache(filename, null);

								merged = true;
							}
						}

						// Bumping lastChangeTime makes hasUnsavedChanges true, so the next save
						// writes the merged content under currentKey.
						if (merged) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else if (filename.equals(currentKey)) {
						// merge is true, so edits made to the interim map while the load ran are
						// added into the loaded one. If no map is registered under the name,
						// switchToCache creates an empty one and starts another load.
						switchToCache(filename, true);

						// Remove queued keys that might have been queued while loading
						if (filename.equals(queuedKey)) {
							queuedKey = "";
						}

						// The loaded-plus-merged state counts as unsaved from here on.
						lastChangeTime = System.currentTimeMillis();

						// Broadcast the event
						broadcastLoaded(filename);
						// Cleared last, so loadCache will accept this name again.
						loadingFileName = "";
					}
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
				// Only the load in flight is reported as cancelled.
				if (filename != null && filename.equals(loadingFileName)) {
					// Broadcast the event
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");

				// If it was to load a cache that wasn't supposed to be current, then don't even need to broadcast anything.
				if (intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.MERGE_AND_DELETE", false)) {
					// A missing file for a merge load is only recorded, so mergeAndDeleteFile does
					// not try it again. A missing file for the ordinary load in flight is reported
					// as a general error.
					markFileNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");

				// If it was to load a cache that wasn't supposed to be current, then don't even need to broadcast anything.
				if (!intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.MERGE_AND_DELETE", false)) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}
	private AudioCacheLoaderReceiver loaderReceiver;
	private String loadingFileName;
	/**
	 * An empty string means no load is waiting behind a save. The saver receiver reads it, and
	 * loadCache and the loader receiver clear it.
	 */
	private String queuedKey = "";
	/**
	 * Stores true under the prefix plus the name, e.g. "a.cache" becomes "notfound_a.cache", in
	 * the AudioCacheService preferences that mergeAndDeleteFile reads. apply writes in the
	 * background. Null or empty names are ignored. The method is static, so the context is passed
	 * in.
	 */
	private static void markFileNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEdit = prefs.edit();
				if (prefsEdit != null) {
					prefsEdit.putBoolean(EXTRA_NOTFOUND_PREFIX + fileName, true);
					prefsEdit.apply();
				}
			}
		}
	}

	// This receiver signals the end of the update that AudioCacheUpdater performs for downloads
	// belonging to a cache that isn't the current one.
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Completes downloads that the updater recorded in a non-current cache. The autoplay
		 * intent fires first. The key then releases its foreground slot if it is still pending,
		 * and DOWNLOADED is broadcast in both cases.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				// This one was updated, do everything that we would normally do to set it to downloaded.
				final String key = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.PATH");

					// start auto-play if waiting
					if (intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY", false)) {
						// A PendingIntent that was cancelled meanwhile throws CanceledException,
						// which is swallowed, so autoplay is simply skipped.
						final PendingIntent pendingIntent = intent.getParcelableExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								// And make it so.
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) { /*nothing*/ }
						}
					}

					// A key still pending here is one the downloader receiver left alone because
					// the current map lacked it. If that receiver already removed the key, only
					// the DOWNLOADED broadcast is repeated, so the count is not lowered twice.
					if (isPendingDownload(key)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(key);
							// Clean up
							if (pendingDownloads.isEmpty()) {
								// The set is dropped once empty. addPendingDownload and
								// isPendingDownload both handle null.
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						// Now that the file is really downloaded
						foregroundCount--;
						// The count is clamped at zero. Reaching zero saves the current map if it
						// changed and removes the notification with the foreground state.
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.KEY");
				// Cancelled or failed updates only release the foreground slot of a pending key.
				// Nothing is broadcast.
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						// Clean up
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			} else if ("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(key);
						// Clean up
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					foregroundCount--;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveCurrentCache();
						stopForeground(true);
					}
				}
			}
		}
	}
	private AudioCacheUpdaterReceiver updaterReceiver;

	/** <p>Handles broadcasts from the file downloader and updates the state of the cache the download belongs to.</p> */

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.AUDIO_CACHE_FILENAME");

			// The download belongs to the current cache if it names the current cache file.
			final boolean isCurrent = filename != null && filename.equals(currentKey);

			// Each action is handled only when the download was tagged with the current cache name
			// or its URI is an item of the current map. DOWNLOADED also forwards downloads from
			// other caches to the updater.
			if ("com.teldedor.laguputihabuabu.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri  = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI");
				// Adding to the set is idempotent, so a URI already added by startDownload stays
				// listed once.
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
					final String toPath = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.TO_PATH");

					// Set the status to downloading and add to the list of pending.
					currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
					addPendingDownload(fromUri);

					broadcastDownloading(fromUri, toPath);
				}
			}

			// This starts a new if chain. Every action string differs, so a DOWNLOADING broadcast
			// matches none of the branches below.
			if ("com.teldedor.laguputihabuabu.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI");

				// From URI could be blank, in which case we ignore it.
				if (fromUri != null && fromUri.length() > 0) {
					if (isCurrent || currentCache.contains(fromUri)) {

						final String toPath = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.TO_PATH");

						// The item is flagged as having a file before its status becomes
						// DOWNLOADED.
						currentCache.setHasFile(fromUri, true);
						currentCache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// start auto-play
						if (intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY", false)) {
							final PendingIntent pendingIntent = intent.getParcelableExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									// And make it so
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) { /* Nothing */ }
							}
						}


						// Remove it from the pending list even if it wasn't in the current cache.
						boolean foreground = isCurrent || (isPendingDownload(fromUri));
						// foreground was read before this removal, because afterwards
						// isPendingDownload would return false.
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Clean up
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						// Broadcast the event
						broadcastDownloaded(fromUri, toPath);

						// Only downloads of the current cache, or downloads still pending, hold a
						// foreground count. Others are released by the updater receiver.
						if (foreground) {

							// Now that the file is really downloaded
							foregroundCount--;
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveCurrentCache();
								stopForeground(true);
							}
						}
					}

					// If this isn't the current cache then it doesn't update the current cache.  That means it
					// has to use the separate AudioCacheUpdater to get the job done.
					if (!isCurrent) {
						// A download tagged with another cache is recorded in that cache's file by
						// AudioCacheUpdater, which answers through AudioCacheUpdaterReceiver. The
						// cache name, URI and path must all be non-empty.
						final String path = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.TO_PATH");
						if (filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && path != null && !path.isEmpty()) {
							// The intent carries the SET_DOWNLOADED action and names
							// AudioCacheUpdater explicitly. ContextCompat starts it as a
							// foreground service on Android O and later, and as a plain service
							// before that.
							final Intent updaterIntent = new Intent("com.teldedor.laguputihabuabu.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

							// Add the extras from the downloaded intent
							// Extras of the downloader broadcast, such as AUTOPLAY and
							// AUTOPLAY_INTENT, are passed through. The three puts below then
							// set the names the updater reads.
							updaterIntent.putExtras(intent.getExtras());

							// Change or add the ones that need it
							updaterIntent.putExtra("com.teldedor.laguputihabuabu.extra.AUDIO_CACHE_FILENAME", filename);
							updaterIntent.putExtra("com.teldedor.laguputihabuabu.extra.KEY", fromUri);
							updaterIntent.putExtra("com.teldedor.laguputihabuabu.extra.PATH", path);

							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			} else if ("com.teldedor.laguputihabuabu.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Progress only updates the shared notification. The item's status and the pending
				// set are unchanged.
				final String fromUri = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
					final long readBytes = intent.getLongExtra("com.teldedor.laguputihabuabu.extra.PROGRESS_BYTES", 0L);
					final long totalBytes = intent.getLongExtra("com.teldedor.laguputihabuabu.extra.TOTAL_BYTES", 0L);

					final String path = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.TO_PATH");
					// The text is the last path segment, so "/music/song.mp3" shows "song.mp3".
					// Backslashes are searched only when no forward slash exists, and a missing
					// path leaves the text empty.
					String displayName = "";
					if (path != null) {
						displayName = path;
						// Remove the folder
						int lastSlash;
						lastSlash = displayName.lastIndexOf('/');
						if (lastSlash < 0) {
							lastSlash = displayName.lastIndexOf('\\');
						}
						if (lastSlash >= 0) {
							displayName = displayName.substring(lastSlash + 1);
						}
					}
					// Uses the shared builder, so the title, icon and flags set there stay.
					// Example: 512000 of 1024000 bytes shows the bar half full.
					Notification n = getNotificationBuilder()
							.setContentText(displayName)
							.setProgress((int) totalBytes, (int) readBytes, false)
							.build();
					// It shares the id passed to startForeground, so the foreground notification
					// is replaced in place.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			} else if ("com.teldedor.laguputihabuabu.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
					// The status turns CANCELLED for any matching item, but only current-cache or
					// pending downloads release a foreground slot.
					currentCache.setStatus(fromUri, CacheItem.Status.CANCELLED);
					boolean foreground = (isCurrent || isPendingDownload(fromUri));
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Clean up
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			} else if ("com.teldedor.laguputihabuabu.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (isCurrent || currentCache.contains(fromUri))) {
					currentCache.setStatus(fromUri, CacheItem.Status.ERROR);

					// A downloader message is forwarded with the URI. Without one, a general error
					// with an empty FILE extra is sent.
					final String error = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						broadcastErrorMessage(fromUri, error);
					} else {
						broadcastError();
					}
					boolean foreground = (isCurrent || isPendingDownload(fromUri));
					if (foreground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							// Clean up
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						foregroundCount--;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveCurrentCache();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Counts downloads holding the foreground notification. startForegroundNotification raises it
	 * on every startDownload that hands a download to FileDownloader. Each finished, cancelled or
	 * failed download that was pending or belonged to the current cache lowers it. It is clamped at
	 * zero, and reaching zero saves the cache and drops the foreground state.
	 */
	private int foregroundCount;

	/* state */
	// Caches are managed statically so that the same cache isn't loaded more than once.
	private String currentKey = "";
	/**
	 * Time in ms of the last status change, merge or load, compared with lastSaveTime by
	 * hasUnsavedChanges. Both start at 0, so a new instance has nothing unsaved until the first
	 * change.
	 */
	private long lastChangeTime;
	/**
	 * The preference file and the key prefix used by markFileNotFound and mergeAndDeleteFile.
	 */
	public static final String PREFS_FILENAME = "AudioCacheService";
	public static final String EXTRA_NOTFOUND_PREFIX = "notfound_";

	/**
	 * A null or empty key is ignored. A null map removes the entry under the key.
	 */
	public static void registerCache(String key, AudioCacheMap cache) {
		if (key != null && key.length() > 0) {
			if (cacheRegistry == null) { cacheRegistry = new ConcurrentHashMap<>(); }
			if (cacheRegistry != null) {
				if (cache != null) {
					cacheRegistry.put(key, cache);
				} else {
					cacheRegistry.remove(key);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty key, and before anything has been registered.
	 */
	public static AudioCacheMap getRegisteredCache(String key) {
		if (key != null && key.length() > 0 && cacheRegistry != null) {
			return cacheRegistry.get(key);
		}
		return null;
	}


	/**
	 * URIs whose download was started and has no final result yet. The set is null when empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Passed to the maps this service creates or adopts. Failures are reported as an error message
	 * built from R.string.unable_to_delete_file and the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDelete(String filename, String path, boolean success) {
			if (success) {
				broadcastDeleted(filename, path);
			} else {
				final String errorMessage = getString(R.string.unable_to_delete_file, path);
				broadcastErrorMessage(filename, errorMessage);
			}
		}
	};
	/**
	 * The field initializer runs at construction, before onCreate. This map has the delete
	 * listener but gets its status listener only in onCreate.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/** Additional listener that status changes are forwarded to. */
	private AudioCacheController.StatusListener statusListener;
	/**
	 * Bumps lastChangeTime, broadcasts the change, and forwards it to statusListener when one is
	 * set.
	 */
	private AudioCacheController.StatusListener broadcastingStatusListener = new AudioCacheController.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.Status status) {
			// Keep a record of the last change time so we know when the cache file is out of
			// sync with the in memory version.
			lastChangeTime = System.currentTimeMillis();

			broadcastStatusChange(key, status);
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	};
	/**
	 * The builder is created once and reused, so text and progress set by one caller carry into
	 * the next build unless overwritten. Its channel id "audio_cache" matches the channel made in
	 * onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;

	/** An instance of LocalBroadcastManager. */
	LocalBroadcastManager localBroadcastManager;


	/**
	 * Saves the current map under whatever name is given, which may differ from currentKey.
	 */
	private void saveCacheFor(String filename) {
		startSaver(filename, currentCache);
	}

	/**
	 * The save intent carries only the file name, so the map is made reachable through the static
	 * registry first. A save of the file already being saved is skipped. savingFileName is set
	 * before the saver starts, so the receiver can match its result.
	 */
	private void startSaver(String filename, AudioCacheMap cache) {
		if (filename == null || filename.length() <= 0) { return; }
		if (cache == null) { return; }
		if (filename.equals(savingFileName)) { return; }
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);

		// Save the cache and attach it to our filename
		registerCache(filename, cache);
		saveIntent.putExtra("com.teldedor.laguputihabuabu.extra.FILENAME", filename);
		savingFileName = filename;
		ContextCompat.startForegroundService(this, saveIntent);
	}

	/**
	 * A load of the name already loading is skipped. The loader is started with startService, not
	 * as a foreground service. A queued load for the same name is cleared, since this call serves
	 * it.
	 */
	final void loadCache(String filename) {
		if (filename == null || filename.length() <= 0) { return; }
		if (filename.equals(loadingFileName)) { return; }
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.teldedor.laguputihabuabu.extra.FILENAME", filename);

		// Start the cache load service
		loadingFileName = filename;
		startService(loadIntent);
		if (filename.equals(queuedKey)) { queuedKey = ""; }
	}

	private void notifyAlreadyInCache(String fromUri, String toFile) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.ALREADY_IN_CACHE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FROM_URI", fromUri);
		i.putExtra("com.teldedor.laguputihabuabu.extra.TO_PATH", toFile);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Every outgoing broadcast carries CATEGORY_DEFAULT. An IntentFilter only matches when it
	 * lists every category of the intent, so listeners must add that category.
	 */
	private void broadcastStatusChange(String key, CacheItem.Status status) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.STATUS_CHANGE");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The status travels as its enum name, e.g. "DOWNLOADED", so receivers can turn it back
		// with CacheItem.Status.valueOf.
		i.putExtra("com.teldedor.laguputihabuabu.extra.STATUS", status.name());
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILE", key);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FROM_URI", fromUri);
		i.putExtra("com.teldedor.laguputihabuabu.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FROM_URI", fromUri);
		i.putExtra("com.teldedor.laguputihabuabu.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FROM_URI", fromUri);
		i.putExtra("com.teldedor.laguputihabuabu.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastSaved(String filename) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastLoaded(String filename) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastCancelled(String filename) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(i);
	}

	final void broadcastError() {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	private void broadcastError(String file) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILE", file);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Shares the ERROR action with broadcastError. Listeners tell the two apart by the
	 * ERROR_MESSAGE extra.
	 */
	final void broadcastErrorMessage(String file, String errorMessage) {
		final Intent i = new Intent();
		i.setAction("com.teldedor.laguputihabuabu.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.teldedor.laguputihabuabu.extra.ERROR_MESSAGE", errorMessage);
		i.putExtra("com.teldedor.laguputihabuabu.extra.FILE", file);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Makes the map registered under key current, giving it this service's listeners. With merge
	 * true, items of the previous current map are added into it first.
	 */
	private void switchToCache(String key, boolean merge) {
		AudioCacheMap cache = getRegisteredCache(key);
		if (cache == null) {
			// If the cache isn't registered, then create a new one and load its file.
			currentCache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			currentCache.statusListener = broadcastingStatusListener;
			registerCache(key, currentCache);
			loadCache(key);
		} else {
			// Also set up the listeners in case we got it elsewhere
			cache.deleteListener = deleteListener;
			cache.statusListener = broadcastingStatusListener;
			if (merge && currentCache != null && cache != currentCache) {
				// Add in any changes made to the current cache while the other one was loading.
				cache.addAll(currentCache);
			}
			currentCache = cache;
		}
		// The key is set last in both branches.
		currentKey = key;
	}

	/**
	 * Example: a change at 2000 ms after a save at 1500 ms gives true. Equal times count as saved.
	 */
	private boolean hasUnsavedChanges() {
		// If this was updated after the save time, then there's unsaved changes.
		return (this.lastChangeTime > this.lastSaveTime);
	}

	/**
	 * Nothing is written when there are no changes. With an empty currentKey, startSaver returns
	 * without saving.
	 */
	private void saveCurrentCache() {
		if (hasUnsavedChanges()) {
			startSaver(currentKey, currentCache);
		}
	}

	/* lifecycle */
	@Override
	public IBinder onBind(Intent intent) {
		// A new binder is made for each bind.
		return new AudioCacheBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Android O and later need the channel before any notification posts. It is low
		// importance, hidden on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The placeholder DUMMY_CACHE is replaced by a real map, and the status listener set next
		// makes every change broadcast.
		if (currentCache == null || currentCache == AudioCacheMap.DUMMY_CACHE) {
			currentCache = new AudioCacheMap(getDefaultCacheSize(), this.deleteListener);
		}
		// Must register event listeners on the cache if we're using it.
		currentCache.statusListener = this.broadcastingStatusListener;

		// Create a receiver for downloading
		if (downloaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldedor.laguputihabuabu.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.teldedor.laguputihabuabu.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.teldedor.laguputihabuabu.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.teldedor.laguputihabuabu.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.teldedor.laguputihabuabu.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		// Create a receiver for saving the cache
		if (saverReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Empty strings mean no save or load is in flight, and the receivers compare
				// against them.
				savingFileName = "";
			}
		}

		// Create a receiver for loading the cache
		if (loaderReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		// Create a receiver for updating the cache in response to a download.
		if (updaterReceiver == null) {
			final IntentFilter filter = new IntentFilter();
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}
	/**
	 * The receivers are unregistered first, so no more results arrive. savingFileName is cleared
	 * before saveCurrentCache, so the final save is not refused as a duplicate, though its result
	 * is no longer received. Listeners are then detached, so a map kept in the static registry no
	 * longer calls into this service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrentCache();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;
		super.onDestroy();
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each command is dispatched on its action string. START_NOT_STICKY means the system does
		// not restart the service with a null intent after killing it.
		String action = intent.getAction();

		if (action.equals("com.teldedor.laguputihabuabu.AudioCache.action.START")) {
			// Nothing to do, the service is running.
		} else if (action.equals("com.teldedor.laguputihabuabu.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
			// Without a file name, the save falls back to currentKey. With ONLY_IF_CHANGED set, a
			// save runs only when hasUnsavedChanges is true.
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				filename = currentKey;
			}
			if (!intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCacheFor(filename);
			}
		} else if (action.equals("com.teldedor.laguputihabuabu.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
			// Without a name, the current cache is the one to use.
			if ((filename == null || filename.length() == 0) && currentKey != null && currentKey.length() > 0) {
				filename = currentKey;
			}
			loadCache(filename);
		} else if (action.equals("com.teldedor.laguputihabuabu.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.teldedor.laguputihabuabu.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI"),
					intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.OVERWRITE", false),
					intent.getBooleanExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY", false),
					intent.getParcelableExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("com.teldedor.laguputihabuabu.AudioCache.action.DELETE")) {
			deleteCache(intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FROM_URI"));
		}

		return START_NOT_STICKY;
	}
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes later binds call onRebind.
		return true;
	}

	@Override
	public final String getCacheDirectory() {
		// These queries fall back to "", false or a dummy item when no map exists, as after
		// onDestroy.
		return (currentCache != null ? currentCache.getDirectory() : "");
	}

	@Override
	public final String getItemFileName(String key) {
		return (currentCache != null ? currentCache.getFileName(key) : "");
	}

	@Override
	public final String getCachePath(String key) {
		return (currentCache != null ? currentCache.getFilePath(key) : "");
	}

	@Override
	public final boolean isCached(String key) {
		return currentCache != null && currentCache.exists(key);
	}

	@Override
	public final boolean hasItem(String key) {
		return currentCache != null && currentCache.contains(key);
	}

	@Override
	public final CacheItem getCacheItem(String key) {
		return (currentCache != null ? currentCache.getItem(key) : CacheItem.getDummyItem());
	}

	@Override
	public final boolean download(String fromUri) {
		return this.startDownload(fromUri, false, false, null);
	}

	@Override
	public final boolean deleteCache(final String fromUri) {
		// Returns false when the item has no file. True means a delete was started or the item was
		// reset.
		if (currentCache == null || fromUri == null || fromUri.length() <= 0
				|| !currentCache.exists(fromUri)) { return false; }

		// An empty path still returns true without changing anything. An existing file is deleted
		// in the background, and the item is reset to READY only once the delete succeeds. With no
		// file on disk, it is reset at once.
		final String path = currentCache.getFilePath(fromUri);
		if (path != null && path.length() > 0) {
			if (new File(path).exists()) {
				// Attempt to asynchronously delete the file
				FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteResultListener() {
					@Override
					public void onDeleteResult(boolean success) {
						if (success) {
							currentCache.setHasFile(fromUri, false);
							currentCache.setStatus(fromUri, CacheItem.Status.READY);
							broadcastDeleted(fromUri, path);
						} else {
							final String errorMessage = getString(R.string.unable_to_delete_file, path);
							broadcastErrorMessage(fromUri, errorMessage);
						}
					}
				});
				deleter.execute(path);
			} else {
				// No file, just set as ready
				currentCache.setHasFile(fromUri, false);
				currentCache.setStatus(fromUri, CacheItem.Status.READY);
			}
		}
		return true;
	}

	@Override
	public final boolean startDownload(final String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent) {
		// Returns true when the URI is already pending, when its file is already on disk (the item
		// is marked READY and ALREADY_IN_CACHE is broadcast), or when a download starts. It
		// returns false for a null or empty URI, when no map exists, or when no network is
		// available.
		if (isPendingDownload(fromUri)) { return true; }

		if (this.currentCache != null && fromUri != null && fromUri.length() > 0) {
			// If we already have a downloaded file, don't download it twice unless the caller specified to do so.
			if (!overwrite && currentCache.exists(fromUri)) {
				String toPath = currentCache.getFilePath(fromUri);
				File f = new File(toPath);
				if (f.exists()) {
					currentCache.setStatus(fromUri, CacheItem.Status.READY);
					notifyAlreadyInCache(fromUri, toPath);
					return true;
				}
			}

			// With no network, no foreground slot is taken and the item is left unchanged.
			if (NetworkUtils.isNetworkAvailable()) {
				startForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());

				// Immediately set it to QUEUED so external code will know to wait for it
				currentCache.setStatus(fromUri, CacheItem.Status.QUEUED);

				// If the directory doesn't exist, create it now
				new File(currentCache.getDirectory()).mkdirs();

				// The generated name is stored before TO_PATH is read, so getFilePath returns the
				// path inside the cache directory.
				String toFile = this.currentCache.generateFileName(fromUri);
				this.currentCache.setFileName(fromUri, toFile);

				// Kick off the download
				Intent i = new Intent(this, FileDownloader.class);
				i.putExtra("com.teldedor.laguputihabuabu.extra.FROM_URI", fromUri);
				i.putExtra("com.teldedor.laguputihabuabu.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
				i.putExtra("com.teldedor.laguputihabuabu.extra.ACCEPT_HEADER", "audio/*");
				i.putExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY", autoPlay);
				// Tags the download with the cache it was started for, so FileDownloaderReceiver
				// can tell whether it still belongs to the current cache after a switch, and route
				// it to the updater if not.
				i.putExtra("com.teldedor.laguputihabuabu.extra.AUDIO_CACHE_FILENAME", currentKey);
				i.putExtra("com.teldedor.laguputihabuabu.extra.TIMESTAMP", System.currentTimeMillis());
				if (pendingIntent != null) {
					i.putExtra("com.teldedor.laguputihabuabu.extra.AUTOPLAY_INTENT", pendingIntent);
				}
				// Never overwrite at this level
				i.putExtra("com.teldedor.laguputihabuabu.extra.OVERWRITE", false);

				// Reject HTML responses
				ArrayList<String> unacceptable = new ArrayList<String>();
				unacceptable.add("text/html");
				i.putStringArrayListExtra("com.teldedor.laguputihabuabu.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

				this.startService(i);
				// The URI is marked pending after the downloader starts. The DOWNLOADING broadcast
				// adds it again without duplicating it.
				addPendingDownload(fromUri);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void setItemHasFile(String key, boolean hasFile) {
		if (currentCache != null) {
			// These setters do nothing when no map exists.
			currentCache.setHasFile(key, hasFile);
		}
	}

	@Override
	public final void setItemStatus(String key, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setStatus(key, status);
		}
	}

	@Override
	public final void updateItem(String key, int downloaded, CacheItem.Status status) {
		if (currentCache != null) {
			currentCache.setItem(key, downloaded, status);
		}
	}

	@Override
	public final void setItemProgress(String key, int downloaded) {
		if (currentCache != null) {
			currentCache.setBytes(key, downloaded);
		}
	}

	@Override
	public final void mergeAndDeleteFile(String fileName) {
		// The load is skipped when the file is recorded as not found or is the current cache. Its
		// result goes to the MERGE_AND_DELETE branch of AudioCacheLoaderReceiver. loadingFileName
		// is not set, so an ordinary load stays tracked.
		if (fileName.length() > 0) {
			boolean found = false;

			// Don't load a file that was known to not exist.
			SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
			if (prefs != null) {
				found = prefs.getBoolean(EXTRA_NOTFOUND_PREFIX + fileName, false);
			}

			// Only if it isn't known as missing and it's not the current cache, try to load it.
			if (!found && !fileName.equals(this.currentKey)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.teldedor.laguputihabuabu.extra.FILENAME", fileName);
				intent.putExtra("com.teldedor.laguputihabuabu.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public final void selectCache(String filename) {
		// There are three cases with a map present. The same key does nothing. With no current
		// key, the switch merges, so items added before any cache was chosen carry into it.
		// Otherwise the current map is saved under its old key and the switch does not merge.
		// Without a map, the switch happens directly.
		if (filename.length() > 0) {

			if (currentCache != null) {
				// Already loaded
				if (filename.equals(currentKey)) { return; }

				if (currentKey == null || currentKey.length() <= 0) {
					switchToCache(filename, true);
					return;
				}

				// Save the current cache before switching.
				String key = currentKey;
				registerCache(key, currentCache);
				this.saveCacheFor(key);
			}

			switchToCache(filename, false);
		}
	}

	private void addPendingDownload(String fromUri) {
		if (pendingDownloads == null) {
			// ArraySet is compact for the few downloads usually pending, and duplicates are
			// ignored.
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}
	final boolean isPendingDownload(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	@Override
	public final void cancelDownload(String fromUri) {
		if (currentCache == null || fromUri == null || fromUri.length() <= 0) { return; }
		CacheItem.Status status = currentCache.getStatus(fromUri);
		// Only QUEUED or DOWNLOADING items get a cancel request. It is tagged with currentKey like
		// the download, so a CANCELLED result from the downloader is handled by
		// FileDownloaderReceiver.
		if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
			Intent cancelIntent = new Intent("com.teldedor.laguputihabuabu.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancelIntent.putExtra("com.teldedor.laguputihabuabu.extra.FROM_URI", fromUri);
			cancelIntent.putExtra("com.teldedor.laguputihabuabu.extra.TIMESTAMP", System.currentTimeMillis());
			cancelIntent.putExtra("com.teldedor.laguputihabuabu.extra.AUDIO_CACHE_FILENAME", currentKey);
			this.startService(cancelIntent);
		}
	}

}
