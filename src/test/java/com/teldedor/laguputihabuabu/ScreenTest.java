/*
 * Drives the two player screens as a user does, once per screen through the parameterized runner,
 * each with its own titles array. Before each test a Host binds AudioCacheService and serves four
 * URLs on loopback, the last two of which it answers with 404. launch() builds the activity as the
 * launcher does and waits for the cache and the last row. row(), text() and click() reach a row's
 * views by adapter position. To start again as a new process, a test closes its Host and makes a
 * new one, which clears static state while the app's files stay.
 */
package com.teldedor.laguputihabuabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** Each screen as a user uses it, started as the launcher starts it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ScreenTest {

	/**
	 * Pairs each screen class with the titles array it lists while no playlist is saved.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{Audioplayer_1595873376_2bb878ad63.class, R.array.titles_2bb878ad63},
				{Audioplayer_1595874037_1613bcde29.class, R.array.titles_1613bcde29}});
	}

	private final Class<? extends AudioplayerActivity> type;
	private final int titlesRes;
	private Host host;
	private ActivityController<? extends AudioplayerActivity> controller;
	private AudioplayerActivity screen;
	/**
	 * Served URLs by track index: 0 is audio, 1 is audio held until the gate opens, and 2 and 3
	 * are not audio.
	 */
	private final String[] paths = new String[4];

	public ScreenTest(Class<? extends AudioplayerActivity> type, int titlesRes) {
		this.type = type;
		this.titlesRes = titlesRes;
	}

	@Before
	public void startHost() throws IOException {
		// AudioCacheService is handed to bindService as a real instance, while other services run
		// only as starts recorded inside await.
		host = new Host(AudioCacheService.class);
		paths[0] = host.serve("/track.mp3");
		paths[1] = host.serve("/slow.mp3");
		paths[2] = host.serve("/radio");
		paths[3] = host.serve("/missing");
	}

	@After
	public void stop() {
		// Tests reassign controller and host at each new start, so this ends only the last of
		// them.
		controller.destroy();
		host.close();
	}

	/** Saves the screen's playlist with the served tracks: two files, a stream and a missing file. */
	private void savePlaylist() throws IOException {
		Playlist playlist = new Playlist("id", "Title");
		for (int n = 0; n < paths.length; n++) {
			// Index 2 is typed stream and the rest file, so only row 2 hides its cache buttons.
			playlist.tracks.add(new AudioItem("Track " + n, "About " + n, paths[n], n == 2 ? "stream" : "file"));
		}
		// The screen loads from its simple class name plus ".playlist", the same file it writes on
		// its first start.
		new Playlist.PlaylistFile(playlist).save(host.app, type.getSimpleName() + ".playlist");
	}

	private void launch(int tracks) {
		controller = Robolectric.buildActivity(type, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		screen = controller.get();
		// Holders are bound only after layout; on the tall h1000dp screen every row can be bound.
		host.await(() -> screen.cache != null && row(tracks - 1) != null);
	}

	private View row(int position) {
		RecyclerView.ViewHolder holder = ((RecyclerView) screen.findViewById(R.id.track_list)).findViewHolderForAdapterPosition(position);
		// Null while the position has no bound holder, which keeps an await polling.
		return holder != null ? holder.itemView : null;
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private void click(int position, int id) {
		row(position).findViewById(id).performClick();
	}

	/** Whether the screen's own cache file holds the track's downloaded file. */
	private boolean saved(String path) {
		File file = host.app.getFileStreamPath(type.getSimpleName() + ".cache");
		try {
			// Reads the screen's own .cache file, so a track cached by the other screen does not
			// count here, and a missing file counts as not saved.
			return file.exists() && AudioCacheMap.load(file, 1024).exists(path);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void listsTheTracksOfItsArraysThenOfItsSavedPlaylist() {
		String[] titles = host.app.getResources().getStringArray(titlesRes);
		// On the first start, with no saved playlist, the rows come from the arrays, and the
		// screen then writes its playlist file.
		launch(titles.length);
		assertEquals(titles[0], text(0, R.id.track_title));
		assertEquals(titles.length, ((RecyclerView) screen.findViewById(R.id.track_list)).getAdapter().getItemCount());
		host.await(() -> host.app.getFileStreamPath(type.getSimpleName() + ".playlist").exists());
		controller.destroy();
		// Closing and remaking the Host acts as a new process, while the written playlist file
		// stays on disk.
		host.close();

		host = new Host(AudioCacheService.class);
		launch(titles.length);
		assertEquals(titles[titles.length - 1], text(titles.length - 1, R.id.track_title));
		// The second launch loads the saved file, so the screen's own manager reads FRESH.
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1595873376_2bb878ad63.class == type
				? Audioplayer_1595873376_2bb878ad63_PlaylistManager.readStatus(host.app)
				: Audioplayer_1595874037_1613bcde29_PlaylistManager.getStatus(host.app));
	}

	@Test
	public void downloadsCancelsDeletesAndPlaysFromTheCache() throws IOException {
		savePlaylist();
		launch(4);
		assertEquals(View.GONE, row(2).findViewById(R.id.track_cache_buttons).getVisibility());
		click(1, R.id.track_download);
		// The slow track stays DOWNLOADING because the server stops after its first 1000 bytes
		// until the gate opens.
		host.await(() -> text(1, R.id.track_status).equals("DOWNLOADING"));
		click(1, R.id.track_cancel);
		// An always-true condition runs the queued starts and the looper once, so the cancel is
		// handled before the gate lets the download go on.
		host.await(() -> true);
		host.slowTrackGate.countDown();
		host.await(() -> text(1, R.id.track_status).equals("CANCELLED"));

		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = host.service(AudioService.class);
		row(0).performClick();
		// While the track is not cached, clicking its row plays its URL.
		host.await(() -> player.player != null && shadowOf(player.player).getDataSource().equals(DataSource.toDataSource(paths[0])));
		click(0, R.id.track_download);
		host.await(() -> text(0, R.id.track_status).equals("DOWNLOADED"));
		String cached = screen.cache.getCachePath(paths[0]);
		row(0).performClick();
		// Once the track is downloaded, the same click plays the cached file's path instead.
		host.await(() -> shadowOf(player.player).getDataSource().equals(DataSource.toDataSource(cached)));

		click(0, R.id.track_delete);
		host.await(() -> text(0, R.id.track_status).equals("READY"));
		assertFalse(new File(cached).exists());
	}

	@Test
	public void keepsToItsOwnCacheAfterTheOtherScreenAndAfterANewStart() throws IOException {
		savePlaylist();
		launch(4);
		click(0, R.id.track_download);
		host.await(() -> text(0, R.id.track_status).equals("DOWNLOADED"));
		// The screen is stopped but not destroyed while the other screen starts and ends. After
		// its restart, row 0 must still read DOWNLOADED from its own cache.
		controller.pause().stop();
		Class<? extends AudioplayerActivity> otherType = type == Audioplayer_1595873376_2bb878ad63.class
				? Audioplayer_1595874037_1613bcde29.class : Audioplayer_1595873376_2bb878ad63.class;
		ActivityController<? extends AudioplayerActivity> other = Robolectric.buildActivity(otherType,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		host.await(() -> other.get().cache != null);
		other.pause().stop().destroy();
		controller.restart().resume();
		host.await(() -> text(0, R.id.track_status).equals("DOWNLOADED"));
		// The gate opens first, so the slow track downloads in full and reaches this screen's
		// cache file.
		host.slowTrackGate.countDown();
		click(1, R.id.track_download);
		host.await(() -> saved(paths[1]));
		controller.destroy();
		host.close();

		// A new start, where the cache file loads after the list is shown.
		host = new Host(AudioCacheService.class);
		// AudioCacheLoader starts wait until release(), so the list is shown before the cache file
		// loads, and the statuses must update afterwards.
		host.held = AudioCacheLoader.class;
		launch(4);
		host.release();
		host.await(() -> text(0, R.id.track_status).equals("DOWNLOADED") && text(1, R.id.track_status).equals("DOWNLOADED"));
		click(0, R.id.track_delete);
		host.await(() -> text(0, R.id.track_status).equals("READY"));
		// Once the screen has ended, its cache file must no longer hold track 0.
		controller.pause().stop().destroy();
		host.await(() -> !saved(paths[0]));
		host.close();

		host = new Host(AudioCacheService.class);
		launch(4);
		host.await(() -> text(1, R.id.track_status).equals("DOWNLOADED"));
		assertEquals("READY", text(0, R.id.track_status));
		assertFalse(screen.cache.isCached(paths[0]));
	}

	@Test
	public void showsTrackInfoWithDetailsWithoutThemOrTheFailure() throws IOException {
		// The device's decoder: the first track has its tags.
		ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(paths[0], MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre");
		savePlaylist();
		launch(4);
		// The two screens end the message differently: one with "Description: About n", the other
		// with "Path: " and the URL.
		String own = type == Audioplayer_1595873376_2bb878ad63.class ? "Description: About " : "Path: ";
		for (int n : new int[] {0, 2}) {
			// Reset before each click, so the await waits for this click's dialog.
			screen.trackInfoShown = false;
			click(n, R.id.track_info);
			host.await(() -> screen.trackInfoShown);
			CharSequence message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
			assertEquals("Track " + n, screen.infoTitle);
			// Track 0 has its tags; track 2 has none, so each field shows an empty value.
			assertTrue(message.toString(), message.toString().startsWith(n == 0 ? "Artist: Artist\nAlbum: Album\nGenre: Genre" : "Artist: \nAlbum: \nGenre: "));
			assertTrue(message.toString().endsWith(own + (own.startsWith("Path") ? paths[n] : n)));
		}
		// Track 3 answers 404, so the screen shows the generic toast and also one with the HTTP
		// code and the URL.
		click(3, R.id.track_info);
		host.await(() -> ShadowToast.showedToast(host.app.getString(R.string.unable_to_get_track_info)));
		assertTrue(ShadowToast.showedToast("HTTP 404 " + paths[3]));
	}
}
