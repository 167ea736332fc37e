/*
 * Drives AudioCacheService under Robolectric through a Host that supplies the app, serves paths as
 * URIs and waits for conditions. Before each test the service is started with START and bound, and
 * a local receiver turns each AudioCache broadcast into a short string in events. Tests compare
 * those strings or wait on them. The tests cover downloads, failed downloads, cancel, delete,
 * saving, loading and merging cache files, the item setters, and the eviction that AudioCacheMap
 * performs past its capacity.
 */
package com.teldedor.laguputihabuabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.teldedor.laguputihabuabu.";
	private Host host;
	private AudioCacheController cache;
	/** Each AudioCache broadcast as "EVENT" or "EVENT extra", in order. */
	private final List<String> events = new ArrayList<>();

	@Before
	public void startAndBind() {
		host = new Host(AudioCacheService.class);
		// Only these eight AudioCache events, with CATEGORY_DEFAULT, are recorded.
		IntentFilter filter = new IntentFilter();
		for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + event);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The extra is ERROR_MESSAGE if present, else STATUS, else FILENAME. A
				// STATUS_CHANGE carrying STATUS QUEUED is recorded as "STATUS_CHANGE QUEUED".
				String extra = intent.hasExtra(PREFIX + "extra.ERROR_MESSAGE") ? intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE")
						: intent.hasExtra(PREFIX + "extra.STATUS") ? intent.getStringExtra(PREFIX + "extra.STATUS")
						: intent.getStringExtra(PREFIX + "extra.FILENAME");
				// The event is the part of the action after its last dot, so
				// "...AudioCache.broadcast.SAVED" becomes "SAVED".
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (extra != null ? " " + extra : ""));
			}
		}, filter);
		host.app.startService(start("START"));
		host.app.bindService(new Intent(host.app, AudioCacheService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				cache = ((AudioCacheBinder<?>) binder).getController();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Tests call cache directly, so setup waits until the binding has supplied the controller.
		host.await(() -> cache != null);
	}

	@After
	public void stop() {
		host.close();
	}

	private Intent start(String action) {
		return new Intent(PREFIX + "AudioCache.action." + action, null, host.app, AudioCacheService.class);
	}

	/**
	 * Waits for the LOADED event of this file, or for an ERROR without a message, then clears
	 * events so each test sees only its own broadcasts.
	 */
	private void select(String cacheFile) {
		cache.selectCache(cacheFile);
		host.await(() -> events.contains("LOADED " + cacheFile) || events.contains("ERROR"));
		events.clear();
	}

	/**
	 * Starts the download and returns at once; callers wait on events.
	 */
	private String download(String path) throws IOException {
		String uri = host.serve(path);
		host.app.startService(start("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
		return uri;
	}

	@Test
	public void downloadsIntoTheCacheNotifiesAutoplaysAndSaves() throws IOException {
		select("songs.cache");
		String uri = host.serve("/track.mp3");
		Intent autoplay = new Intent("autoplay");
		host.app.startService(start("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
				.putExtra(PREFIX + "extra.AUTOPLAY", true)
				.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(host.app, 0, autoplay, PendingIntent.FLAG_IMMUTABLE)));
		host.await(() -> events.contains("SAVED songs.cache"));

		// A first download goes QUEUED, DOWNLOADING, DOWNLOADED, with each status change broadcast
		// before its own event. It ends by saving the selected cache file.
		assertEquals(Arrays.asList("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
				"STATUS_CHANGE DOWNLOADED", "DOWNLOADED", "SAVED songs.cache"), events);
		File file = new File(cache.getCachePath(uri));
		assertEquals(2000, file.length());
		assertEquals(cache.getCacheDirectory(), file.getParent());
		assertEquals(file.getName(), cache.getItemFileName(uri));
		assertTrue(file.getName().endsWith(".mp3") && cache.isCached(uri));
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
		// The autoplay PendingIntent was sent as the app's first broadcast.
		assertEquals("autoplay", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
		assertTrue(AudioCacheMap.load(host.app.getFileStreamPath("songs.cache"), 10).exists(uri));

		events.clear();
		// A second request for a cached URI ends in ALREADY_IN_CACHE and must also stop the
		// foreground state.
		host.app.startService(start("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri));
		host.await(() -> events.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
	}

	@Test
	public void aRefusedOrHtmlDownloadEndsInError() throws IOException {
		select("songs.cache");
		String missing = download("/missing");
		host.await(() -> events.contains("ERROR HTTP 404 Not Found"));
		String page = download("/page");
		host.await(() -> events.contains("ERROR Unacceptable content type text/html"));
		// Both failures leave their items in the map with status ERROR rather than dropping them.
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(missing).status);
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(page).status);
		assertFalse(cache.isCached(page));
	}

	@Test
	public void cancelStopsTheRunningDownload() throws IOException {
		select("songs.cache");
		String uri = download("/slow.mp3");
		host.await(() -> events.contains("DOWNLOADING"));
		assertNotNull(shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotification());
		// The cancel is issued while slowTrackGate is still closed. The gate is opened only
		// afterwards, and the download is then expected to end as CANCELLED with no file left.
		cache.cancelDownload(uri);
		host.await(() -> true);
		host.slowTrackGate.countDown();
		host.await(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
		assertFalse(cache.isCached(uri));
		assertFalse(new File(cache.getCachePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheFileOrReportsWhyNot() throws IOException {
		select("songs.cache");
		String uri = download("/track.mp3");
		host.await(() -> events.contains("DOWNLOADED"));
		File file = new File(cache.getCachePath(uri));
		assertTrue(cache.deleteCache(uri));
		host.await(() -> events.contains("DELETED"));
		assertFalse(file.exists());
		assertEquals(CacheItem.Status.READY, cache.getCacheItem(uri).status);
		// A second deleteCache on a URI that is no longer cached returns false.
		assertFalse(cache.isCached(uri) || cache.deleteCache(uri));

		String other = download("/other.mp3");
		host.await(() -> cache.isCached(other));
		File undeletable = new File(cache.getCachePath(other));
		// Replacing the file with a non-empty directory at the same path makes File.delete fail.
		// DELETE must then report ERROR and keep the item cached.
		assertTrue(undeletable.delete() && new File(undeletable, "inside").mkdirs());
		host.app.startService(start("DELETE").putExtra(PREFIX + "extra.FROM_URI", other));
		host.await(() -> events.contains("ERROR Unable to delete " + undeletable));
		assertTrue(cache.isCached(other));
	}

	@Test
	public void savesAndLoadsNamedCachesKeepingWhatWasAddedWhileLoading() throws IOException {
		select("first.cache");
		cache.setItemStatus("a", CacheItem.Status.QUEUED);
		// The items of first.cache are saved under another name, copy.cache.
		host.app.startService(start("SAVE_CACHE").putExtra(PREFIX + "extra.FILENAME", "copy.cache"));
		host.await(() -> events.contains("SAVED copy.cache"));
		// Nothing has changed since the save above; with ONLY_IF_CHANGED, the test expects no
		// started service to be left pending.
		host.app.startService(start("SAVE_CACHE").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
		host.await(() -> true);
		assertNull(shadowOf(host.app).peekNextStartedService());
		// The setup is run again, and "a" is then expected back from copy.cache.
		host.close();

		startAndBind();
		cache.selectCache("copy.cache");
		// This is set before LOADED arrives. The load must keep "b", added meanwhile, as well as
		// "a" from the file.
		cache.setItemStatus("b", CacheItem.Status.ERROR);
		host.await(() -> events.contains("LOADED copy.cache"));
		assertEquals(CacheItem.Status.QUEUED, cache.getCacheItem("a").status);
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem("b").status);

		events.clear();
		// Loading a file that does not exist gives an ERROR with no message.
		host.app.startService(start("LOAD_CACHE").putExtra(PREFIX + "extra.FILENAME", "missing.cache"));
		host.await(() -> events.contains("ERROR"));
	}

	@Test
	public void mergesAnotherCacheFileOnceAndDeletesIt() {
		select("other.cache");
		cache.setItemStatus("x", CacheItem.Status.ERROR);
		// Selecting main.cache is expected to write other.cache, which the next line waits for.
		select("main.cache");
		host.await(() -> host.app.getFileStreamPath("other.cache").exists());
		// gone.cache does not exist, so it is recorded under EXTRA_NOTFOUND_PREFIX in the
		// service's preferences instead of being loaded.
		cache.mergeAndDeleteFile("other.cache");
		cache.mergeAndDeleteFile("gone.cache");
		host.await(() -> events.contains("LOADED other.cache"));
		host.await(() -> !host.app.getFileStreamPath("other.cache").exists() && host.app.getSharedPreferences(
				AudioCacheService.PREFS_FILENAME, Context.MODE_PRIVATE).contains(AudioCacheService.EXTRA_NOTFOUND_PREFIX + "gone.cache"));
		assertEquals(CacheItem.Status.ERROR, cache.getCacheItem("x").status);

		// Both merges are repeated now that one file is gone and the other is marked not found;
		// neither should start a service.
		cache.mergeAndDeleteFile("other.cache");
		cache.mergeAndDeleteFile("gone.cache");
		assertNull(shadowOf(host.app).peekNextStartedService());
	}

	@Test
	public void aDownloadForAnotherCacheIsRecordedInItsFile() throws IOException {
		select("first.cache");
		String uri = download("/slow.mp3");
		host.await(() -> events.contains("DOWNLOADING"));
		// Caches are switched while the download waits on slowTrackGate. The result must go to
		// first.cache's file, not to the selected second.cache.
		select("second.cache");
		host.slowTrackGate.countDown();
		host.await(() -> events.contains("DOWNLOADED"));
		assertFalse(cache.hasItem(uri));
		CacheItem recorded = AudioCacheMap.load(host.app.getFileStreamPath("first.cache"), 10).getItem(uri);
		assertEquals(CacheItem.Status.DOWNLOADED, recorded.status);
		// The file is looked for in the directory of AudioCacheMap.DUMMY_CACHE.
		assertTrue(recorded.hasFile && new File(AudioCacheMap.DUMMY_CACHE.getDirectory(), recorded.fileName).exists());
	}

	@Test
	public void settersChangeTheItemAndBroadcastEachStatusChange() {
		cache.updateItem("k", 10, CacheItem.Status.DOWNLOADING);
		// Setting the status the item already has broadcasts nothing, and the progress and hasFile
		// changes here do not broadcast either. So only one STATUS_CHANGE is recorded.
		cache.setItemStatus("k", CacheItem.Status.DOWNLOADING);
		cache.setItemProgress("k", 20);
		cache.setItemHasFile("k", true);
		host.await(() -> true);
		assertEquals(Arrays.asList("STATUS_CHANGE DOWNLOADING"), events);
		// bytes holds the last value set: 20, not the 10 from updateItem.
		assertEquals(20, cache.getCacheItem("k").bytes);
		assertTrue(cache.hasItem("k") && cache.isCached("k"));
	}

	@Test
	public void pastItsCapacityTheMapDropsItsEldestItemAndItsFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Capacity is 1, and the listener records "key success" for each item whose file the map
		// deletes.
		AudioCacheMap map = new AudioCacheMap(1, (key, path, success) -> deleted.add(key + " " + success));
		File file = new File(map.getDirectory(), map.generateFileName("a.mp3"));
		// The non-short-circuit | makes both calls run, and either one may be the call that
		// reports a change.
		assertTrue(file.getParentFile().mkdirs() | file.createNewFile());
		map.setFileName("a", file.getName());
		map.setHasFile("a", true);
		// Adding b evicts a and deletes its file. Adding c evicts b, which has no file, so only "a
		// true" is recorded.
		map.setStatus("b", CacheItem.Status.READY);
		map.setStatus("c", CacheItem.Status.READY);
		assertEquals(Arrays.asList("a true"), deleted);
		assertFalse(file.exists() || map.contains("a") || map.contains("b"));
		assertTrue(map.contains("c"));
	}
}
