package com.teldedor.laguputihabuabu;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Loads a track off the main thread: makes sure that its media can be reached and is audio, and
 * reports on the main thread. A failure is told through onTrackLoadError (-1: the media cannot be
 * reached, -3: it is not audio) and then ends with onTrackLoaded(null).
 */
public class TrackLoader {

	public interface TrackLoadListener {
		void onTrackLoaded(TrackInfo trackInfo);

		void onTrackLoadError(String message, int errorCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());

	/** Loads the media at source; a stream is not checked and has no details. */
	public void load(final String source, final boolean stream, final TrackLoadListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String message = null;
				int code = 0;
				if (stream) {
					// A live stream answers only to playing it.
				} else if (source.startsWith("http:") || source.startsWith("https:")) {
					try {
						HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
						connection.setRequestMethod("HEAD");
						int status = connection.getResponseCode();
						String type = connection.getContentType();
						connection.disconnect();
						if (status >= 400) {
							message = "HTTP " + status + " " + source;
							code = -1;
						} else if (type != null && type.startsWith("text/")) {
							message = type + " " + source;
							code = -3;
						}
					} catch (IOException e) {
						message = e.toString();
						code = -1;
					}
				} else if (!new File(source).canRead()) {
					message = source;
					code = -1;
				}
				final String error = message;
				final int errorCode = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (error != null) {
							listener.onTrackLoadError(error, errorCode);
						}
						listener.onTrackLoaded(error != null ? null : new TrackInfo(source, !stream));
					}
				});
			}
		}).start();
	}
}
