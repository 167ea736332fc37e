package com.teldedor.laguputihabuabu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under FILENAME to that file in the app's files
 * dir, and broadcasts SAVED, CANCELLED (the service was destroyed while it wrote) or ERROR with
 * FILENAME.
 */
public class AudioCacheSaver extends IntentService {
	static final String EXTRA = "com.teldedor.laguputihabuabu.extra.";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Started with startForegroundService; the channel is AudioCacheService's.
		startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String filename = intent.getStringExtra(EXTRA + "FILENAME");
		broadcast("com.teldedor.laguputihabuabu.AudioCacheSaver.broadcast.",
				save(AudioCacheService.getRegisteredCache(filename), filename), intent);
	}

	/** Writes the cache through a temporary file; returns "SAVED", "CANCELLED" or "ERROR". */
	final String save(AudioCacheMap cache, String filename) {
		if (cache == null) { return "ERROR"; }
		// One worker thread a class, so the saver and the updater never share a temporary file.
		File temporary = new File(getFilesDir(), filename + "." + getClass().getSimpleName());
		try {
			cache.save(temporary);
		} catch (IOException e) {
			e.printStackTrace();
			temporary.delete();
			return "ERROR";
		}
		if (cancelled) {
			temporary.delete();
			return "CANCELLED";
		}
		return temporary.renameTo(getFileStreamPath(filename)) ? "SAVED" : "ERROR";
	}

	final void broadcast(String prefix, String result, Intent request) {
		Intent intent = new Intent(prefix + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
