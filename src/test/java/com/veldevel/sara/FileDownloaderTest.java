/*
 * Tests FileDownloader as a started service. Each download builds the service with an intent
 * carrying the source URI, an optional target path and "text/html" as an unacceptable MIME type,
 * then issues one start command. AppRunner is used here only to record the downloader's broadcasts
 * and to idle the main looper while waiting. Tests cover downloading into a file and into a
 * folder, error reporting that leaves no file, and cancelling a download that is still running.
 */
package com.veldevel.sara;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String BROADCAST = "com.veldevel.sara.FileDownloader.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final TestServer server = new TestServer();
    /**
     * runner.running is never filled here, so the controllers returned by download() are driven
     * directly.
     */
    private final AppRunner broadcasts = new AppRunner(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS",
            BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");

    /**
     * Field initializers run inside this constructor, so any checked exception they throw must be
     * declared here.
     */
    public FileDownloaderTest() throws Exception {
    }

    @After
    public void stopServer() {
        server.close();
        broadcasts.close();
    }

    /**
     * TO_PATH is left out when toPath is null, and the start command uses start id 1.
     */
    private ServiceController<FileDownloader> download(String fromUri, File toPath) {
        Intent intent = new Intent(app, FileDownloader.class);
        intent.putExtra("com.veldevel.sara.extra.FROM_URI", fromUri);
        if (toPath != null) {
            intent.putExtra("com.veldevel.sara.extra.TO_PATH", toPath.getPath());
        }
        intent.putStringArrayListExtra("com.veldevel.sara.extra.UNACCEPTABLE_MIME_TYPES",
                new ArrayList<>(Collections.singletonList("text/html")));
        return Robolectric.buildService(FileDownloader.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void downloadsIntoAFileAndIntoAFolder() throws Exception {
        File file = new File(app.getFilesDir(), "a.bin");
        download(server.url("/one.mp3"), file);
        assertEquals(file.getAbsolutePath(), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra("com.veldevel.sara.extra.TO_PATH"));
        assertNotNull(broadcasts.find(BROADCAST + "DOWNLOADING"));
        // The first PROGRESS broadcast already reports the whole length of TestServer.AUDIO.
        assertEquals(TestServer.AUDIO.length, broadcasts.find(BROADCAST + "PROGRESS").getLongExtra("com.veldevel.sara.extra.PROGRESS_BYTES", 0));
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(file.toPath()));

        // Clearing stops the earlier DOWNLOADED broadcast from satisfying the next await.
        broadcasts.received.clear();
        // A folder as the target: for "/music/two.mp3" the file becomes "two.mp3" inside the cache
        // directory.
        download(server.url("/music/two.mp3"), app.getCacheDir());
        File named = new File(app.getCacheDir(), "two.mp3");
        assertEquals(named.getAbsolutePath(), broadcasts.await(BROADCAST + "DOWNLOADED").getStringExtra("com.veldevel.sara.extra.TO_PATH"));
        assertArrayEquals(TestServer.AUDIO, Files.readAllBytes(named.toPath()));
    }

    @Test
    public void errorsAreBroadcastAndLeaveNoFile() {
        File file = new File(app.getFilesDir(), "missing.mp3");
        // A missing resource must give an error whose message contains "404" and leave no file
        // behind.
        download(server.url("/missing"), file);
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra("com.veldevel.sara.extra.ERROR_MESSAGE").contains("404"));
        assertFalse(file.exists());

        broadcasts.received.clear();
        // The page comes back as "text/html", a listed unacceptable type, so it is rejected.
        download(server.url("/page.html"), file);
        assertTrue(broadcasts.await(BROADCAST + "ERROR").getStringExtra("com.veldevel.sara.extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(file.exists());
        assertEquals(null, broadcasts.find(BROADCAST + "DOWNLOADED"));

        broadcasts.received.clear();
        // With no TO_PATH the downloader reports error_invalid_parameters.
        download(server.url("/one.mp3"), null);
        assertEquals(app.getString(R.string.error_invalid_parameters),
                broadcasts.await(BROADCAST + "ERROR").getStringExtra("com.veldevel.sara.extra.ERROR_MESSAGE"));
    }

    @Test
    public void cancelStopsTheCurrentDownload() throws Exception {
        File file = new File(app.getFilesDir(), "slow.mp3");
        ServiceController<FileDownloader> downloader = download(server.url("/slow.mp3"), file);
        broadcasts.await(BROADCAST + "DOWNLOADING");
        Intent cancel = new Intent("com.veldevel.sara.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra("com.veldevel.sara.extra.FROM_URI", server.url("/slow.mp3"));
        // The cancel is delivered to the same instance as start id 2, while the first download is
        // still waiting on the server.
        downloader.withIntent(cancel).startCommand(0, 2);
        downloader.destroy(); // as Android does after the downloader's stopSelf()
        broadcasts.await(BROADCAST + "CANCELLED");
        // Lets the slow response finish so that the worker can end.
        server.release.countDown();
        AppRunner.awaitWorker(downloader.get());
        // After the worker has finished, there must still be exactly one CANCELLED broadcast, and
        // neither DOWNLOADED nor ERROR.
        assertEquals(1, broadcasts.all(BROADCAST + "CANCELLED").size());
        assertFalse(file.exists());
        assertEquals(null, broadcasts.find(BROADCAST + "DOWNLOADED"));
        assertEquals(null, broadcasts.find(BROADCAST + "ERROR"));
    }
}
