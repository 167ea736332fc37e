package com.teldedor.laguputihabuabu;

/**
 * One entry of an AudioCacheMap: the name of its downloaded file, how many bytes of it are
 * downloaded, whether the file is there, and its status.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	private static final CacheItem DUMMY_ITEM = new CacheItem();

	String fileName = "";
	int bytes;
	/** True once the item has its downloaded file. */
	boolean hasFile;
	Status status = Status.READY;

	/** A READY item with no file, standing for an item that is not in the cache. */
	public static CacheItem getDummyItem() {
		return DUMMY_ITEM;
	}
}
