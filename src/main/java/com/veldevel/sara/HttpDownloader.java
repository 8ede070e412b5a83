package com.veldevel.sara;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HttpURLConnection, reporting progress to a DownloadListener.
 */
final class HttpDownloader {

	interface DownloadListener {
		/**
		 * @return true to stop the download; the partial file is then deleted.
		 */
		boolean onProgress(long progressBytes);

		int getProgressInterval();

		void setTotalBytes(long totalBytes);
	}

	private HttpDownloader() {
	}

	/**
	 * An HTTP error status or a content type in unacceptableMimeTypes is an IOException, and no
	 * file is written.
	 */
	static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
	                     DownloadListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			// getResponseCode sends the request, so the Accept header has to be set before it.
			int responseCode = connection.getResponseCode();
			if (responseCode >= 400) {
				throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
			}
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the set must hold
				// lower-case types.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) {
					throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
				}
			}
			// An unknown length (-1) is reported as 0
			listener.setTotalBytes(Math.max(0, connection.getContentLength()));

			boolean complete = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(toFile);
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				// For example, with an interval of 65536 the first report comes at the first read
				// ending at or past 65536, then one interval after each report.
				long nextReport = listener.getProgressInterval();
				boolean stopped = false;
				for (int count; !stopped && (count = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, count);
					bytes += count;
					if (bytes >= nextReport) {
						stopped = listener.onProgress(bytes);
						nextReport = bytes + listener.getProgressInterval();
					}
				}
				// A final report with the total always runs. Returning true there still discards
				// the finished file.
				complete = !stopped && !listener.onProgress(bytes);
			} finally {
				in.close();
				out.close();
				// A stop or any exception deletes the partial file.
				if (!complete) {
					toFile.delete();
				}
			}
		} finally {
			connection.disconnect();
		}
	}
}
