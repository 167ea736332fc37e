/*
 * Runs each job of the three playlist managers through the intents of a service start, and checks
 * the local broadcasts each job answers with, once per manager through the parameterized runner. A
 * Manager holds one manager's static calls as functional references, so a single test body serves
 * all three. Before each test a new Host clears static state, and a receiver logs every broadcast
 * as its last action segment plus any STATUS extra. run() clears that log, starts the intent and
 * lets the Host run starts until the expected entry appears. The Host is closed after each test.
 */
package com.teldedor.laguputihabuabu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Each job of the three playlist managers, run through their intents. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extra keys take this prefix for all three managers, while action and broadcast names take
	 * each manager's own prefix.
	 */
	private static final String EXTRA = "com.teldedor.laguputihabuabu.PlaylistManager.extra.";

	/** One manager's own calls. */
	static final class Manager {
		final String prefix;
		final Class<?> type;
		/**
		 * Builds the load intent for a file name; the managers call this buildLoadIntent or
		 * createLoadIntent.
		 */
		final BiFunction<Context, String, Intent> loadIntent;
		final Supplier<Playlist> current;
		final Consumer<Playlist> setCurrent;
		/**
		 * Reads the stored status; the managers call this getStatus or readStatus.
		 */
		final Function<ContextWrapper, PlaylistStatus> status;
		/**
		 * Holds isExpanding, isLoadingOrExpanding and isSavingOrExpanding in that order, and
		 * statusCallsAnswerFromTheStoredStatus reads them by index 0, 1 and 2.
		 */
		final List<Predicate<ContextWrapper>> expandingLoadingSaving;

		@SafeVarargs
		Manager(String id, Class<?> type, BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> current,
				Consumer<Playlist> setCurrent, Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper>... checks) {
			// The trailing dot lets "action." and "broadcast." names follow directly; the
			// preferences name is this prefix without its last character.
			this.prefix = "com.teldedor.laguputihabuabu.Audioplayer_" + id + ".PlaylistManager.";
			this.type = type;
			this.loadIntent = loadIntent;
			this.current = current;
			this.setCurrent = setCurrent;
			this.status = status;
			this.expandingLoadingSaving = Arrays.asList(checks);
		}

		@Override
		public String toString() {
			// Through the {0} pattern, each parameterized run is named after the manager's class.
			return type.getSimpleName();
		}
	}

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// One row per manager, and each row's single element goes to the constructor.
		return Arrays.asList(new Object[][] {
				{new Manager("1589207104_3534968144", Audioplayer_1589207104_3534968144_PlaylistManager.class,
						Audioplayer_1589207104_3534968144_PlaylistManager::buildLoadIntent,
						Audioplayer_1589207104_3534968144_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1589207104_3534968144_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1589207104_3534968144_PlaylistManager::getStatus,
						Audioplayer_1589207104_3534968144_PlaylistManager::isExpanding,
						Audioplayer_1589207104_3534968144_PlaylistManager::isLoadingOrExpanding,
						Audioplayer_1589207104_3534968144_PlaylistManager::isSavingOrExpanding)},
				{new Manager("1595873376_2bb878ad63", Audioplayer_1595873376_2bb878ad63_PlaylistManager.class,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::createLoadIntent,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::readStatus,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::isExpanding,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::isLoadingOrExpanding,
						Audioplayer_1595873376_2bb878ad63_PlaylistManager::isSavingOrExpanding)},
				{new Manager("1595874037_1613bcde29", Audioplayer_1595874037_1613bcde29_PlaylistManager.class,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::createLoadIntent,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::setCurrentPlaylist,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::getStatus,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::isExpanding,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::isLoadingOrExpanding,
						Audioplayer_1595874037_1613bcde29_PlaylistManager::isSavingOrExpanding)}});
	}

	private final Manager manager;
	private Host host;
	/** Each broadcast as "EVENT" or "EVENT STATUS". */
	private final List<String> events = new ArrayList<>();

	public PlaylistManagerTest(Manager manager) {
		this.manager = manager;
	}

	@Before
	public void listen() {
		host = new Host();
		IntentFilter filter = new IntentFilter();
		// Only these five broadcasts are logged; a job answering with any other action leaves
		// run() waiting until the Host times out.
		for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(manager.prefix + "broadcast." + event);
		}
		// Every category of a broadcast must be in the filter, so this lets broadcasts that carry
		// CATEGORY_DEFAULT match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// For example, "<prefix>broadcast.ERROR" with STATUS "ERROR_EXPANDING" is logged
				// as "ERROR ERROR_EXPANDING", and a broadcast without STATUS as just
				// "PLAYLIST_SAVED".
				events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	@After
	public void stop() {
		host.close();
	}

	/**
	 * The log is cleared before the start. Starts queued earlier without run are only handled
	 * inside await, so their broadcasts also land after the clear.
	 */
	private void run(Intent intent, String event) {
		events.clear();
		host.app.startService(intent);
		host.await(() -> events.contains(event));
	}

	private Intent action(String name) {
		// An explicit intent to the manager's class, with an action such as prefix +
		// "action.SAVE".
		return new Intent(manager.prefix + "action." + name, null, host.app, manager.type);
	}

	private Intent expand(String filename) {
		// Every manager expands from the same resource arrays and is asked to save the result
		// under the given file name afterwards.
		return action("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.files_2bb878ad63)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.titles_2bb878ad63)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.descriptions_2bb878ad63)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types_2bb878ad63)
				.putExtra(EXTRA + "FILENAME", filename)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	@Test
	public void expandsTheCurrentPlaylistSavesItAndLoadsItAgain() {
		// The Host cleared static state, so there is no current playlist and the expansion fails
		// with ERROR_EXPANDING.
		run(expand("list"), "ERROR ERROR_EXPANDING");

		Playlist empty = new Playlist("id", "Title");
		empty.author = "Author";
		manager.setCurrent.accept(empty);
		// With a current playlist set, the manager broadcasts PLAYLIST_EXPANDED and then, because
		// SAVE_AFTER_EXPANDING is true, PLAYLIST_SAVED, in that order.
		run(expand("list"), "PLAYLIST_SAVED");
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), events);
		Playlist expanded = manager.current.get();
		assertEquals(PlaylistStatus.SAVED, manager.status.apply(host.app));
		// The author set above survives the expansion, while the tracks come from the arrays:
		// three of them, with the third typed stream.
		assertEquals("Author", expanded.author);
		assertEquals(3, expanded.tracks.size());
		assertEquals("Evening", expanded.tracks.get(1).title);
		assertEquals("stream", expanded.tracks.get(2).type);
		// AudioService goes on to the next track of the expanded playlist.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		AudioService player = host.service(AudioService.class);
		host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
				.putExtra(AudioService.EXTRA_PATH, "/cache/two.mp3").putExtra(AudioService.EXTRA_INDEX, 1));
		host.await(() -> AudioServiceTest.plays(player, "/cache/two.mp3"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		host.await(() -> AudioServiceTest.plays(player, expanded.tracks.get(2).path));

		// With the current playlist cleared, the values checked below can only come from the saved
		// file, and after a load the status reads FRESH rather than SAVED.
		manager.setCurrent.accept(null);
		run(manager.loadIntent.apply(host.app, "list"), "PLAYLIST_LOADED");
		assertEquals(PlaylistStatus.FRESH, manager.status.apply(host.app));
		Playlist loaded = manager.current.get();
		assertEquals("Title", loaded.title);
		assertEquals(expanded.tracks.get(1).path, loaded.tracks.get(1).path);
		assertEquals("A placeholder stream", loaded.tracks.get(2).description);
	}

	@Test
	public void aLoadTellsStaleMissingAndUnreadableFilesApart() throws Exception {
		// The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS, so the load reports
		// STALE instead of loading.
		new Playlist.PlaylistFile(new Playlist("id", "Title")).save(host.app, "old");
		Thread.sleep(5);
		run(manager.loadIntent.apply(host.app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED STALE");
		// A missing file gives NOT_FOUND and a file that is not a playlist gives ERROR_LOADING,
		// both as PLAYLIST_NOT_LOADED; an empty name answers with ERROR instead.
		run(manager.loadIntent.apply(host.app, "none"), "PLAYLIST_NOT_LOADED NOT_FOUND");
		try (FileOutputStream out = host.app.openFileOutput("text", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		run(manager.loadIntent.apply(host.app, "text"), "PLAYLIST_NOT_LOADED ERROR_LOADING");
		run(manager.loadIntent.apply(host.app, ""), "ERROR ERROR_LOADING");
	}

	@Test
	public void savesTheCurrentPlaylistOrReportsWhyNot() {
		manager.setCurrent.accept(new Playlist("id", "Title"));
		// The save writes the current playlist under the FILENAME extra; without that extra it
		// fails with ERROR_SAVING.
		run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved"), "PLAYLIST_SAVED");
		assertTrue(host.app.getFileStreamPath("saved").exists());
		run(action("SAVE"), "ERROR ERROR_SAVING");
	}

	@Test
	public void cancelStopsLoadingAndExpanding() throws IOException {
		new Playlist.PlaylistFile(new Playlist("id", "Title")).save(host.app, "list");
		// CANCEL is only queued here, so it is recorded before the load and runs in the same await
		// ahead of it, and the load then reports CANCELLED_LOADING.
		host.app.startService(action("CANCEL"));
		run(manager.loadIntent.apply(host.app, "list"), "ERROR CANCELLED_LOADING");
		manager.setCurrent.accept(new Playlist("id", "Title"));
		// The expand is only queued as well; run(SAVE) clears the log and then runs both starts,
		// so the expansion's broadcast comes first in the log.
		host.app.startService(expand("list"));
		run(action("SAVE"), "ERROR ERROR_SAVING");
		assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING", "ERROR ERROR_SAVING"), events);
	}

	@Test
	public void statusCallsAnswerFromTheStoredStatus() {
		// Each status name is written under STATUS in the preferences named by the prefix without
		// its dot. The predicates must then read it back: index 0 is true only for EXPANDING,
		// index 1 for EXPANDING or LOADING, and index 2 for EXPANDING or SAVING.
		for (PlaylistStatus status : PlaylistStatus.values()) {
			host.app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
					.edit().putString("STATUS", status.name()).commit();
			assertEquals(status, manager.status.apply(host.app));
			assertEquals(status == PlaylistStatus.EXPANDING, manager.expandingLoadingSaving.get(0).test(host.app));
			assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.LOADING,
					manager.expandingLoadingSaving.get(1).test(host.app));
			assertEquals(status == PlaylistStatus.EXPANDING || status == PlaylistStatus.SAVING,
					manager.expandingLoadingSaving.get(2).test(host.app));
		}
		// With no stored value the status reads UNKNOWN and the loading check is false.
		host.app.getSharedPreferences(manager.prefix.substring(0, manager.prefix.length() - 1), Context.MODE_PRIVATE)
				.edit().clear().commit();
		assertEquals(PlaylistStatus.UNKNOWN, manager.status.apply(host.app));
		assertFalse(manager.expandingLoadingSaving.get(1).test(host.app));
	}
}
