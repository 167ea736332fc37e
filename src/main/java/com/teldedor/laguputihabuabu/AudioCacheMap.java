/*
 * Keeps one CacheItem a key in insertion order, bounded by the capacity given at construction.
 * Setters create a missing item through obtain, and getters fall back to the dummy item, so reads
 * never add keys. All item access locks this map; a status change calls statusListener only after
 * the lock is released. save and load write and read the same numbered properties, so a saved map
 * loads back in the same order.
 */
package com.teldedor.laguputihabuabu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The cached items by key (the source URI). Past its capacity the eldest item goes and its file is
 * deleted. Saved as a properties file: "count", then "N.key", "N.file", "N.bytes", "N.hasFile" and
 * "N.status" for each item N in order.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDelete(String key, String path, boolean success);
	}

	/**
	 * With capacity 0, each put is evicted right after it is made, so this map stays empty.
	 */
	static final AudioCacheMap DUMMY_CACHE = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	AudioCacheController.StatusListener statusListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		this.items = new LinkedHashMap<String, CacheItem>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each insertion of a new key, including those from putAll and load.
				// Example: with capacity 2, adding a third key makes size 3, so the first key
				// inserted is removed. The eldest is still in the map here, so getFilePath can
				// still find its file name.
				if (size() <= capacity) { return false; }
				if (eldest.getValue().hasFile) {
					String path = getFilePath(eldest.getKey());
					boolean success = new File(path).delete();
					if (AudioCacheMap.this.deleteListener != null) {
						AudioCacheMap.this.deleteListener.onDelete(eldest.getKey(), path, success);
					}
				}
				return true;
			}
		};
	}

	/** The app's cache directory on Android, where java.io.tmpdir points. */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	/** Copies the other map's items over this one's. */
	public void addAll(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			// The other map is copied under its own lock and merged under this one, so the two
			// locks are never held together. The copy holds the same CacheItem objects, and
			// merging may evict eldest items.
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/** True when the item has its downloaded file. */
	public synchronized boolean exists(String key) {
		// An unknown key reads the dummy item's flag.
		return getItem(key).hasFile;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.getDummyItem();
	}

	public synchronized CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = obtain(key);
			// An unchanged status returns early, so listeners hear only real changes.
			if (item.status == status) { return; }
			item.status = status;
		}
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	public synchronized void setHasFile(String key, boolean hasFile) {
		obtain(key).hasFile = hasFile;
	}

	public synchronized void setBytes(String key, int downloaded) {
		obtain(key).bytes = downloaded;
	}

	public void setItem(String key, int downloaded, CacheItem.Status status) {
		setBytes(key, downloaded);
		setStatus(key, status);
	}

	/** A new file name for each download, keeping the source's extension. */
	public String generateFileName(String key) {
		// Only the last path segment counts: "a/b/song.mp3" gives "song.mp3", dot 4, so a random
		// UUID plus ".mp3"; a segment without a dot gives the bare UUID.
		String name = key.substring(key.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "");
	}

	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}

	public synchronized String getFileName(String key) {
		return getItem(key).fileName;
	}

	/** The item's file in the cache directory, or "" when it has no file name. */
	public synchronized String getFilePath(String key) {
		String fileName = getFileName(key);
		// An empty file name yields "" rather than the directory itself.
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	public void save(File file) throws IOException {
		Properties properties = new Properties();
		synchronized (this) {
			// Entries are numbered in iteration order, eldest first, so load reinserts them in the
			// same eviction order.
			int n = 0;
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				properties.setProperty(n + ".key", entry.getKey());
				properties.setProperty(n + ".file", item.fileName);
				properties.setProperty(n + ".bytes", Integer.toString(item.bytes));
				properties.setProperty(n + ".hasFile", Boolean.toString(item.hasFile));
				properties.setProperty(n + ".status", item.status.name());
				n++;
			}
			properties.setProperty("count", Integer.toString(n));
		}
		// The file is written after the lock is released, from the snapshot in properties.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, "audio cache");
		}
	}

	public static AudioCacheMap load(File file, int capacity) throws IOException {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		// With a capacity smaller than count, inserting items evicts earlier ones, and an evicted
		// item whose hasFile was already read as true has its file deleted.
		AudioCacheMap map = new AudioCacheMap(capacity, null);
		try {
			// A missing count or bytes value, or an unknown status name, throws a RuntimeException
			// that is reported as an IOException.
			int count = Integer.parseInt(properties.getProperty("count"));
			for (int n = 0; n < count; n++) {
				CacheItem item = map.obtain(properties.getProperty(n + ".key"));
				item.fileName = properties.getProperty(n + ".file");
				item.bytes = Integer.parseInt(properties.getProperty(n + ".bytes"));
				item.hasFile = Boolean.parseBoolean(properties.getProperty(n + ".hasFile"));
				item.status = CacheItem.Status.valueOf(properties.getProperty(n + ".status"));
			}
		} catch (RuntimeException e) {
			throw new IOException("Not an audio cache file: " + file, e);
		}
		return map;
	}
}
