/*
 * Tests the app's own web server over a real socket. A GET for a file under its root gets an
 * HTTP/1.0 answer whose content type follows the extension, with any query string ignored. Other
 * requests get a bare 500 line. After stop, connections must eventually be refused.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MTSimpleWebServerTest {

    /** Sends a request with this first line; returns the whole answer, or null when nothing answers. */
    private static String request(final int port, final String firstLine) {
        try (Socket socket = new Socket("localhost", port)) {
            final OutputStream out = socket.getOutputStream();
            out.write((firstLine + "\r\nHost: localhost\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            // ISO-8859-1 maps each byte to one char, so the answer compares as text and its length
            // equals the byte count.
            return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
        } catch (final IOException e) {
            return null;
        }
    }

    @Test
    public void servesFilesUnderItsRootOnly() throws Exception {
        final int port;
        // Binding port 0 and closing at once yields a port that is free for the server to take.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        final MTSimpleWebServer server = new MTSimpleWebServer(port, new File("stubs/site"));
        server.start();
        final String[] first = new String[1];
        // The first request is retried until something answers, so the test does not depend on how
        // soon the server listens after start.
        TestHelpers.waitFor(() -> (first[0] = request(port, "GET /js/app.js?v=2 HTTP/1.1")) != null);
        final String script = new String(Files.readAllBytes(new File("stubs/site/js/app.js").toPath()), StandardCharsets.ISO_8859_1);
        assertEquals("HTTP/1.0 200 OK\nContent-Type: application/javascript\nContent-Length: " + script.length() + "\n\n" + script, first[0]);
        assertTrue(request(port, "GET /Archive.zip HTTP/1.1").contains("Content-Type: application/octet-stream\n"));

        // These are a missing file, a directory, a path climbing out of the root, and a POST.
        for (final String refused : new String[]{"GET /missing.html HTTP/1.1", "GET /js HTTP/1.1", "GET /../../pom.xml HTTP/1.1", "POST /index.html HTTP/1.1"}) {
            assertEquals(refused, "HTTP/1.0 500 Internal Server Error\n", request(port, refused));
        }

        // A connection that reaches the server while it stops may still be answered
        server.stop();
        TestHelpers.waitFor(() -> request(port, "GET /index.html HTTP/1.1") == null);
    }
}
