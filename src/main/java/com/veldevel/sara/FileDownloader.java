package com.veldevel.sara;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
	private volatile String fromUri;
	private volatile long timestamp;
	LocalBroadcastManager broadcastManager;
	private volatile boolean cancelRequested;
	ProgressListener progressListener;

	final class ProgressListener implements HttpDownloader.DownloadListener {
		private long totalBytes;
		private String fromUri;
		volatile boolean cancelled;
		private Intent requestIntent;

		ProgressListener(String fromUri, Intent requestIntent) {
			this.fromUri = fromUri;
			this.requestIntent = requestIntent;
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if ( !cancelled) {
				sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
			}
			// Returning true tells the downloader to stop; once cancelled, no further progress
			// broadcasts are sent.
			return cancelled;
		}

		@Override
		public final int getProgressInterval() {
			// With a 100 MB total, 5% is 5 MB, so that is the interval; with 10 MB, 5% is 0.5 MB
			// and the 2 MiB floor applies. An unknown total of 0 also falls back to 2 MiB.
			return Math.max((int) (totalBytes * 0.05), 512 * 1024 * 4); // Report every 5% of the total, at least every 2 MiB
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
	                          boolean overwrite, Intent intent) {
		File toFile = null;
		if ((fromUri != null) && (toPath != null)) {
			// Get default destination file
			toFile = new File(toPath);

			// If target is a directory, try to determine a name for the file from the URL
			if (toFile.isDirectory()) {
				String filename = URLUtil.guessFileName(fromUri, null, null);
				// If URLUtil does not return a name, throw an exception
				if (filename == null) {
					// This propagates out of onHandleIntent, so no error broadcast is sent for
					// this case.
					throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
				}
				toFile = new File(toFile, filename);
			}

			// If overwrite is not specified and a file already exists at destination, we can skip
			// the download
			if ( !overwrite && toFile.exists()) {
				return toFile;
			}

			// Acquire a WifiLock (not actually a "WakeLock") to hold the wifi radio on
			WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");

			try {
				if (wifiLock != null) {
					// Not reference counted, so the single release in finally always frees the
					// lock.
					wifiLock.setReferenceCounted(false); // Don't track how many times we've acquired this lock
					try {
						wifiLock.acquire();
					} catch (UnsupportedOperationException uoe) {
						uoe.printStackTrace();
					}
				}

				// normalize filename
				String filename = toFile.getAbsolutePath();


				// Create download broadcast Intent

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.veldevel.sara.FileDownloader.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// Include original intent extras in new broadcast
				if (intent != null) {
					// Extras from the request are copied so receivers can match broadcasts to
					// their request; the download extras set next override any keys with the same
					// name.
					broadcastIntent.putExtras(intent.getExtras());
				}

				// Add download specific extras
				broadcastIntent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.veldevel.sara.extra.TO_PATH", filename);

				// Send broadcast to download start
				broadcastManager.sendBroadcast(broadcastIntent);

				// Create progress listener
				progressListener = new ProgressListener(fromUri, new Intent(intent));

				// Perform download
				HttpDownloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
			} catch (IOException e) {
				e.printStackTrace();
				sendErrorBroadcast(fromUri, e.getMessage(), intent);
				// A null result stops a DOWNLOADED broadcast after the error broadcast has been
				// sent.
				toFile = null;
			} finally {
				// If we hold a wifi-lock, release it now
				if (wifiLock != null) {
					// The lock may not be held if acquire failed.
					if (wifiLock.isHeld()) {
						wifiLock.release();
					}
				}
			}
		}

		return toFile;
	}

	private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veldevel.sara.FileDownloader.broadcast.PROGRESS");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include original intent extras in new broadcast
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}

		// Add download specific extras
		broadcastIntent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.veldevel.sara.extra.PROGRESS_BYTES", progressBytes);
		broadcastIntent.putExtra("com.veldevel.sara.extra.TOTAL_BYTES", totalBytes);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veldevel.sara.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include original intent extras in new broadcast
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}

		// Add download specific extras
		broadcastIntent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veldevel.sara.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include original intent extras in new broadcast
		if (requestIntent != null) {
			broadcastIntent.putExtras(requestIntent.getExtras());
		}

		// Add download specific extras
		broadcastIntent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.veldevel.sara.extra.ERROR_MESSAGE", errorMessage);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Flagging the listener as well as the service makes a running download stop at its next
		// progress callback.
		cancelRequested = true;
		if (progressListener != null) {
			progressListener.cancelled = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These fields are volatile because onStartCommand reads them on the main thread to match
		// cancel requests while this worker thread runs.
		fromUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.veldevel.sara.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra("com.veldevel.sara.extra.TO_PATH");
		String acceptHeader = intent.getStringExtra("com.veldevel.sara.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.veldevel.sara.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra("com.veldevel.sara.extra.OVERWRITE", true);

		// Both the source and the destination are required; without them an error is broadcast and
		// nothing is downloaded.
		if ((fromUri == null) || (toPath == null)) {
			sendErrorBroadcast(
				fromUri,
				getString(R.string.error_invalid_parameters),
				intent);
			return;
		}

		// Perform download
		File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// This is checked before the file result, so a cancelled download reports no DOWNLOADED
		// even if a file was returned.
		if (cancelRequested) {
			// CANCELLED was broadcast when the cancel arrived
		} else if (file != null) {
			sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("com.veldevel.sara.FileDownloader.action.CANCEL")) {
					String expectedUri = intent.getStringExtra("com.veldevel.sara.extra.FROM_URI");
					long expectedTimestamp = intent.getLongExtra("com.veldevel.sara.extra.TIMESTAMP", 0);

					boolean cancelContinue = true;
					// A zero timestamp on either side skips the age check, so the cancel is
					// allowed.
					if ((expectedTimestamp != 0) && (timestamp != 0)) {
						if (expectedTimestamp < timestamp) {
							cancelContinue = false;
						}
					}

					// A cancel with no URI stops any download. With a URI, it must be non-empty,
					// match the current download and not carry a timestamp older than the current
					// request.
					if ((expectedUri == null) || ((expectedUri.length() > 0) && expectedUri.equals(fromUri) && cancelContinue)) {
						cancelRequested = true;
						if (progressListener != null) {
							progressListener.cancelled = true;
						}
						sendCancelledBroadcast(fromUri, intent);
						// The cancel intent is handled here and is still passed to super, so it is
						// also queued for onHandleIntent.
						stopSelf();
					}
				}
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void sendDownloadedBroadcast(String fromUri, String toPath, Intent intent) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.veldevel.sara.FileDownloader.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include original intent extras in new broadcast
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}

		// Add download specific extras
		broadcastIntent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.veldevel.sara.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
