package com.teldedor.laguputihabuabu;

import android.content.Intent;

/**
 * The audio player screen of playlist 2bb878ad63, run by Audioplayer_1595873376_2bb878ad63_PlaylistManager. Its track info shows
 * a comment and a description.
 */
public class Audioplayer_1595873376_2bb878ad63 extends AudioplayerActivity {
	String infoComment = "";
	String infoDescription = "";
	String trackLoadError;

	public Audioplayer_1595873376_2bb878ad63() {
		super(R.string.playlist_id_2bb878ad63, R.string.playlist_title_2bb878ad63);
	}

	@Override
	String getPlaylistAction(String name) {
		return Audioplayer_1595873376_2bb878ad63_PlaylistManager.getActionPrefix() + name;
	}

	@Override
	Intent createLoadIntent(String filename) {
		return Audioplayer_1595873376_2bb878ad63_PlaylistManager.createLoadIntent(this, filename);
	}

	@Override
	Intent createExpandIntent(String filename) {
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
		return new Audioplayer_1595873376_2bb878ad63$16(this, item);
	}

	@Override
	TrackDetailsCallback createTrackDetailsCallback(AudioItem item) {
		return new Audioplayer_1595873376_2bb878ad63$17(this, item);
	}

	@Override
	Runnable createNoDetailsRunnable(AudioItem item) {
		return new Audioplayer_1595873376_2bb878ad63$18(this, item);
	}

	@Override
	Runnable createLoadFailedRunnable() {
		return new Audioplayer_1595873376_2bb878ad63$19(this);
	}
}
