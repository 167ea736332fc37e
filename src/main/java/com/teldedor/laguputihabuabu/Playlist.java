/*
 * Holds a playlist's metadata and its AudioItem tracks, plus two helpers that produce one.
 * PlaylistFile reads or writes a playlist as a properties file in the app's private files, and
 * PlaylistExpander builds one from parallel arrays of file data. Both helpers keep volatile flags
 * so another thread can poll whether they are busy, and both check a cancel flag once per track.
 */
package com.teldedor.laguputihabuabu;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** A titled list of tracks. */
public class Playlist {
	final String id;
	final String title;
	String author;
	String comment;
	String description;
	String copyright;
	final List<AudioItem> tracks = new ArrayList<>();

	public Playlist(String id, String title) {
		this.id = id;
		this.title = title;
	}

	/**
	 * A playlist saved in the app's files dir as a properties file: "timestamp" (when it was saved),
	 * "id", "title", "author", "comment", "description", "copyright", "count", then "N.title",
	 * "N.description", "N.path" and "N.type" for each track N.
	 */
	public static class PlaylistFile {
		public enum AbortMode { NONE, CANCEL }

		/** CANCEL stops a load in progress. */
		public volatile AbortMode abortMode = AbortMode.NONE;
		/**
		 * Read from the file by load, or set to the current time by save just before writing.
		 */
		public long timestamp;

		/**
		 * Set by the constructor or by a load that parses; otherwise null, and toPlaylist then
		 * returns null.
		 */
		private Playlist playlist;
		private volatile boolean loading;
		private volatile boolean saving;
		/**
		 * Nothing resets this, so it stays true for later calls on the same object.
		 */
		private boolean failed;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isLoading() {
			return loading;
		}

		public boolean isSaving() {
			return saving;
		}

		public boolean isCancelled() {
			return abortMode == AbortMode.CANCEL;
		}

		/** True when the file was read but holds no playlist. */
		public boolean isFailed() {
			return failed;
		}

		/** Reads the file; a FileNotFoundException when there is none. */
		public void load(Context context, String filename) throws IOException {
			loading = true;
			try (InputStream in = context.openFileInput(filename)) {
				Properties properties = new Properties();
				properties.load(in);
				// Long.parseLong and Integer.parseInt throw NumberFormatException, an
				// IllegalArgumentException, on a missing or malformed "timestamp" or "count". Such
				// a file therefore sets failed instead of throwing.
				timestamp = Long.parseLong(properties.getProperty("timestamp"));
				Playlist result = new Playlist(properties.getProperty("id"), properties.getProperty("title"));
				result.author = properties.getProperty("author");
				result.comment = properties.getProperty("comment");
				result.description = properties.getProperty("description");
				result.copyright = properties.getProperty("copyright");
				int count = Integer.parseInt(properties.getProperty("count"));
				// A cancel stops adding tracks, but the tracks read so far still become the
				// playlist below. Missing track keys give null fields: with count=3 and keys only
				// for 0 and 1, track 2 is all nulls.
				for (int n = 0; n < count && !isCancelled(); n++) {
					result.tracks.add(new AudioItem(properties.getProperty(n + ".title"),
							properties.getProperty(n + ".description"),
							properties.getProperty(n + ".path"),
							properties.getProperty(n + ".type")));
				}
				playlist = result;
			} catch (IllegalArgumentException e) {
				failed = true;
			} finally {
				loading = false;
			}
		}

		public Playlist toPlaylist(Context context) {
			return playlist;
		}

		public void save(Context context, String filename) throws IOException {
			saving = true;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				Properties properties = new Properties();
				// The timestamp changes even if writing then fails.
				timestamp = System.currentTimeMillis();
				properties.setProperty("timestamp", Long.toString(timestamp));
				// Null fields are left out of the file, and load's getProperty gives them back as
				// null.
				put(properties, "id", playlist.id);
				put(properties, "title", playlist.title);
				put(properties, "author", playlist.author);
				put(properties, "comment", playlist.comment);
				put(properties, "description", playlist.description);
				put(properties, "copyright", playlist.copyright);
				// Two tracks write count=2 and the keys 0.title through 1.type.
				properties.setProperty("count", Integer.toString(playlist.tracks.size()));
				for (int n = 0; n < playlist.tracks.size(); n++) {
					AudioItem track = playlist.tracks.get(n);
					put(properties, n + ".title", track.title);
					put(properties, n + ".description", track.description);
					put(properties, n + ".path", track.path);
					put(properties, n + ".type", track.type);
				}
				properties.store(out, "playlist");
			} finally {
				saving = false;
			}
		}

		private static void put(Properties properties, String key, String value) {
			if (value != null) {
				properties.setProperty(key, value);
			}
		}
	}

	/** Builds a playlist with one track for each file given to addTracks. */
	public static class PlaylistExpander {
		public String author;
		public String comment;
		public String description;
		public String copyright;

		private final String id;
		private final String title;
		/**
		 * Empty until addTracks, so calling expand before it yields a playlist with no tracks.
		 */
		private String[] files = new String[0];
		private String[] titles;
		private String[] descriptions;
		private String[] trackTypes;
		private volatile boolean pending;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/** The four arrays are parallel: entry N of each describes file N. */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// The arrays are kept, not copied. titles, descriptions and trackTypes must be at
			// least as long as files, or expand throws ArrayIndexOutOfBoundsException.
			this.files = files;
			this.titles = titles;
			this.descriptions = descriptions;
			this.trackTypes = trackTypes;
			pending = true;
			return this;
		}

		/** The new playlist, or null when cancelled. */
		public Playlist expand() {
			pending = false;
			running = true;
			try {
				Playlist result = new Playlist(id, title);
				result.author = author;
				result.comment = comment;
				result.description = description;
				result.copyright = copyright;
				for (int n = 0; n < files.length && !cancelled; n++) {
					// Each file becomes the track's path.
					result.tracks.add(new AudioItem(titles[n], descriptions[n], files[n], trackTypes[n]));
				}
				// Checked after the loop, so a cancel that lands after the last track still yields
				// null. Nothing clears cancelled, so every later expand returns null too.
				return cancelled ? null : result;
			} finally {
				running = false;
			}
		}

		public boolean isRunning() {
			return running;
		}

		/** True between addTracks and expand. */
		public boolean isPending() {
			return pending;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}
	}
}
