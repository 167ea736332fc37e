package com.teldedor.laguputihabuabu;

import android.content.Intent;

/**
 * The audio player screen of playlist 1613bcde29, run by Audioplayer_1595874037_1613bcde29_PlaylistManager. Its track info shows
 * a note and the track's path.
 */
public class Audioplayer_1595874037_1613bcde29 extends AudioplayerActivity {
	String infoNote = "";
	String infoPath = "";
	String trackLoadMessage;

	public Audioplayer_1595874037_1613bcde29() {
		super(R.string.playlist_id_1613bcde29, R.string.playlist_title_1613bcde29);
	}

	@Override
	String getPlaylistAction(String name) {
		return Audioplayer_1595874037_1613bcde29_PlaylistManager.getPrefix() + name;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1595874037_1613bcde29_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Intent createExpandIntent(String filename) {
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
		return new Audioplayer_1595874037_1613bcde29$16(this, item);
	}

	@Override
	TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
		return new Audioplayer_1595874037_1613bcde29$17(this, item);
	}

	@Override
	Runnable createNoDetailsRunnable(AudioItem item) {
		return new Audioplayer_1595874037_1613bcde29$18(this, item);
	}

	@Override
	Runnable createLoadFailedRunnable() {
		return new Audioplayer_1595874037_1613bcde29$19(this);
	}
}
