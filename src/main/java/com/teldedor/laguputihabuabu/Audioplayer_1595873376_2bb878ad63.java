/*
 * Ties the shared player logic of AudioplayerActivity to one playlist manager and to this
 * playlist's string and array resources, and fills the info dialog's comment and description
 * lines. When a track's info is asked for, the base class gets LoadListener to forward the load
 * result. Then DetailsCallback, NoDetailsRunnable or LoadFailedRunnable ends that request on the
 * main thread. These helpers write the screen's package-private info fields directly, and
 * writeTrackInfo has to follow those writes before dialog 2 is shown.
 */
package com.teldedor.laguputihabuabu;

import android.content.Intent;
import android.widget.Toast;

/**
 * The audio player screen of playlist 2bb878ad63, run by Audioplayer_1595873376_2bb878ad63_PlaylistManager. Its track info shows
 * a comment and a description.
 */
public class Audioplayer_1595873376_2bb878ad63 extends AudioplayerActivity {
	/**
	 * Both info paths set infoComment to empty and infoDescription to the track's description.
	 */
	String infoComment = "";
	String infoDescription = "";
	/**
	 * Stays null until onTrackLoadError keeps a message. The base class shows it as a toast after
	 * a failed load, and nothing here resets it, so a later failure shows the last message kept.
	 */
	String trackLoadError;

	public Audioplayer_1595873376_2bb878ad63() {
		// These ids give the id and title of the new Playlist built when the manager reports that
		// no playlist was saved.
		super(R.string.playlist_id_2bb878ad63, R.string.playlist_title_2bb878ad63);
	}

	@Override
	String getPlaylistAction(String name) {
		// Each action and broadcast name is the manager's prefix followed by the given suffix, for
		// example prefix + "broadcast.PLAYLIST_LOADED", which the base class both filters on and
		// compares against.
		return Audioplayer_1595873376_2bb878ad63_PlaylistManager.getActionPrefix() + name;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1595873376_2bb878ad63_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Intent createExpandIntent(String filename) {
		// filename is the class's simple name plus ".playlist", here
		// "Audioplayer_1595873376_2bb878ad63.playlist", so renaming the class makes the saved
		// playlist no longer found.
		return new Intent(getPlaylistAction("action.EXPAND"), null, this, Audioplayer_1595873376_2bb878ad63_PlaylistManager.class)
				.putExtra(Audioplayer_1595873376_2bb878ad63_PlaylistManager.FILES_RES_ID, R.array.files_2bb878ad63)
				.putExtra(Audioplayer_1595873376_2bb878ad63_PlaylistManager.TITLES_RES_ID, R.array.titles_2bb878ad63)
				.putExtra(Audioplayer_1595873376_2bb878ad63_PlaylistManager.DESCRIPTIONS_RES_ID, R.array.descriptions_2bb878ad63)
				.putExtra(Audioplayer_1595873376_2bb878ad63_PlaylistManager.TRACK_TYPES_RES_ID, R.array.track_types_2bb878ad63)
				.putExtra(Audioplayer_1595873376_2bb878ad63_PlaylistManager.FILENAME, filename)
				.putExtra(Audioplayer_1595873376_2bb878ad63_PlaylistManager.SAVE_AFTER_EXPANDING, true);
	}

	@Override
	Playlist getCurrentPlaylist() {
		return Audioplayer_1595873376_2bb878ad63_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1595873376_2bb878ad63_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	String getTrackLoadError() {
		return trackLoadError;
	}

	@Override
	String getTrackInfoExtras() {
		return getString(R.string.track_info_comment, infoComment, infoDescription);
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

		final Audioplayer_1595873376_2bb878ad63 outer;

		final AudioItem item;

		LoadListener(Audioplayer_1595873376_2bb878ad63 screen, AudioItem audioItem) {
			outer = screen;
			item = audioItem;
		}

		@Override
		public final void onTrackLoaded(TrackInfo trackInfo) {
			outer.onTrackLoaded(item, trackInfo);
		}

		@Override
		public final void onTrackLoadError(String message, int errorCode) {
			// Only these two codes keep their message; any other code is ignored, and an earlier
			// message stays in place.
			if (errorCode == -3 || errorCode == -1) {
				outer.trackLoadError = message;
			}
		}
	}

	static final class DetailsCallback implements TrackDetailsCallback {

		final Audioplayer_1595873376_2bb878ad63 outer;

		final AudioItem item;

		DetailsCallback(Audioplayer_1595873376_2bb878ad63 screen, AudioItem audioItem) {
			outer = screen;
			item = audioItem;
		}

		@Override
		public final void onTrackDetails(TrackDetails details) {
			// Closes progress dialog 3 and removes the pending timeout, so NoDetailsRunnable
			// cannot show the info a second time.
			outer.removeDialog(3);
			outer.cancelNoDetails();
			outer.infoTitle = item.title;
			// details is null when the metadata read threw, and the info is then shown with empty
			// artist, album and genre.
			if(details != null) {
				outer.infoArtist = details.artist;
				outer.infoAlbum = details.album;
				outer.infoGenre = details.genre;
			} else {
				outer.infoArtist = "";
				outer.infoAlbum = "";
				outer.infoGenre = "";
			}
			outer.infoComment = "";
			outer.infoDescription = item.description;
			// Must come before showDialog(2). The first creation of dialog 2 reads infoTitle and
			// infoText, and later shows reuse that dialog, which writeTrackInfo has already
			// updated.
			outer.writeTrackInfo();
			outer.trackInfoShown = true;
			// Raises the request counter so that any other details result still on its way is
			// ignored.
			outer.dropPendingDetails();
			outer.showDialog(2);
		}
	}

	static final class NoDetailsRunnable implements Runnable {

		final Audioplayer_1595873376_2bb878ad63 outer;

		final AudioItem item;

		NoDetailsRunnable(Audioplayer_1595873376_2bb878ad63 screen, AudioItem audioItem) {
			outer = screen;
			item = audioItem;
		}

		@Override
		public final void run() {
			// Runs at once when the track has no details, or when the details timeout expires.
			// Dropping pending details keeps a late result from opening the info again.
			outer.removeDialog(3);
			outer.cancelNoDetails();
			outer.dropPendingDetails();
			outer.infoTitle = item.title;
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
			outer.infoComment = "";
			outer.infoDescription = item.description;
			outer.writeTrackInfo();
			outer.trackInfoShown = true;
			outer.showDialog(2);
		}
	}

	static final class LoadFailedRunnable implements Runnable {

		final Audioplayer_1595873376_2bb878ad63 outer;

		LoadFailedRunnable(Audioplayer_1595873376_2bb878ad63 screen) {
			outer = screen;
		}

		@Override
		public final void run() {
			// Dialog 3 is removed before the toast.
			outer.removeDialog(3);
			Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
