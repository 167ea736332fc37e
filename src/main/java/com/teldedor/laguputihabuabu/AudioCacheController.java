package com.teldedor.laguputihabuabu;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the audio cache. Keys are the source URIs of the cached items.
 */
public interface AudioCacheController {

	/** Told of every change of an item's status. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	String getCacheDirectory();

	String getItemFileName(String key);

	String getCachePath(String key);

	boolean isCached(String key);

	boolean hasItem(String key);

	CacheItem getCacheItem(String key);

	boolean download(String fromUri);

	boolean deleteCache(String fromUri);

	boolean startDownload(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent pendingIntent);

	void setItemHasFile(String key, boolean hasFile);

	void setItemStatus(String key, CacheItem.Status status);

	void updateItem(String key, int downloaded, CacheItem.Status status);

	void setItemProgress(String key, int downloaded);

	void mergeAndDeleteFile(String fileName);

	void selectCache(String filename);

	void cancelDownload(String fromUri);
}
