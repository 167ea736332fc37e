package com.teldedor.laguputihabuabu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What both audio player screens do alike: list the tracks of the screen's playlist, play them
 * through AudioService, download them into the screen's own cache through AudioCacheService, and
 * show a track's info. Each screen gives its playlist manager, its resources and its info fields.
 */
abstract class AudioplayerActivity extends Activity {
	private static final String CACHE = "com.teldedor.laguputihabuabu.AudioCache.";
	private static final String EXTRA = "com.teldedor.laguputihabuabu.extra.";
	/** How long a track's details may take to read before its info is shown without them. */
	private static final long DETAILS_TIMEOUT_MILLIS = 10000;

	String infoTitle = "";
	String infoArtist = "";
	String infoAlbum = "";
	String infoGenre = "";
	boolean trackInfoShown;
	AudioCacheController cache;

	private final int playlistIdRes;
	private final int playlistTitleRes;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<AudioItem> tracks = new ArrayList<>();
	private final TrackAdapter adapter = new TrackAdapter();
	private LocalBroadcastManager broadcastManager;
	private AlertDialog infoDialog;
	private String infoText = "";
	private Runnable pendingNoDetails;
	private int detailsRequest;

	AudioplayerActivity(int playlistIdRes, int playlistTitleRes) {
		this.playlistIdRes = playlistIdRes;
		this.playlistTitleRes = playlistTitleRes;
	}

	/** The playlist manager's action or broadcast of that name. */
	abstract String getPlaylistAction(String name);

	abstract Intent createLoadIntent(String filename);

	/** Expands the current playlist from the screen's arrays and saves it in filename. */
	abstract Intent createExpandIntent(String filename);

	abstract Playlist getCurrentPlaylist();

	abstract void setCurrentPlaylist(Playlist playlist);

	abstract String getTrackLoadError();

	/** The screen's own lines of the info dialog. */
	abstract String getTrackInfoExtras();

	abstract TrackLoader.TrackLoadListener createTrackLoadListener(AudioItem item);

	abstract TrackDetailsCallback createTrackDetailsCallback(AudioItem item);

	abstract Runnable createNoDetailsRunnable(AudioItem item);

	abstract Runnable createLoadFailedRunnable();

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (getPlaylistAction("broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved playlist: a new one is expanded from the screen's arrays and saved.
				setCurrentPlaylist(new Playlist(getString(playlistIdRes), getString(playlistTitleRes)));
				startService(createExpandIntent(getFileName(".playlist")));
			} else if (getPlaylistAction("broadcast.PLAYLIST_LOADED").equals(action)
					|| getPlaylistAction("broadcast.PLAYLIST_EXPANDED").equals(action)) {
				tracks.clear();
				tracks.addAll(getCurrentPlaylist().tracks);
			} else if ((CACHE + "broadcast.ERROR").equals(action) && intent.hasExtra(EXTRA + "ERROR_MESSAGE")) {
				Toast.makeText(context, intent.getStringExtra(EXTRA + "ERROR_MESSAGE"), Toast.LENGTH_LONG).show();
			}
			adapter.notifyDataSetChanged();
		}
	};

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			cache = ((AudioCacheBinder<?>) service).getController();
			cache.selectCache(getFileName(".cache"));
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView list = findViewById(R.id.track_list);
		list.setLayoutManager(new ColumnGridLayoutManager(this, getResources().getInteger(R.integer.columns)));
		list.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter filter = new IntentFilter();
		filter.addAction(getPlaylistAction("broadcast.PLAYLIST_LOADED"));
		filter.addAction(getPlaylistAction("broadcast.PLAYLIST_NOT_LOADED"));
		filter.addAction(getPlaylistAction("broadcast.PLAYLIST_EXPANDED"));
		filter.addAction(CACHE + "broadcast.STATUS_CHANGE");
		filter.addAction(CACHE + "broadcast.LOADED");
		filter.addAction(CACHE + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(receiver, filter);

		startService(new Intent(CACHE + "action.START", null, this, AudioCacheService.class));
		bindService(new Intent(this, AudioCacheService.class), connection, BIND_AUTO_CREATE);
		startService(createLoadIntent(getFileName(".playlist")));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The one AudioCacheService keeps the cache selected last, which may be another screen's.
		if (cache != null) {
			cache.selectCache(getFileName(".cache"));
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onPause() {
		// The service may end with its process before onDestroy, so the cache is saved on leaving.
		startService(new Intent(CACHE + "action.SAVE_CACHE", null, this, AudioCacheService.class)
				.putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		broadcastManager.unregisterReceiver(receiver);
		unbindService(connection);
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/** The screen's own playlist or cache file. */
	private String getFileName(String extension) {
		return getClass().getSimpleName() + extension;
	}

	private static boolean isStream(AudioItem item) {
		return "stream".equals(item.type);
	}

	/** The cached file when the cache holds one, else the track's own path. */
	private String getSource(AudioItem item) {
		return cache != null && !isStream(item) && cache.isCached(item.path) ? cache.getCachePath(item.path) : item.path;
	}

	private void play(int position) {
		startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
				.putExtra(AudioService.EXTRA_PATH, getSource(tracks.get(position)))
				.putExtra(AudioService.EXTRA_INDEX, position));
	}

	private void showTrackInfo(AudioItem item) {
		cancelNoDetails();
		trackInfoShown = false;
		showDialog(3);
		new TrackLoader().load(getSource(item), isStream(item), createTrackLoadListener(item));
	}

	/** Reads the details of a loaded track, shows the info without them, or reports the failed load. */
	void onTrackLoaded(AudioItem item, TrackInfo trackInfo) {
		if (trackInfo == null) {
			createLoadFailedRunnable().run();
			if (getTrackLoadError() != null) {
				Toast.makeText(this, getTrackLoadError(), Toast.LENGTH_LONG).show();
			}
		} else if (!trackInfo.hasDetails) {
			createNoDetailsRunnable(item).run();
		} else {
			pendingNoDetails = createNoDetailsRunnable(item);
			handler.postDelayed(pendingNoDetails, DETAILS_TIMEOUT_MILLIS);
			readDetails(trackInfo.source, createTrackDetailsCallback(item));
		}
	}

	private void readDetails(final String source, final TrackDetailsCallback callback) {
		final int request = ++detailsRequest;
		new Thread(new Runnable() {
			@Override
			public void run() {
				TrackDetails details = null;
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					if (source.startsWith("http:") || source.startsWith("https:")) {
						retriever.setDataSource(source, new HashMap<String, String>());
					} else {
						retriever.setDataSource(source);
					}
					details = new TrackDetails(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
							tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
							tag(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE));
				} catch (RuntimeException e) {
					e.printStackTrace();
				}
				try {
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
				final TrackDetails result = details;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (request == detailsRequest) {
							callback.onTrackDetails(result);
						}
					}
				});
			}
		}).start();
	}

	private static String tag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		return value != null ? value : "";
	}

	/** Writes the info fields into dialog 2. */
	void writeTrackInfo() {
		infoText = getString(R.string.track_info, infoArtist, infoAlbum, infoGenre) + "\n" + getTrackInfoExtras();
		if (infoDialog != null) {
			infoDialog.setTitle(infoTitle);
			infoDialog.setMessage(infoText);
		}
	}

	/** The info is not to be shown without details when their time is up. */
	void cancelNoDetails() {
		handler.removeCallbacks(pendingNoDetails);
	}

	/** The info is shown: details that come later are dropped. */
	void dropPendingDetails() {
		detailsRequest++;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			infoDialog = new AlertDialog.Builder(this)
					.setTitle(infoTitle)
					.setMessage(infoText)
					.setPositiveButton(android.R.string.ok, null)
					.create();
			return infoDialog;
		} else if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.loading_track_info));
			return progress;
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(getLayoutInflater().inflate(R.layout.track, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			holder.bind(tracks.get(position));
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	/** A track's row: choosing it plays the track; its buttons download, cancel, delete and show info. */
	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final TextView title;
		private final TextView description;
		private final TextView status;
		private final View cacheButtons;
		private AudioItem item;

		TrackHolder(View view) {
			super(view);
			title = view.findViewById(R.id.track_title);
			description = view.findViewById(R.id.track_description);
			status = view.findViewById(R.id.track_status);
			cacheButtons = view.findViewById(R.id.track_cache_buttons);
			view.setOnClickListener(this);
			view.findViewById(R.id.track_download).setOnClickListener(this);
			view.findViewById(R.id.track_cancel).setOnClickListener(this);
			view.findViewById(R.id.track_delete).setOnClickListener(this);
			view.findViewById(R.id.track_info).setOnClickListener(this);
		}

		void bind(AudioItem track) {
			item = track;
			title.setText(track.title);
			description.setText(track.description);
			// A stream is played as it comes and is never cached.
			boolean cached = cache != null && !isStream(track);
			status.setText(cached ? cache.getCacheItem(track.path).status.name() : "");
			cacheButtons.setVisibility(isStream(track) ? View.GONE : View.VISIBLE);
		}

		@Override
		public void onClick(View view) {
			final int id = view.getId();
			if (view == itemView) {
				play(getAdapterPosition());
			} else if (id == R.id.track_info) {
				showTrackInfo(item);
			} else if (cache != null && id == R.id.track_download) {
				cache.download(item.path);
			} else if (cache != null && id == R.id.track_cancel) {
				cache.cancelDownload(item.path);
			} else if (cache != null && id == R.id.track_delete) {
				cache.deleteCache(item.path);
			}
		}
	}
}
