/*
 * Tests MTURLConnection for http and file URLs, both synchronously and through handlers. HTTP
 * answers keep their status code and body, so a 404 comes back as a result. A body cut off
 * mid-transfer and a missing local file end in exceptions. Asynchronous requests and string
 * decoding deliver to handlers on the main looper, which waitFor idles so they can run.
 */
package com.briremex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MTURLConnectionTest {

    private static final File INDEX = new File("stubs/site/index.html");

    @Test
    public void fetchesOverHttpAndFromFiles() throws Exception {
        final HttpServer server = TestHelpers.serve(new File("stubs/site"), 0);
        // Length 0 means a chunked body. The handler writes part of it and then throws, so the
        // connection ends without a complete body.
        server.createContext("/cut", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("part".getBytes());
            exchange.getResponseBody().flush();
            throw new IOException("Body cut off");
        });
        try {
            final MTConnectionResult found = MTURLConnection.sendSynchronousRequest(new URL(TestHelpers.baseUrl(server) + "index.html"));
            assertEquals(200, found.statusCode);
            assertArrayEquals(Files.readAllBytes(INDEX.toPath()), found.data);
            final MTConnectionResult missing = MTURLConnection.sendSynchronousRequest(new URL(TestHelpers.baseUrl(server) + "missing.html"));
            assertEquals(404, missing.statusCode);
            assertFalse(missing.isStatusOK());
            assertThrows(IOException.class, () -> MTURLConnection.sendSynchronousRequest(new URL(TestHelpers.baseUrl(server) + "cut")));
        } finally {
            server.stop(0);
        }
        // A file URL that exists comes back with an OK status even though no HTTP exchange took
        // place.
        final MTConnectionResult local = MTURLConnection.sendSynchronousRequest(INDEX.toURI().toURL());
        assertTrue(local.isStatusOK());
        // A null charset is expected to decode as UTF-8, matching the file read here.
        assertEquals(new String(Files.readAllBytes(INDEX.toPath()), "UTF-8"), local.getDataAsString(null));
        assertThrows(FileNotFoundException.class, () -> MTURLConnection.sendSynchronousRequest(new File("stubs/site/missing.html").toURI().toURL()));
    }

    @Test
    public void handsResultsAndErrorsToTheHandlerOnTheMainLooper() throws Exception {
        // Slot 0 holds the result, slot 1 whether the handler ran on the main looper, and slot 2
        // the exception from a null URL.
        final Object[] outcome = new Object[3];
        MTURLConnection.sendAsynchronousRequest(INDEX.toURI().toURL(), (result, url, e) -> {
            outcome[0] = result;
            outcome[1] = Looper.myLooper() == Looper.getMainLooper();
        });
        TestHelpers.waitFor(() -> outcome[0] != null);
        assertEquals(true, outcome[1]);
        final MTConnectionResult result = (MTConnectionResult) outcome[0];

        // A null URL must reach the handler as an exception instead of throwing at the call.
        MTURLConnection.sendAsynchronousRequest(null, (noResult, url, e) -> outcome[2] = e);
        TestHelpers.waitFor(() -> outcome[2] != null);

        final String[] text = new String[1];
        final byte[][] data = new byte[1][];
        result.getDataAsString("UTF-8", (string, bytes, e) -> {
            text[0] = string;
            data[0] = bytes;
        });
        TestHelpers.waitFor(() -> text[0] != null);
        assertEquals(result.getDataAsString(null), text[0]);
        // assertSame requires the handler to get the very array held by the result.
        assertSame(result.data, data[0]);
        // fail raises an AssertionError, which is not an Exception, so this passes only if the
        // null charset throws before the handler is called.
        assertThrows(Exception.class, () -> result.getDataAsString(null, (string, bytes, e) -> fail()));
    }
}
