/*
 * Plays one MediaPlayer at a time: each play releases the previous player, prepares the new one
 * asynchronously and starts it once prepared. When a track ends, the next track of the shared
 * static playlist is played, until the playlist ends and the service stops itself.
 */
package com.teldedor.laguputihabuabu;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a track when asked to (PLAY with PATH and the track's INDEX in the playlist), and
 * goes on to the next track of the playlist that the playlist managers handed it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {
	static final String ACTION_PLAY = "com.teldedor.laguputihabuabu.AudioService.action.PLAY";
	static final String EXTRA_PATH = "com.teldedor.laguputihabuabu.extra.PATH";
	static final String EXTRA_INDEX = "com.teldedor.laguputihabuabu.extra.INDEX";

	/**
	 * Static so that playlist managers can set it without a service instance; onCompletion reads
	 * it once into a local.
	 */
	private static volatile Playlist playlist;

	MediaPlayer player;
	private int index;

	static void playlistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			play(intent.getStringExtra(EXTRA_PATH), intent.getIntExtra(EXTRA_INDEX, -1));
		}
		// The service is not restarted with a null intent after its process is killed.
		return START_NOT_STICKY;
	}

	private void play(String path, int index) {
		stop();
		this.index = index;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		try {
			player.setDataSource(path);
			player.prepareAsync();
		} catch (IOException e) {
			e.printStackTrace();
			stop();
		}
	}

	private void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Playlist current = playlist;
		// A missing INDEX gives -1, which never advances. Example: index 2 of 3 tracks gives 3 <
		// 3, false, so playback stops.
		if (current != null && index >= 0 && index + 1 < current.tracks.size()) {
			play(current.tracks.get(index + 1).path, index + 1);
		} else {
			stop();
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
