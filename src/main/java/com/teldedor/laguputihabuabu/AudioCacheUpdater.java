package com.teldedor.laguputihabuabu;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the current cache, and saves that file; broadcasts SAVED, CANCELLED or ERROR with the request's
 * extras (KEY, PATH and the AUTOPLAY ones among them).
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || !"com.teldedor.laguputihabuabu.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) { return; }
		final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA + "KEY");
		String result;
		try {
			AudioCacheMap cache = AudioCacheService.getRegisteredCache(filename);
			if (cache == null) {
				File file = getFileStreamPath(filename);
				cache = file.exists() ? AudioCacheMap.load(file, AudioCacheService.getDefaultCacheSize())
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			cache.setFileName(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
			cache.setHasFile(key, true);
			cache.setStatus(key, CacheItem.Status.DOWNLOADED);
			result = save(cache, filename);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		broadcast("com.teldedor.laguputihabuabu.AudioCacheUpdater.broadcast.", result, intent);
	}
}
