/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. onHandleIntent dispatches on the intent action: load
 * reads a file through loadPlaylist, expand builds a new playlist from the static currentPlaylist
 * plus four string-array resources, and save writes currentPlaylist through savePlaylist. Every
 * step records a PlaylistStatus with setStatus, both in a field and in shared preferences, so the
 * static checks such as isExpanding can read progress from any ContextWrapper. A cancel intent is
 * handled on the main thread in onStartCommand, which flags the in-flight file or builder; the
 * worker checks those flags once its current step returns.
 */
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

public class Audioplayer_1607858903_bac0b7fece_PlaylistManager extends IntentService {
    /**
     * getActionPrefix is a static method, so it can be called while these static constants are
     * initialised; every action and broadcast name shares its prefix.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.veldevel.sara.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.veldevel.sara.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.veldevel.sara.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.veldevel.sara.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.veldevel.sara.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.veldevel.sara.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.veldevel.sara.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.veldevel.sara.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Carries status.name() on error and not-loaded broadcasts, so receivers learn why a job
     * failed.
     */
    private static final String EXTRA_STATUS = "com.veldevel.sara.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Status is kept in shared preferences as well as in a field, so the static readStatus and its
     * isExpanding-style checks can read it without a running service instance.
     */
    private static final String PREFS_NAME = "com.veldevel.sara.Audioplayer_1607858903_bac0b7fece.PlaylistManager";
    /**
     * Stores an enum name; readStatus turns it back into a PlaylistStatus with valueOf.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it lives beyond any one service instance. It is replaced after a successful load
     * or expand, and the expand and save jobs read it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * Holds the file currently being read or written, so that cancel and onDestroy can mark it
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.veldevel.sara.Audioplayer_1607858903_bac0b7fece.PlaylistManager.";
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when
     * maxAgeMs > 0. Without this extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String filePath) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607858903_bac0b7fece_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filePath);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING  || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING  || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when the preferences hold no status yet, for example before any job has run.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            return PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return PlaylistStatus.UNKNOWN;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1607858903_bac0b7fece_PlaylistManager() {
        super("Audioplayer_1607858903_bac0b7fece_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file is left to finish writing; in any other status a file that is
        // still reading or writing is marked CANCELLED. A pending or building builder is cancelled
        // in every status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isReading() || playlistFile.isWriting())) {
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
            }
        }
        if (playlistBuilder != null && (playlistBuilder.isPending() || playlistBuilder.isBuilding())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here rather than in onHandleIntent because the worker handles one
            // intent at a time, so a queued cancel would only run after the job it should stop.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();

            }
        }
        // Passing the intent on queues it for onHandleIntent; a cancel intent reaches the empty
        // branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            // When the extra is absent, the limit is AlarmManager.INTERVAL_DAY (one day).
            final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
            // A null or empty path fails at once with ERROR_LOADING and no file access.
            if (filePath == null || "".equals(filePath)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filePath, null);
            } else {
                final Playlist playlist = loadPlaylist(filePath, maxAgeMs);
                // Cancellation is checked after loading and takes precedence even if a playlist
                // was returned.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filePath, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the new one.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The status set inside loadPlaylist (NOT_FOUND, STALE or ERROR_LOADING) tells
                    // the receiver why nothing was loaded.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            final Playlist sourcePlaylist = getCurrentPlaylist();
            String generatedPlaylistId;
            Playlist generatedPlaylist = null;
            // Expanding needs a loaded current playlist; without one the job ends with
            // ERROR_EXPANDING and no ids.
            if (sourcePlaylist != null) {
                generatedPlaylistId = sourcePlaylist.id;
                // Each resource id defaults to 0 when its extra is absent.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filePath = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null path passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(filePath)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                // A cancel that arrived before building starts ends the job here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The builder takes the source id and name, then copies its metadata, then
                        // adds tracks from the four parallel arrays.
                        playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                        if (playlistBuilder != null) {
                            String[] filesArray = resources.getStringArray(filesResId);
                            String[] titlesArray = resources.getStringArray(titlesResId);
                            String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            playlistBuilder.description = sourcePlaylist.description;
                            playlistBuilder.artwork = sourcePlaylist.artwork;
                            playlistBuilder.author = sourcePlaylist.author;
                            playlistBuilder.category = sourcePlaylist.category;

                            generatedPlaylist = playlistBuilder
                                    .addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
                                    .build();
                        }
                    }
                }
                // Builder cancellation is checked before the result, so a cancelled build reports
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, generatedPlaylistId);
                } else if (generatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the source playlist, before the expanded one
                    // replaces it as current.
                    AudioService.onPlaylistExpanded(sourcePlaylist);
                    if (generatedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this, a later save job writes the expanded playlist rather than
                        // the source.
                        setCurrentPlaylist(generatedPlaylist);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, generatedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving runs right away on the same worker thread, moving the status on from
                    // EXPANDED to SAVING and then SAVED or ERROR_SAVING, and sends its own
                    // broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(generatedPlaylist, filePath);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, generatedPlaylistId);
                }

            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Writes whatever playlist is current at this moment; if none is loaded, savePlaylist
            // reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final Playlist playlist = getCurrentPlaylist();
            final String filePath = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filePath);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * On success it sets SAVED and sends the saved broadcast; an IOException sets ERROR_SAVING and
     * sends an error broadcast. Keeping the file in playlistFile with status SAVING lets onDestroy
     * leave the write alone.
     */
    private void savePlaylist(Playlist playlist, String savePlaylistFilePath) {
        if (playlist == null || savePlaylistFilePath == null || "".equals(savePlaylistFilePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(savePlaylistFilePath, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, savePlaylistFilePath);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(savePlaylistFilePath);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(savePlaylistFilePath, null);
            }
        }
    }

    /**
     * Returns null on every failure and leaves the reason in status: corrupt file ERROR_LOADING,
     * too old STALE, missing NOT_FOUND, other IOException ERROR_LOADING. A cancelled read leaves
     * status at LOADING for the caller's cancel check. On success it sets FRESH and hands the
     * playlist to AudioService.
     */
    private Playlist loadPlaylist(String filePath, long maxAgeMs) {
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile == null) {
            return null;
        }
        Playlist playlist;
        try {
            // The time is taken before reading, so the time spent reading does not count toward
            // the file's age.
            final long timestampAtStart = System.currentTimeMillis();
            playlistFile.read(this, filePath);
            if (playlistFile.isCancelled() || playlistFile.isCorrupt()) {
                if (playlistFile.isCorrupt())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
            final long fileAgeMillis = timestampAtStart - playlistFile.createdMillis;
            // Example: with a one-day limit of 86,400,000 ms, a file created 90,000,000 ms before
            // the start is STALE. A negative age, meaning a creation time later than the clock, is
            // STALE too.
            if (maxAgeMs > 0L && (fileAgeMillis < 0L || fileAgeMillis > maxAgeMs)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            playlist = playlistFile.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.setPlaylist(playlist);
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get its own NOT_FOUND status.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }

    /**
     * Updates the field and the shared preferences, so in-process checks and readStatus both see
     * the change.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREF_STATUS, status);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filePath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always includes the current status name; the path and playlist id are added only when they
     * are non-null.
     */
    private void broadcastError(String filePath, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filePath != null) {
            intent.putExtra(EXTRA_FILENAME, filePath);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
