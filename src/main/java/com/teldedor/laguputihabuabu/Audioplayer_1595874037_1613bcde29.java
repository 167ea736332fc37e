/*
 * Gives AudioplayerActivity the playlist manager, array resources and extra info lines (note and
 * path) of one screen. The base class's info request goes through LoadListener. Then
 * DetailsCallback shows the read details, NoDetailsRunnable shows the info without them, or
 * LoadFailedRunnable reports the failure. Those helpers run on the main thread and set the owner's
 * info fields before writeTrackInfo formats them into dialog 2. The cache and playlist files are
 * named after this class.
 */
package com.teldedor.laguputihabuabu;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen of playlist 1613bcde29, run by Audioplayer_1595874037_1613bcde29_PlaylistManager. Its track info shows
 * a note and the track's path.
 */
public class Audioplayer_1595874037_1613bcde29 extends AudioplayerActivity {
	/**
	 * infoNote is always set to empty and infoPath to the track's own path, not to its cached
	 * file.
	 */
	String infoNote = "";
	String infoPath = "";
	/**
	 * Read by getTrackLoadError after a failed load and shown as a toast when it is non-null. It
	 * is never cleared here, so it keeps the last message from code -3 or -1.
	 */
	String trackLoadMessage;

	public Audioplayer_1595874037_1613bcde29() {
		// The id and title of the Playlist that the base class creates when the manager broadcasts
		// PLAYLIST_NOT_LOADED.
		super(R.string.playlist_id_1613bcde29, R.string.playlist_title_1613bcde29);
	}

	@Override
	String getPlaylistAction(String name) {
		// The base class appends names such as "action.EXPAND" or "broadcast.PLAYLIST_EXPANDED" to
		// the manager's prefix, both for its filter and for this intent.
		return Audioplayer_1595874037_1613bcde29_PlaylistManager.getPrefix() + name;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1595874037_1613bcde29_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Intent createExpandIntent(String filename) {
		// filename is "Audioplayer_1595874037_1613bcde29.playlist", the class's simple name plus
		// ".playlist". The expanded playlist is saved under it, so the next launch loads that file
		// instead of expanding again.
		return new Intent(getPlaylistAction("action.EXPAND"), null, this, Audioplayer_1595874037_1613bcde29_PlaylistManager.class)
				.putExtra(Audioplayer_1595874037_1613bcde29_PlaylistManager.EXTRA_FILES_RES_ID, R.array.files_1613bcde29)
				.putExtra(Audioplayer_1595874037_1613bcde29_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.titles_1613bcde29)
				.putExtra(Audioplayer_1595874037_1613bcde29_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.descriptions_1613bcde29)
				.putExtra(Audioplayer_1595874037_1613bcde29_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.track_types_1613bcde29)
				.putExtra(Audioplayer_1595874037_1613bcde29_PlaylistManager.EXTRA_FILENAME, filename)
				.putExtra(Audioplayer_1595874037_1613bcde29_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1595874037_1613bcde29_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1595874037_1613bcde29_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getTrackLoadError() {
		return trackLoadMessage;
	}

	@Override
	String getTrackInfoExtras() {
		return getString(R.string.track_info_note, infoNote, infoPath);
	}

	@Override
	TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item) {
		return new LoadListener(this, item);
	}

	@Override
	TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
		return new DetailsCallback(this, item);
	}

	@Override
	Runnable createNoDetailsRunnable(AudioItem item) {
		return new NoDetailsRunnable(this, item);
	}

	@Override
	Runnable createLoadFailedRunnable() {
		return new LoadFailedRunnable(this);
	}

	static final class LoadListener implements TrackLoader.TrackLoadListener {
		final Audioplayer_1595874037_1613bcde29 owner;
		final AudioItem item;

		LoadListener(
				Audioplayer_1595874037_1613bcde29 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackLoaded(TrackInfo trackInfo) {
			// Passes the item and the loaded info on to the owner.
			owner.onTrackLoaded(item, trackInfo);
		}

		@Override
		public final void onTrackLoadError(String message, int code) {
			// Keep the message only for codes -3 and -1
			if (code == -3 || code == -1) {
				owner.trackLoadMessage = message;
			}
		}
	}

	static final class DetailsCallback implements TrackDetailsCallback {
		final Audioplayer_1595874037_1613bcde29 owner;

		final AudioItem item;

		DetailsCallback(
				Audioplayer_1595874037_1613bcde29 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onTrackDetails(TrackDetails trackDetails) {
			// Removing progress dialog 3 and the pending timeout first means NoDetailsRunnable
			// cannot show the info again after this.
			owner.removeDialog(3);
			owner.cancelNoDetails();
			owner.infoTitle = item.title;
			// trackDetails is null when the metadata reader threw; artist, album and genre are
			// then emptied rather than left from the last track.
			if (trackDetails != null) {
				owner.infoArtist = trackDetails.artist;
				owner.infoAlbum = trackDetails.album;
				owner.infoGenre = trackDetails.genre;
			} else {
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoGenre = "";
			}
			owner.infoNote = "";
			// item.path is shown even when the track plays from its cached file.
			owner.infoPath = item.path;
			// writeTrackInfo builds infoText from the fields just set. On the first showDialog(2),
			// onCreateDialog reads that text; later shows update the existing dialog.
			owner.writeTrackInfo();
			owner.trackInfoShown = true;
			owner.dropPendingDetails();
			// The dialog may be shown before dropPendingDetails, since only this main-thread call
			// checks and changes the request counter here.
			owner.showDialog(2);
		}
	}

	static final class NoDetailsRunnable implements Runnable {
		final Audioplayer_1595874037_1613bcde29 owner;
		final AudioItem item;

		NoDetailsRunnable(
				Audioplayer_1595874037_1613bcde29 owner, AudioItem item) {
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run() {
			// This sets the same fields as the details callback, but artist, album and genre are
			// always empty. Here dropPendingDetails runs before the fields are set.
			owner.removeDialog(3);
			owner.cancelNoDetails();
			// The counter bump makes readDetails drop its result if it arrives after the timeout,
			// so the info is not replaced by a later DetailsCallback.
			owner.dropPendingDetails();
			owner.infoTitle = item.title;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
			owner.infoNote = "";
			owner.infoPath = item.path;
			owner.writeTrackInfo();
			owner.trackInfoShown = true;
			owner.showDialog(2);
		}
	}

	static final class LoadFailedRunnable implements Runnable {
		final Audioplayer_1595874037_1613bcde29 owner;
		LoadFailedRunnable(
				Audioplayer_1595874037_1613bcde29 owner) {
			this.owner = owner;
		}

		@Override
		public final void run() {
			// Closes the progress dialog first; the base class may then show getTrackLoadError's
			// message as a second toast.
			owner.removeDialog(3);
			Toast.makeText(owner, R.string.unable_to_get_track_info,
					Toast.LENGTH_LONG).show();
		}
	}
}
