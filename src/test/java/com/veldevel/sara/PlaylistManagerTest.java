/*
 * Tests two playlist services, PlaylistManager and
 * Audioplayer_1607858903_bac0b7fece_PlaylistManager. Both expand a playlist from string-array
 * resources, save it to a file, load it back and broadcast the outcome. Each class works under its
 * own action prefix while sharing the same extra keys, and AppRunner records broadcasts for both
 * prefixes. The current playlist is static state, so tests set or clear it before each step to
 * control what is loaded or expanded.
 */
package com.veldevel.sara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Both services use these extra keys; only their action prefixes differ.
     */
    private static final String EXTRA = "com.veldevel.sara.PlaylistManager.extra.";
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String OTHER = Audioplayer_1607858903_bac0b7fece_PlaylistManager.getActionPrefix();

    private final AppRunner runner = new AppRunner(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
            PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.ERROR",
            OTHER + "broadcast.PLAYLIST_LOADED", OTHER + "broadcast.PLAYLIST_NOT_LOADED", OTHER + "broadcast.PLAYLIST_SAVED",
            OTHER + "broadcast.PLAYLIST_EXPANDED");

    @After
    public void stopServices() {
        runner.close();
    }

    /**
     * Only queues the intent. Unlike in the cache tests, nothing runs until runner.await drains
     * the queue in start order.
     */
    private Intent start(Intent intent) {
        runner.app.startService(intent);
        return intent;
    }

    /**
     * The four arrays must line up index by index, and the result is saved as the file "playlist".
     */
    private Intent expand(String prefix, Class<? extends Service> service) {
        return start(new Intent(prefix + "action.EXPAND", null, runner.app, service)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "FILENAME", "playlist")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    /**
     * Track i must match entry i of all four arrays.
     */
    private void assertHoldsTheArrays(Playlist playlist) {
        Resources res = runner.app.getResources();
        String[] files = res.getStringArray(R.array.playlist_files);
        assertEquals(files.length, playlist.tracks.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem track = playlist.tracks.get(i);
            assertEquals(files[i], track.path);
            assertEquals(res.getStringArray(R.array.playlist_titles)[i], track.title);
            assertEquals(res.getStringArray(R.array.playlist_descriptions)[i], track.description);
            assertEquals(res.getStringArray(R.array.playlist_track_types)[i], track.type);
        }
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() {
        // The id "app" set here must survive the save and come back as PLAYLIST_ID after the load.
        PlaylistManager.setCurrentPlaylist(new Playlist("app", "Sara"));
        expand(PREFIX, PlaylistManager.class);
        runner.await(PREFIX + "broadcast.PLAYLIST_EXPANDED");
        assertHoldsTheArrays(PlaylistManager.getCurrentPlaylist());
        assertEquals("playlist", runner.await(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));

        // Clearing the current playlist means the load must rebuild it from the file.
        PlaylistManager.setCurrentPlaylist(null);
        start(PlaylistManager.createLoadIntent(runner.app, "playlist"));
        assertEquals("app", runner.await(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertHoldsTheArrays(PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(runner.app));
        assertFalse(PlaylistManager.isLoadingOrExpanding(runner.app));
    }

    @Test
    public void reportsWhatItCouldNotLoadOrExpand() throws Exception {
        PlaylistManager.setCurrentPlaylist(null);
        Playlist old = new Playlist("old", "Old");
        new Playlist.PlaylistFile(old).write(runner.app, "old");
        // The 5 ms sleep makes the file older than the 1 ms MAX_AGE_MILLISECS given below, so the
        // load reports STALE.
        Thread.sleep(5);
        start(PlaylistManager.createLoadIntent(runner.app, "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L));
        start(PlaylistManager.createLoadIntent(runner.app, "missing"));
        // Three zero bytes are not a valid playlist file, so loading it reports ERROR_LOADING.
        Files.write(runner.app.getFileStreamPath("corrupt").toPath(), new byte[3]);
        start(PlaylistManager.createLoadIntent(runner.app, "corrupt"));
        // The three queued loads run in start order, so their broadcasts come as STALE, NOT_FOUND,
        // ERROR_LOADING.
        List<Intent> notLoaded = runner.await(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", 3);
        assertEquals("STALE", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("NOT_FOUND", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));
        assertFalse(PlaylistManager.isLoadingOrExpanding(runner.app));
        // None of the failed loads may set a current playlist.
        assertNull(PlaylistManager.getCurrentPlaylist());
        // The second class reads the same corrupt file and reports under its own prefix.
        start(Audioplayer_1607858903_bac0b7fece_PlaylistManager.createLoadIntent(runner.app, "corrupt"));
        assertEquals("ERROR_LOADING", runner.await(OTHER + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audioplayer_1607858903_bac0b7fece_PlaylistManager.isLoadingOrExpanding(runner.app));

        // A load with an empty filename is expected to broadcast ERROR rather than
        // PLAYLIST_NOT_LOADED.
        start(PlaylistManager.createLoadIntent(runner.app, ""));
        assertEquals("ERROR_LOADING", runner.await(PREFIX + "broadcast.ERROR").getStringExtra(EXTRA + "STATUS"));
        // The current playlist is still null here, and expanding then fails; this is the second
        // ERROR broadcast, and its status is also persisted for readStatus.
        expand(PREFIX, PlaylistManager.class);
        assertEquals("ERROR_EXPANDING", runner.await(PREFIX + "broadcast.ERROR", 2).get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(runner.app));
    }

    @Test
    public void secondServiceWorksUnderItsOwnPrefixAndKeepsTheDetails() {
        // The extra details set here must all survive the save and the load done by the second
        // class.
        Playlist playlist = new Playlist("app", "Sara");
        playlist.description = "Songs";
        playlist.artwork = "cover.png";
        playlist.author = "Vel";
        playlist.category = "Music";
        Audioplayer_1607858903_bac0b7fece_PlaylistManager.setCurrentPlaylist(playlist);
        expand(OTHER, Audioplayer_1607858903_bac0b7fece_PlaylistManager.class);
        runner.await(OTHER + "broadcast.PLAYLIST_SAVED");

        Audioplayer_1607858903_bac0b7fece_PlaylistManager.setCurrentPlaylist(null);
        start(Audioplayer_1607858903_bac0b7fece_PlaylistManager.createLoadIntent(runner.app, "playlist"));
        runner.await(OTHER + "broadcast.PLAYLIST_LOADED");
        Playlist loaded = Audioplayer_1607858903_bac0b7fece_PlaylistManager.getCurrentPlaylist();
        assertHoldsTheArrays(loaded);
        // Joins the loaded details in a fixed order so that a single comparison checks all five.
        assertEquals("Songs Sara cover.png Vel Music",
                String.join(" ", loaded.description, loaded.name, loaded.artwork, loaded.author, loaded.category));
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1607858903_bac0b7fece_PlaylistManager.readStatus(runner.app));
    }
}
