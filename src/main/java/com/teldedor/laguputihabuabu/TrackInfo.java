package com.teldedor.laguputihabuabu;

/** A loaded track: where its media is read from, and whether it has details to read. */
public class TrackInfo {
	final String source;
	final boolean hasDetails;

	TrackInfo(String source, boolean hasDetails) {
		this.source = source;
		this.hasDetails = hasDetails;
	}
}
