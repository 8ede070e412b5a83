package com.veldevel.sara;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The {@code PlaylistManager} class is responsible for managing {@code Playlist} files:
 * 
 * <ul>
 *   <li>Loading a playlist from a file into memory.
 *   <li>Expanding a loaded playlist into a list of audio files, optionally saving it afterwards.
 *   <li>Saving a playlist to a file.
 * </ul>
 * 
 * @see Playlist
 * @see Playlist.PlaylistBuilder
 * @see Playlist.PlaylistFile
 */
public class PlaylistManager 
extends IntentService
{
	/**
	 * Kept in a field so broadcastError can report the status set just before it; setStatus also
	 * writes it to SharedPreferences so other components can read it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Held across calls so onStartCommand and onDestroy can flag an in-progress read or write as
	 * CANCELLING.
	 */
	private volatile Playlist.PlaylistFile loader;
	
	private volatile Playlist.PlaylistBuilder expander;  // creates the full list of audio files
	
	/**
	 * Set from onStartCommand on the main thread and read on the worker thread, hence volatile. It
	 * is never reset, so once set it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so the playlist loaded by one intent is still there for a later EXPAND or SAVE
	 * intent.
	 */
	private static Playlist currentPlaylist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Actions that this service responds to.
	 */
	private static final String
		RESOURCE_ID_PREFIX = "com.veldevel.sara.Audioplayer_1607858451_5b38e6f3fa",
		ACTION_PREFIX =  RESOURCE_ID_PREFIX+ ".PlaylistManager.action.",
		ACTION_LOAD = ACTION_PREFIX + "LOAD",				 // loads a playlist, no expansion
		ACTION_EXPAND = ACTION_PREFIX + "EXPAND",			 // expands the playlist (after it was loaded with LOAD)
		ACTION_SAVE = ACTION_PREFIX + "SAVE",				 // saves the current playlist to file
		ACTION_CANCEL = ACTION_PREFIX + "CANCEL";			 // cancels ongoing LOAD, EXPAND, or SAVE actions.
		
	/**
	 * Broadcasts sent.
	 */
	private static final String
		BROADCAST_PREFIX = RESOURCE_ID_PREFIX + ".PlaylistManager.broadcast.",
		BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
		BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
		BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Extras used.
	 */
	private static final String
		EXTRA_PREFIX = "com.veldevel.sara.PlaylistManager.extra.",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
		EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
		EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * The status is saved under this preferences file so readStatus can report it without a
	 * running service instance.
	 */
	private static final String 
		LOCAL_PREFERENCES_NAME = RESOURCE_ID_PREFIX + ".PlaylistManager",
		LOCAL_PREFERENCES_STATUS = "STATUS";
	
	/**
	 * Default constructor.
	 */
	public PlaylistManager()
	{
		// Names the worker thread; all intents are handled one at a time on it.
		super("Audioplayer_1607858451_5b38e6f3fa_PlaylistManager");
	}

    /**
     * Returns an {@code Intent} used to load a {@code Playlist} into memory.
     * 
     * <p>A broadcast is sent on load, named {@link #BROADCAST_PLAYLIST_LOADED} or
     * {@link #BROADCAST_PLAYLIST_NOT_LOADED}, containing {@link #EXTRA_FILENAME} and either
     * {@link #EXTRA_PLAYLIST_ID} (loaded) or {@link #EXTRA_STATUS} (not loaded).
     * 
     * @param context 
     *   {@link Context} used to create the
     *   {@code Intent}.
     *   
     * @param filename
     *   Filename to load the {@code Playlist} from.
     *   
     * @return
     *   Returns an {@code Intent} used to load a {@code Playlist} into memory.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(
        	ACTION_LOAD, 
        	null, 
        	context, 
        	PlaylistManager.class);
        
        intent.putExtra(
        	EXTRA_FILENAME, 
        	filename);
        
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent falls back to one day.
        intent.putExtra(
        	EXTRA_MAX_AGE_MILLISECS, 
        	(long) 0);

        return intent;
    }
    
    /**
     * Loads the playlist data into memory.
     * 
     * @param filename
     *   The file name to load the file from.
     *   
     * @param maxAge
     *   If positive and the saved playlist is older than {@code maxAge} milliseconds (or its
     *   timestamp lies in the future), it is considered "stale" and not returned.
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
    	// What we will return
    	Playlist playlist = null;
    	
    	// Create a PlaylistFile object to perform the load.
    	loader = new Playlist.PlaylistFile();
        
        // If successful so far...
        if (null != loader)
        {
	    	try
	    	{
	    		// Taken before the read so the time spent reading is not counted in the playlist's
	    		// age.
	    		final long loadAttemptStartDateMillisecsUtc = System.currentTimeMillis();
	    		
	    		loader.read(this, filename);
	    		
	    		// Playlist must not be cancelled nor corrupt.
	    		if (!loader.isCancelled() && !loader.isCorrupt())
	    		{
	    			// We have the data -- now check if it is not stale.
	    			final long ageMillisecs = 
    					loadAttemptStartDateMillisecsUtc - loader.createdMillis;
	    			
	    			// A negative age means the saved timestamp lies in the future, and it is
	    			// treated as stale. Example: maxAge 86400000 with age 90000000 gives STALE.
	    			if (maxAge <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAge))
	    			{
	    				playlist = loader.toPlaylist(this);
				        setStatus(PlaylistStatus.FRESH);
				        // The service gets the playlist here, but currentPlaylist is only set
				        // later if the load was not cancelled.
				        AudioService.setPlaylist(playlist);
	    			}
	    			else
	    			{
	    				// A stale playlist is returned as null, so the caller sends
	    				// PLAYLIST_NOT_LOADED with status STALE.
	    				setStatus(PlaylistStatus.STALE);
	    			}
	    		} 
	    		else if (loader.isCorrupt())
	    		{
	    			setStatus(PlaylistStatus.ERROR_LOADING);
	    		}
	    	}
	    	catch (FileNotFoundException e)
	    	{
	    		setStatus(PlaylistStatus.NOT_FOUND);
	    	} 
	    	catch (IOException e)
	    	{
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    		e.printStackTrace();
	    	}
        }
        
        return playlist;
    }
    
    /**
     * Reads the current {@code Playlist} status from the {@link SharedPreferences} set during
     * execution of the {@code onHandleIntent} method.
     * 
     * @param context
     *   {@link ContextWrapper} to retrieve the {@code SharedPreferences}.
     * 
     * @return
     *   Returns the current {@code Playlist} status.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	// UNKNOWN is returned when no status has been stored yet.
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences(
    		LOCAL_PREFERENCES_NAME, 
    		Context.MODE_PRIVATE);
    	
    	if (null != prefs && prefs.contains(LOCAL_PREFERENCES_STATUS))
    	{
    		// valueOf throws if the stored string is not a PlaylistStatus constant name.
    		result = PlaylistStatus.valueOf(
    			prefs.getString(
    				LOCAL_PREFERENCES_STATUS, 
    				PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return result;
    }

	/**
	 * @return the prefix shared by this service's action and broadcast names
	 */
	public static String getActionPrefix() 
	{
		// This value is the same as ACTION_PREFIX and BROADCAST_PREFIX without their "action." or
		// "broadcast." endings.
		return RESOURCE_ID_PREFIX + ".PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 * 
	 * @param p
	 *   The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist p)
	{
		PlaylistManager.currentPlaylist = p;
	}

    /**
     * Writes the playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(final Playlist p, final String filename)
    {
    	// A null playlist or a null or empty filename falls through to ERROR_SAVING.
    	if (null != p && null != filename && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Write the playlist file.
			loader = new Playlist.PlaylistFile(p);
			
			if (null == loader)
			{
				return;
			}
			else
			{
				try 
				{
					loader.write(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and broadcast below; an IOException
					// falls through to them.
					return;
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				} 
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    /**
     * Each status change is written synchronously to preferences, so a reader on another thread
     * sees it right away.
     */
    private void setStatus(PlaylistStatus status)
    {
    	this.status = status;
    	storeStatus(LOCAL_PREFERENCES_STATUS, status);
    }

    private void broadcastPlaylistSaved(String filename)
    {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
    }

    private void storeStatus(String name, PlaylistStatus status)
    {
    	SharedPreferences prefs = getSharedPreferences(
    		LOCAL_PREFERENCES_NAME, 
    		Context.MODE_PRIVATE);
    	
    	if (null != prefs)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		
    		if (null != editor)
    		{
    			editor.putString(name, status.name());
    			// commit blocks until the write finishes; this runs on the worker thread, not the
    			// main thread.
    			editor.commit();
    		}
    	}
    }

    private void broadcastError(String filename, String playlistId)
    {
    	Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status that was set just before this call, so the caller must call setStatus
		// first.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if (null != filename)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}

		if (null != playlistId)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(errorIntent);
    }

	/**
	 * Returns the current {@code Playlist}.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * Queries the current status to see if expansion is occurring.
	 * 
	 * @param context
	 *   {@link ContextWrapper} used to read the current status.
	 *   
	 * @return
	 *   {@code True} if an expansion is occurring, {@code false} otherwise.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Queries the current status to see if it still has an expansion occurring, or a load operation.
	 * 
	 * @param context
	 *   {@link ContextWrapper} used to read the current status.
	 *   
	 * @return
	 *   Returns {@code true} if the current status is {@code PlaylistStatus.EXPANDING}
	 *   or {@code PlaylistStatus.LOADING} and {@code false} otherwise.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING 
			|| status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Queries the current status to see if it is still saving or expanding.
	 * 
	 * @param context
	 *   {@link ContextWrapper} used to read the current status.
	 *   
	 * @return
	 *   Returns {@code true} if the current status is {@code PlaylistStatus.EXPANDING}
	 *   or {@code PlaylistStatus.SAVING} and {@code false} otherwise.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() 
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is not flagged for cancelling on destroy, so the file write can
		// finish.
		if (PlaylistStatus.SAVING != status
			&& null != loader && (loader.isReading() || loader.isWriting()))
		{
			loader.state = Playlist.PlaylistFile.LoadState.CANCELLING;
		}
		if (null != expander 
			&& (expander.isPending() || expander.isBuilding()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
    	// IntentService can pass a null intent; it is ignored.
    	if (null != intent)
    	{
	    	final String action = intent.getAction();
	        
	        if (ACTION_LOAD.equals(action)) 
	        {
	        	setStatus(PlaylistStatus.LOADING);
	        	final String filename = 
	    			intent.getStringExtra(EXTRA_FILENAME);
	        	final long maxAgeMillisecs = 
	    			intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
	        	
	        	// If we have a filename...
	    		if (null != filename && !"".equals(filename))
	    		{
	    			//  Retrieve the playlist.
		    		Playlist playlist = 
		    			loadPlaylist(filename, maxAgeMillisecs);
		    		
		    		// Cancellation takes priority over a loaded playlist, which is then dropped
		    		// without being made current.
		    		if (cancelled || (null != loader && loader.isCancelled()) 
		    			|| (null != expander && expander.isCancelled()))
		    		{
		    			setStatus(PlaylistStatus.CANCELLED_LOADING);
		    			broadcastError(filename, null);
		    		}
		    		else if (null != playlist)
		    		{
		    	    	if (null != playlist) 
		        		{
		        			Intent loadedIntent = new Intent();
		        			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
		        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Set before the broadcast so receivers that call getCurrentPlaylist
		        			// see the new playlist.
		        			PlaylistManager.currentPlaylist = playlist;
		        			loadedIntent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		        			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		        			broadcastManager.sendBroadcast(loadedIntent);
		        		}
		    		}
		    		else
		    		{
		    			Intent notLoadedIntent = new Intent();
		    			notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		    			notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			// Here status is NOT_FOUND, STALE or ERROR_LOADING, as set by
		    			// loadPlaylist.
		    			notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
		    			notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
		    			broadcastManager.sendBroadcast(notLoadedIntent);
		    		}
	    		}
	    		else 
	        	{
	        		// Not having a filename defeats the whole purpose of trying to open a playlist.
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } 
	        else if (ACTION_EXPAND.equals(action))
	        {
	        	setStatus(PlaylistStatus.EXPANDING);
	        	// The playlist is expected to have been loaded by an earlier LOAD intent; null
	        	// gives ERROR_EXPANDING.
	        	final Playlist notExpanded = PlaylistManager.currentPlaylist;
	        	
	        	if (null != notExpanded)
	        	{
		        	// Get the playlist id representing the currently running one.
		        	final String playlistId = notExpanded.id;
		        	
		        	// The resource ids passed in the Intent
		        	final int
		        		filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
		        		titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
		        		descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
		        		trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	
		        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	// A missing filename is null, not "", so it passes this check; savePlaylist
		        	// then rejects it.
		        	final boolean saveAfterExpanding = 
		        		!("".equals(filename)) 
		        		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	
		        	// If expansion was just cancelled...
		        	Playlist expanded = null;
		        	
		        	if (cancelled)
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, notExpanded.id);
		        		return;
		        	}
		        	// If we have a playlist to expand...
		        	else if (null != notExpanded)
		        	{
		        		// Get a reference to the application's resources.
		        		Resources res = getResources();
		        		
		        		// If successful so far...
		        		if (null != res)
		        		{
		        			// Create a PlaylistBuilder object to expand the playlist to its entire list of
		        			// audio files.
		        			expander = new Playlist.PlaylistBuilder(notExpanded.id, notExpanded.name);
		        			
			        		if (null != expander)
			        		{
			        			// A missing resource-id extra defaults to 0, which getStringArray
			        			// rejects by throwing Resources.NotFoundException.
			        			String[] files = res.getStringArray(filesResId);
			        			String[] titles = res.getStringArray(titlesResId);
			        			String[] descriptions = res.getStringArray(descriptionsResId);
			        			String[] trackTypes = res.getStringArray(trackTypesResId);
			        			expander.folder = notExpanded.folder;
			        			expander.shuffle = notExpanded.shuffle;
			        			expander.sortOrder = notExpanded.sortOrder;
			        			expander.repeat = notExpanded.repeat;
			        			// The builder starts with only the id and name, so the folder,
			        			// shuffle, sort and repeat settings are copied over first.
			        			expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
	        				}
		        		} // end if (we have a reference to the application's resources)
		        	} // end else if (we have a playlist to expand)
		        	// If expansion was just cancelled...
		        	if (null != expander
		        		&& expander.isCancelled())
		        	{
		        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
		        	else if (null != expanded)
		        	{
		        		setStatus(PlaylistStatus.EXPANDED);

		        		// This will remove the expectation that the current playlist 
		        		// has not been expanded.
		        		AudioService.onPlaylistExpanded(notExpanded);
		        		if (null != expanded) 
		        		{
		        			Intent expandedIntent = new Intent();
		        			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		        			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// The expanded playlist replaces the loaded one before receivers are
		        			// told.
		        			PlaylistManager.currentPlaylist = expanded;
		        			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
		        			broadcastManager.sendBroadcast(expandedIntent);
		        		}
		        		
		        		if (saveAfterExpanding) 
		        		{
		        			// Runs after the EXPANDED broadcast and sets its own SAVED or
		        			// ERROR_SAVING status.
		        			savePlaylist(expanded, filename);
		        		}
		        	}
		        	else 
		        	{
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		broadcastError(null, playlistId);
		        	}
	        	}
	        	else
	        	{
	        		// There is no loaded playlist to expand.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        }
	        else if (ACTION_SAVE.equals(action))
	        {
	        	// savePlaylist sets SAVING again itself; setting it here covers the time before
	        	// that call.
	        	setStatus(PlaylistStatus.SAVING);
	        	savePlaylist(
    				PlaylistManager.currentPlaylist, 
    				intent.getStringExtra(EXTRA_FILENAME));
	        }
	        else if (ACTION_CANCEL.equals(action))
	        {
	        	// We do nothing here.
	        	// The onStartCommand method will take care of this.
	        }
    	}
    }
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (null != intent)
		{
			if (ACTION_CANCEL.equals(intent.getAction()))
			{
				// Handled here on the main thread instead of in onHandleIntent, because queued
				// intents only run after the current one finishes.
				cancelled = true;
				if (null != loader)
				{
					loader.state = Playlist.PlaylistFile.LoadState.CANCELLING;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				// Cancel still goes to onHandleIntent through super, where it has no effect.
				stopSelf();
			}
		}
		// Passes every intent on so IntentService queues it, cancel included.
		return super.onStartCommand(intent, flags, startId);
	}
}
