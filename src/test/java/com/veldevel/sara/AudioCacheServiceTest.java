/*
 * Tests AudioCacheService under Robolectric. Each test binds a fresh service and drives it through
 * its AudioCacheManager, through intents started with AppRunner, or by calling the service
 * directly, then waits for the local broadcasts AppRunner records. Tracks come from a TestServer,
 * so downloads run through FileDownloader as started services. AudioCacheMap is also used directly
 * to write, read and evict cache lists. Teardown closes the server and the runner, which destroys
 * every running service and unregisters the receiver so that nothing carries over into the next
 * test.
 */
package com.veldevel.sara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.veldevel.sara.CacheItem.CacheItemState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are built as CACHE + "action." + name and broadcasts as CACHE + "broadcast." + name,
     * while extras use EXTRA + name.
     */
    private static final String CACHE = "com.veldevel.sara.AudioCache.";
    private static final String EXTRA = "com.veldevel.sara.extra.";

    private final TestServer server = new TestServer();
    /**
     * FileDownloader's CANCELLED broadcast is recorded as well, because the cancel test counts it.
     */
    private final AppRunner runner = new AppRunner(CACHE + "broadcast.STATUS_CHANGE", CACHE + "broadcast.DOWNLOADING",
            CACHE + "broadcast.DOWNLOADED", CACHE + "broadcast.ALREADY_IN_CACHE", CACHE + "broadcast.DELETED",
            CACHE + "broadcast.SAVED", CACHE + "broadcast.LOADED", CACHE + "broadcast.ERROR",
            "com.veldevel.sara.FileDownloader.broadcast.CANCELLED");
    private ServiceController<AudioCacheService> service;
    /**
     * Initializers run in textual order, so this line must stay after runner: bind() registers the
     * controller in runner.running.
     */
    private AudioCacheManager manager = bind();

    /**
     * Field initializers run inside this constructor, so any checked exception they throw has to
     * be declared here.
     */
    public AudioCacheServiceTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
        runner.close();
    }

    /**
     * Puts the controller into runner.running under its class name, so that runServices hands
     * intents started for AudioCacheService to this same instance instead of building a second
     * one, and so that close() destroys it. The unchecked cast recovers the manager from the
     * generic binder returned by onBind.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheManager bind() {
        service = Robolectric.buildService(AudioCacheService.class).create();
        runner.running.put(AudioCacheService.class.getName(), service);
        return ((ServiceBinder<AudioCacheManager>) service.get().onBind(new Intent())).getService();
    }

    /**
     * For example, command("DELETE", "FROM_URI", uri) gives action
     * "com.veldevel.sara.AudioCache.action.DELETE" with the extra
     * "com.veldevel.sara.extra.FROM_URI" set to uri.
     */
    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(CACHE + "action." + action, null, runner.app, AudioCacheService.class);
        intent.putExtra(EXTRA + extra, value);
        return intent;
    }

    /**
     * startService only queues the intent under Robolectric, and runServices then delivers it as a
     * start command.
     */
    private void start(Intent intent) {
        runner.app.startService(intent);
        runner.runServices();
    }

    @Test
    public void downloadsTracksIntoTheCache() throws Exception {
        // A broadcast PendingIntent with action "autoplay" is passed with the first download, and
        // the assertions below expect it to be the first global broadcast the app sends.
        PendingIntent autoplay = PendingIntent.getBroadcast(runner.app, 0, new Intent("autoplay"), PendingIntent.FLAG_IMMUTABLE);
        String[] uris = {server.url("/a/track.mp3"), server.url("/b/track.mp3")};
        start(command("DOWNLOAD", "FROM_URI", uris[0]).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
        start(command("DOWNLOAD", "FROM_URI", uris[1]));
        // Both downloads must report DOWNLOADED, within AppRunner's 20-second limit.
        runner.await(CACHE + "broadcast.DOWNLOADED", 2);
        for (String uri : uris) {
            CacheItem item = manager.getItem(uri);
            assertEquals(CacheItemState.DOWNLOADED, item.state);
            assertTrue(item.complete);
            assertEquals(manager.getCacheDirectory(), new File(item.path).getParent());
            assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(new File(item.path).toPath()));
        }
        // Both URIs end in "track.mp3", yet they must get different cache paths.
        assertNotEquals(manager.getItem(uris[0]).path, manager.getItem(uris[1]).path);
        // The most recent STATUS_CHANGE has to be the second URI moving to DOWNLOADED.
        List<Intent> statuses = runner.all(CACHE + "broadcast.STATUS_CHANGE");
        assertEquals(uris[1], statuses.get(statuses.size() - 1).getStringExtra(EXTRA + "FILE"));
        assertEquals("DOWNLOADED", statuses.get(statuses.size() - 1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("autoplay", shadowOf(runner.app).getBroadcastIntents().get(0).getAction());

        // Asking again for a URI that is already cached broadcasts ALREADY_IN_CACHE, with the
        // existing path as TO_PATH.
        start(command("DOWNLOAD", "FROM_URI", uris[0]));
        assertEquals(manager.getItem(uris[0]).path, runner.await(CACHE + "broadcast.ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(service.get()).isForegroundStopped()); // nothing is downloading

        // With no active network, requestDownload returns false and the service stays out of the
        // foreground.
        offline();
        assertFalse(manager.requestDownload(server.url("/c.mp3"), false, false, null));
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }

    private void offline() {
        ConnectivityManager connectivity = (ConnectivityManager) runner.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow ConnectivityManager then reports no active network.
        shadowOf(connectivity).setActiveNetworkInfo(null);
    }

    @Test
    public void cancelsADownloadInProgress() throws Exception {
        // server.release is counted down only after the cancel, so the test relies on "/slow.mp3"
        // not completing before that point.
        String uri = server.url("/slow.mp3");
        manager.download(uri);
        runner.await(CACHE + "broadcast.DOWNLOADING");
        manager.cancelDownload(uri);
        // Delivers whatever intents cancelDownload started.
        runner.runServices();
        // The instance is taken here because stop() removes it from running.
        FileDownloader downloader = (FileDownloader) runner.running.get(FileDownloader.class.getName()).get();
        runner.stop(FileDownloader.class); // as Android does after the downloader's stopSelf()
        server.release.countDown();
        // The worker and the main looper must finish first, so that a late broadcast from the
        // aborted download would be counted.
        AppRunner.awaitWorker(downloader);
        // Exactly one CANCELLED broadcast must arrive, even though the worker went on running
        // after the cancel.
        assertEquals(1, runner.all("com.veldevel.sara.FileDownloader.broadcast.CANCELLED").size());
        assertEquals(CacheItemState.CANCELLED, manager.getItem(uri).state);
        assertFalse(manager.isDownloaded(uri));
    }

    @Test
    public void deletesACachedTrack() {
        String uri = server.url("/track.mp3");
        manager.download(uri);
        // The file path comes from the DOWNLOADED broadcast's TO_PATH.
        File file = new File(runner.await(CACHE + "broadcast.DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
        offline(); // deleting a cached file needs no network
        start(command("DELETE", "FROM_URI", uri));
        assertEquals(file.getPath(), runner.await(CACHE + "broadcast.DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // Deleting the cached file keeps the item but resets it to READY.
        assertEquals(CacheItemState.READY, manager.getItem(uri).state);
        assertFalse(manager.isDownloaded(uri));

        // Deleting an unknown URI returns false and must not create an item for it.
        assertFalse(manager.deleteCachedFile(server.url("/unknown.mp3")));
        assertFalse(manager.hasItem(server.url("/unknown.mp3")));
    }

    @Test
    public void savesAndLoadsCacheLists() {
        String[] uris = {server.url("/one.mp3"), server.url("/two.mp3")};
        manager.download(uris[0]); // before any list is selected: kept when "a" is
        manager.selectCache("a");
        manager.download(uris[1]);
        runner.await(CACHE + "broadcast.DOWNLOADED", 2);
        // ONLY_IF_CHANGED is set, and a save is still expected because the two downloads changed
        // list "a".
        start(command("SAVE_CACHE", "FILENAME", "a").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        assertEquals("a", runner.await(CACHE + "broadcast.SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The list is written to the app's files directory under the name "a".
        assertTrue(runner.app.getFileStreamPath("a").isFile());

        // The service is destroyed and the static putCacheMap is given null for "a". The
        // assertions that follow show the new binding gets "a" back only by loading: its items are
        // not downloaded right after selectCache, and they are once LOADED has arrived.
        service.destroy();
        AudioCacheService.putCacheMap("a", null);
        manager = bind();
        manager.selectCache("a");
        assertFalse(manager.isDownloaded(uris[0]));
        assertEquals("a", runner.await(CACHE + "broadcast.LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(manager.isDownloaded(uris[0]));
        assertTrue(manager.isDownloaded(uris[1]));

        // Clearing ensures the awaited ERROR comes from loading "missing" and not from an earlier
        // broadcast.
        runner.received.clear();
        start(command("LOAD_CACHE", "FILENAME", "missing"));
        runner.await(CACHE + "broadcast.ERROR");
    }

    @Test
    public void mergesAnotherCacheListAndDeletesIt() throws Exception {
        // Writes a cache list "b" holding one complete item. The capacity of 10 is well above the
        // one item stored, and the eviction test shows what a smaller capacity does.
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemPath("http://host/b.mp3", "/b.mp3");
        other.setItemComplete("http://host/b.mp3", true);
        File file = runner.app.getFileStreamPath("b");
        other.write(file);

        // The current list holds a QUEUED item, and the merge must leave it untouched.
        manager.setItemState("http://host/a.mp3", CacheItemState.QUEUED);
        AudioCacheService cacheService = service.get();
        // Called on the service object directly rather than through an intent.
        cacheService.mergeAndDeleteCache("b");
        runner.await(CACHE + "broadcast.LOADED");
        assertEquals(CacheItemState.QUEUED, manager.getItem("http://host/a.mp3").state);
        assertTrue(manager.isDownloaded("http://host/b.mp3"));
        assertEquals("/b.mp3", manager.getItem("http://host/b.mp3").path);
        // The file is deleted asynchronously, so this polls up to 100 times at 20 ms (about 2 s),
        // idling the main looper each time.
        for (int i = 0; i < 100 && file.exists(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertFalse(file.exists());

        // With file "b" gone, a second merge must start no service; the earlier awaits already
        // drained the queue.
        cacheService.mergeAndDeleteCache("b");
        assertNull(shadowOf(runner.app).getNextStartedService());
    }

    @Test
    public void setsItemDetailsOnlyFromTheGivenState() {
        String uri = "http://host/x.mp3";
        // The second argument is the new state as an ordinal. It applies only while the item is in
        // the given state (QUEUED), and this item reads as READY, so nothing changes.
        manager.setItemDetails(uri, CacheItemState.DOWNLOADING.ordinal(), CacheItemState.QUEUED);
        assertEquals(CacheItemState.READY, manager.getItem(uri).state);
        manager.setItemState(uri, CacheItemState.QUEUED);
        manager.setItemDetails(uri, CacheItemState.DOWNLOADING.ordinal(), CacheItemState.QUEUED);
        assertEquals(CacheItemState.DOWNLOADING, manager.getItem(uri).state);
        // The first STATUS_CHANGE comes from setItemState to QUEUED, so the second one, at index
        // 1, must be DOWNLOADING.
        assertEquals("DOWNLOADING", runner.await(CACHE + "broadcast.STATUS_CHANGE", 2).get(1).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void recordsADownloadForACacheListNoLongerCurrent() throws Exception {
        String uri = server.url("/one.mp3");
        // The download starts while list "a" is selected, and list "c" is selected before it
        // finishes.
        manager.selectCache("a");
        manager.download(uri);
        manager.selectCache("c");
        runner.await(CACHE + "broadcast.DOWNLOADED");
        // The finished download must not appear in the now-current list "c".
        assertFalse(manager.hasItem(uri));
        AudioCacheMap saved = new AudioCacheMap(10, null);
        // Reading the saved list "a" shows the download was recorded there, with the file's bytes
        // intact.
        saved.read(runner.app.getFileStreamPath("a"));
        assertTrue(saved.isDownloaded(uri));
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(new File(saved.getItemPath(uri)).toPath()));
    }

    @Test
    public void evictsTheEldestItemAndDeletesItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, and each eviction adds "uri ok" to deleted.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, ok) -> deleted.add(uri + " " + ok));
        File[] files = new File[3];
        // Trace: u0 and u1 fit; when u2 is added, u0 has just been read, so u1 is the eldest and
        // is evicted. Its file is deleted and the listener gets ok = true.
        for (int i = 0; i < 3; i++) {
            files[i] = File.createTempFile("track", ".mp3");
            map.setItemPath("u" + i, files[i].getPath());
            map.getItem("u0"); // u0 stays the most recently used
        }
        assertEquals(List.of("u1 true"), deleted);
        assertFalse(files[1].exists());
        assertTrue(files[0].exists());
        // An evicted URI gives back the shared null cache item.
        assertEquals(CacheItem.getNullCacheItem(), map.getItem("u1"));
    }
}
