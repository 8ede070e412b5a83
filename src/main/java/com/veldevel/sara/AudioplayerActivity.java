/*
 * Registers for PlaylistManager's broadcasts, then asks it to load the "playlist" file; a
 * NOT_LOADED reply triggers an expand request, and a LOADED or EXPANDED reply fills the list from
 * PlaylistManager's current playlist. A tapped track starts a TrackLoader behind progress dialog
 * 3, and its result is routed through onTrackLoaded to a toast, a plain info task or a
 * TrackInfoCallback. The track fields are shared state that dialog 2 shows through
 * refreshTrackFields; resetTrackDialog forces it to be rebuilt.
 */
package com.veldevel.sara;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The main screen: the playlist's tracks, and a picked track's info. The playlist is loaded from
 * its file by PlaylistManager or, when it can't be, expanded from the app's arrays and saved.
 */
public class AudioplayerActivity extends Activity 
{
	private static final String PLAYLIST_FILENAME = "playlist";
	private static final String EXTRA_PREFIX = "com.veldevel.sara.PlaylistManager.extra.";

	// The picked track's fields, shown by dialog 2
	String trackPath = "";
	String trackArtist = "";
	String trackTitle = "";
	String trackAlbum = "";
	String trackComment = "";
	String trackType = "";
	/**
	 * Shown in dialog 2's message field; cleared before each new request.
	 */
	String trackLoadMessage;
	/**
	 * Dialog 2 is only built while this is true; otherwise onCreateDialog falls through to the
	 * default.
	 */
	boolean trackDialogRequested;

	private TrackLoader trackLoader;
	private View trackFields; // dialog 2's view
	private RecyclerView trackList;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The filter holds only three actions, so the else branch covers both PLAYLIST_LOADED
			// and PLAYLIST_EXPANDED.
			if (intent.getAction().endsWith(".PLAYLIST_NOT_LOADED")) 
			{
				expandPlaylist();
			} 
			else 
			{
				showTracks(PlaylistManager.getCurrentPlaylist().tracks);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		trackList = findViewById(R.id.track_list);
		trackList.setLayoutManager(new ColumnGridLayoutManager(this, 1));

		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
		// Registered before the load starts so that a fast reply is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() 
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		stopTrackInfoRequest();
		super.onDestroy();
	}

	/**
	 * Makes a current playlist and has PlaylistManager expand it from the app's arrays, then save
	 * it.
	 */
	private void expandPlaylist() 
	{
		PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
		// The four arrays are passed as resource ids rather than contents.
		Intent intent = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
		intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
		intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
		intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
		intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
	}

	private void showTracks(final List<AudioItem> tracks) 
	{
		trackList.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() 
		{
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) 
			{
				// Each row is the inflated track_item view itself, used as a TextView in
				// onBindViewHolder.
				return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
					.inflate(R.layout.track_item, parent, false)) {};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) 
			{
				final AudioItem item = tracks.get(position);
				((TextView) holder.itemView).setText(item.title);
				holder.itemView.setOnClickListener(new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						requestTrackInfo(item);
					}
				});
			}

			@Override
			public int getItemCount() 
			{
				return tracks.size();
			}
		});
	}

	/**
	 * Shows dialog 3 while the track's tags are read; onTrackLoaded then takes over.
	 */
	private void requestTrackInfo(AudioItem item) 
	{
		// Cancels any earlier loader before a new one replaces the field.
		stopTrackInfoRequest();
		trackLoadMessage = null;
		showDialog(3);
		trackLoader = new TrackLoader(this, new TrackLoadListener(this, item));
		trackLoader.execute(item.path);
	}

	void onTrackLoaded(AudioItem item, TrackLoadResult loadResult) 
	{
		if (loadResult.failed) 
		{
			// runOnUiThread runs the task at once when already on the main thread, else posts it.
			runOnUiThread(new TrackInfoErrorToast(this));
		} 
		else if (loadResult.trackInfo == null) 
		{
			// Without tag info, the task is given only the AudioItem.
			runOnUiThread(new ShowTrackInfoTask(this, item));
		} 
		else 
		{
			TrackInfoListener listener = new TrackInfoCallback(this, item);
			// Called directly here, on whatever thread onTrackLoaded runs on.
			listener.onTrackInfo(loadResult.trackInfo);
		}
	}

	void stopTrackInfoRequest() 
	{
		if (trackLoader != null) 
		{
			// cancel(true) may interrupt the loader's worker thread; the field is cleared so later
			// calls do nothing.
			trackLoader.cancel(true);
			trackLoader = null;
		}
	}

	/**
	 * Drops dialog 2, so that the next showDialog(2) builds it from the fields anew.
	 */
	void resetTrackDialog() 
	{
		// Clearing trackFields keeps refreshTrackFields from writing into the discarded view.
		removeDialog(2);
		trackFields = null;
	}

	/**
	 * Writes the fields into dialog 2 when it is up.
	 */
	void refreshTrackFields() 
	{
		if (trackFields == null) 
		{
			return;
		}
		// Each label comes from a format string resource with the field's value as its argument,
		// e.g. track_path with trackPath.
		setField(R.id.track_path, getString(R.string.track_path, trackPath));
		setField(R.id.track_artist, getString(R.string.track_artist, trackArtist));
		setField(R.id.track_title, getString(R.string.track_title, trackTitle));
		setField(R.id.track_album, getString(R.string.track_album, trackAlbum));
		setField(R.id.track_comment, getString(R.string.track_comment, trackComment));
		setField(R.id.track_type, getString(R.string.track_type, trackType));
		// The message is set as is; a null message leaves the field empty.
		setField(R.id.track_message, trackLoadMessage);
	}

	private void setField(int id, String text) 
	{
		((TextView) trackFields.findViewById(id)).setText(text);
	}

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		if (id == 3) 
		{
			// Cancelling the progress dialog, e.g. with back, stops the pending track load.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setIndeterminate(true);
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				@Override
				public void onCancel(DialogInterface dialog) 
				{
					stopTrackInfoRequest();
				}
			});
			return progress;
		}
		if (id == 2 && trackDialogRequested) 
		{
			// Inflated with no parent since AlertDialog hosts the view; the fields are written
			// before the dialog is first shown.
			trackFields = getLayoutInflater().inflate(R.layout.track_info, null);
			refreshTrackFields();
			return new AlertDialog.Builder(this)
				.setView(trackFields)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		// Any other id, or id 2 without a request, goes to Activity's default, which returns null.
		return super.onCreateDialog(id);
	}
}
