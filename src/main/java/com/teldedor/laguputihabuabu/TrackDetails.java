package com.teldedor.laguputihabuabu;

/** The tags read from a track's media; "" where a tag is missing. */
public class TrackDetails {
	final String artist;
	final String album;
	final String genre;

	TrackDetails(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
