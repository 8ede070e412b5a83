package com.veldevel.sara;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags off the main thread, then reports on the main thread: a message of type -1
 * when the track can't be read or -3 when it has no tags, then the result.
 */
final class TrackLoader extends AsyncTask<String, Void, TrackLoadResult> 
{
	interface Listener 
	{
		void onMessage(String message, int type);

		void onResult(TrackLoadResult loadResult);
	}

	private final Context context;
	private final Listener listener;
	private String message;
	private int messageType;

	TrackLoader(Context context, Listener listener) 
	{
		// Keeps the application context, so a task that outlives an activity does not hold that
		// activity.
		this.context = context.getApplicationContext();
		this.listener = listener;
	}

	@Override
	protected TrackLoadResult doInBackground(String... paths) 
	{
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try 
		{
			// Only the first path is read; any further paths are ignored.
			retriever.setDataSource(paths[0]);
			String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
			String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			// One tag is enough to count as info; only all three missing gives type -3.
			if (artist == null && title == null && album == null) 
			{
				message = context.getString(R.string.track_has_no_info);
				messageType = -3;
				return new TrackLoadResult(false, null);
			}
			return new TrackLoadResult(false, new TrackInfo(artist, title, album));
		} 
		catch (RuntimeException e) 
		{
			// Any runtime failure, such as a bad path, becomes a failed result of type -1 instead
			// of ending the worker thread.
			message = e.toString();
			messageType = -1;
			return new TrackLoadResult(true, null);
		} 
		finally 
		{
			try 
			{
				// Runs on every path; its own failure is swallowed so it cannot replace the result
				// already being returned.
				retriever.release();
			} 
			catch (Exception e) 
			{
				// nothing more to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackLoadResult loadResult) 
	{
		// Set only by doInBackground, which has finished by the time this runs.
		if (message != null) 
		{
			// The message goes out before the result, so a listener sees type -1 or -3 first.
			listener.onMessage(message, messageType);
		}
		listener.onResult(loadResult);
	}
}
