/*
 * Runs each download request in turn on the IntentService worker thread. The body is written to
 * TO_PATH plus ".part", and that file is renamed to TO_PATH only once the whole body has been
 * read. CANCEL intents are handled on the main thread in onStartCommand, which records a cancel
 * time per FROM_URI in cancelTimes. The worker checks that map before connecting and again before
 * each chunk it writes. Each broadcast is a local broadcast whose action ends in the event name
 * and which carries all the request's extras, so a receiver can tell which request it is about.
 */
package com.teldedor.laguputihabuabu;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR with all the extras of the request. A download intent
 * has no action; CANCEL stops the downloads of FROM_URI requested before its TIMESTAMP.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.teldedor.laguputihabuabu.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.teldedor.laguputihabuabu.FileDownloader.broadcast.";
	private static final String EXTRA = "com.teldedor.laguputihabuabu.extra.";

	/** Cancel times by source URI; set on the main thread, read by the worker. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel time is stored before super queues the intent, so a download already running
		// sees it at its next chunk. The queued CANCEL intent itself is then skipped by
		// onHandleIntent because it has an action.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(Intent request) {
		Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
		// A request without TIMESTAMP counts as 0, so any recorded cancel of its URI stops it. A
		// cancel stamped 1000 stops a request stamped 1000 or earlier, but not one stamped 1001.
		return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA + "TIMESTAMP", 0L);
	}

	private void broadcast(String event, Intent request, Intent extras) {
		Intent intent = new Intent(BROADCAST + event);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, so the event extras below win on a shared key.
		intent.putExtras(request);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void broadcastError(Intent request, String message) {
		broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	@Override
	protected void onHandleIntent(Intent request) {
		if (request == null || request.getAction() != null) { return; }
		if (isCancelled(request)) {
			broadcast("CANCELLED", request, null);
			return;
		}
		final File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
		final File part = new File(target.getPath() + ".part");
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcastError(request, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// A Content-Type of "text/html; charset=UTF-8" is matched as "text/html": it is cut at
			// the first ';', then trimmed and lower-cased.
			if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
				broadcastError(request, "Unacceptable content type " + type);
				return;
			}
			broadcast("DOWNLOADING", request, null);
			// This is -1 when the server sends no length, and each PROGRESS then carries
			// TOTAL_BYTES -1.
			long total = connection.getContentLengthLong();
			long read = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
				byte[] buffer = new byte[65536];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// This is checked before every write, so a cancel recorded mid-download
					// removes the part file within one chunk of at most 65536 bytes.
					if (isCancelled(request)) {
						part.delete();
						broadcast("CANCELLED", request, null);
						return;
					}
					out.write(buffer, 0, n);
					read += n;
					broadcast("PROGRESS", request, new Intent()
							.putExtra(EXTRA + "PROGRESS_BYTES", read)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			// Only a fully read body reaches TO_PATH. A failed rename becomes an IOException, so
			// the catch below deletes the part file and broadcasts ERROR.
			if (!part.renameTo(target)) {
				throw new IOException("Unable to write " + target);
			}
			broadcast("DOWNLOADED", request, null);
		} catch (IOException e) {
			part.delete();
			broadcastError(request, e.toString());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
