package com.teldedor.laguputihabuabu;

/** Gets a track's details on the main thread; null when they could not be read. */
public interface TrackDetailsCallback {
	void onTrackDetails(TrackDetails details);
}
