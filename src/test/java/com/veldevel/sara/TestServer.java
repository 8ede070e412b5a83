/*
 * Runs a loopback HTTP server for tests on a port the system picks. One handler answers every
 * path, and a cached thread pool runs each request, so a download paused on the latch does not
 * hold up other requests. Tests build addresses with url, and close opens the latch before
 * stopping the server.
 */
package com.veldevel.sara;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1: /*.mp3 serves {@link #AUDIO} as audio/mpeg, /page.html serves HTML,
 * /slow.mp3 serves 3 MiB with a pause after the first 64 KiB until {@link #release} is counted
 * down, and anything else is a 404.
 */
final class TestServer implements AutoCloseable {
    static final byte[] AUDIO = new byte[100_000];
    static {
        for (int i = 0; i < AUDIO.length; i++) {
            // The product is cut to a byte, so the content varies: for example, i = 9 gives 279,
            // which is stored as 23.
            AUDIO[i] = (byte) (i * 31);
        }
    }

    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 asks the system for a free port, and url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.equals("/slow.mp3")) {
                    exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                    // 3 << 20 is 3,145,728 bytes, which is the first 65,536-byte chunk plus 47
                    // more of the same size.
                    exchange.sendResponseHeaders(200, 3 << 20);
                    out.write(new byte[64 << 10]);
                    out.flush();
                    // The wait lasts at most 10 seconds and its result is ignored, so the
                    // remaining bytes are sent either way.
                    release.await(10, TimeUnit.SECONDS);
                    for (int i = 0; i < 47; i++) {
                        out.write(new byte[64 << 10]);
                    }
                } else if (path.endsWith(".mp3") || path.equals("/page.html")) {
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
                    exchange.sendResponseHeaders(200, AUDIO.length);
                    out.write(AUDIO);
                } else {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counting down first lets a paused slow handler finish instead of waiting out its
        // timeout.
        release.countDown();
        server.stop(0);
    }
}
