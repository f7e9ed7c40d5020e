/*
 * Tests the site bundle update against a loopback HTTP server serving stubs/site. A first run
 * downloads and unpacks the site. A repeat run with an unchanged remote index.html leaves the
 * local files alone. A changed local index.html brings a fresh unpack. Failures are checked by
 * message, both for a missing archive and for an archive that is not a zip. Each test gets a fresh
 * temporary folder holding tmp and site.
 */
package com.briremex.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MTBundleManagerTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private File tmpDir;
    private File siteDir;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl reads it back.
        server = TestHelpers.serve(new File("stubs/site"), 0);
        tmpDir = new File(folder.getRoot(), "tmp");
        siteDir = new File(folder.getRoot(), "site");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Runs checkAndUpdate and returns what its handler got: {updated, exception}. */
    private Object[] update(final String baseUrl) throws InterruptedException {
        // Slot 0 holds updated and slot 1 the exception. The exception is stored first, so once
        // waitFor sees slot 0 set, slot 1 is already filled.
        final Object[] outcome = new Object[2];
        MTBundleManager.checkAndUpdate(baseUrl, tmpDir, siteDir, (updated, attachment, e) -> {
            outcome[1] = e;
            outcome[0] = updated;
        });
        TestHelpers.waitFor(() -> outcome[0] != null);
        return outcome;
    }

    private static byte[] read(final File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsOnlyWhenTheRemoteIndexDiffers() throws Exception {
        final String base = TestHelpers.baseUrl(server);
        assertArrayEquals(new Object[]{true, null}, update(base));
        assertArrayEquals(read(new File("stubs/site/index.html")), read(new File(siteDir, "index.html")));
        assertArrayEquals(read(new File("stubs/site/js/app.js")), read(new File(siteDir, "js/app.js")));
        // The temporary download folder must be gone after a successful update.
        assertFalse(tmpDir.exists());

        // Same remote index.html: nothing is unpacked again
        Files.write(new File(siteDir, "js/app.js").toPath(), "local".getBytes());
        // app.js was just overwritten with local text, so finding that text still there shows the
        // archive was not unpacked again.
        assertArrayEquals(new Object[]{false, null}, update(base));
        assertEquals("local", new String(read(new File(siteDir, "js/app.js"))));

        // Changing the local index.html makes it differ from the remote one, which brings back a
        // full download and unpack that also restores app.js.
        Files.write(new File(siteDir, "index.html").toPath(), "older".getBytes());
        assertArrayEquals(new Object[]{true, null}, update(base));
        assertArrayEquals(read(new File("stubs/site/index.html")), read(new File(siteDir, "index.html")));
        assertArrayEquals(read(new File("stubs/site/js/app.js")), read(new File(siteDir, "js/app.js")));
    }

    @Test
    public void reportsFailuresWithTheirException() throws Exception {
        // No Archive.zip at the address
        Object[] outcome = update(TestHelpers.baseUrl(server) + "missing/");
        assertEquals(false, outcome[0]);
        assertEquals("Could not download zipped site bundle", ((Exception) outcome[1]).getMessage());

        // An Archive.zip that is no zip
        final File badSite = folder.newFolder("bad");
        Files.write(new File(badSite, "Archive.zip").toPath(), "no zip".getBytes());
        final HttpServer badServer = TestHelpers.serve(badSite, 0);
        try {
            outcome = update(TestHelpers.baseUrl(badServer));
        } finally {
            badServer.stop(0);
        }
        assertEquals(false, outcome[0]);
        assertEquals("Could not unzip Archive", ((Exception) outcome[1]).getMessage());
    }
}
