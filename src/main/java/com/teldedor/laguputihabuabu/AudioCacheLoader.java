package com.teldedor.laguputihabuabu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a new AudioCacheMap and registers it under that name; broadcasts
 * LOADED, FILE_NOT_FOUND, CANCELLED (the service was destroyed while it read) or ERROR with the
 * request's extras (FILENAME and MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) { return; }
		final String filename = intent.getStringExtra("com.teldedor.laguputihabuabu.extra.FILENAME");
		File file = getFileStreamPath(filename);
		String result;
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				AudioCacheMap cache = AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize());
				if (cancelled) {
					result = "CANCELLED";
				} else {
					AudioCacheService.registerCache(filename, cache);
					result = "LOADED";
				}
			} catch (IOException e) {
				e.printStackTrace();
				result = "ERROR";
			}
		}
		Intent broadcast = new Intent("com.teldedor.laguputihabuabu.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
