/*
 * Runs MainActivity end to end under Robolectric. The remote site is served from stubs/site on the
 * port named in the site_url string. The activity updates its bundle and loads index.html from its
 * local server. The test then fetches that page over HTTP and compares it with the stub file.
 */
package com.briremex.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheSiteServedLocallyFromTheUpdatedBundle() throws Exception {
        // The site's stand-in: stubs/site on loopback, at the site address setting
        final URL siteUrl = new URL(RuntimeEnvironment.getApplication().getString(R.string.site_url));
        final HttpServer site = TestHelpers.serve(new File("stubs/site"), siteUrl.getPort());
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            final ViewGroup content = controller.get().findViewById(android.R.id.content);
            final WebView webView = (WebView) content.getChildAt(0);
            assertEquals(true, webView.getSettings().getJavaScriptEnabled());
            // The URL is loaded only once the bundle update reports back, so the test waits for it
            // while idling the main looper.
            TestHelpers.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
            final String url = shadowOf(webView).getLastLoadedUrl();
            assertEquals("http://localhost:8080/index.html", url);

            // This request goes to the activity's own server on port 8080, not to the remote site.
            final String page = MTURLConnection.sendSynchronousRequest(new URL(url)).getDataAsString(null);
            assertEquals(new String(Files.readAllBytes(new File("stubs/site/index.html").toPath()), "UTF-8"), page);
            System.out.println("WebView loaded " + url + "\nThe app's server returns:\n" + page.substring(0, 300));
        } finally {
            // Destroying the activity runs onDestroy, which stops the local server on port 8080.
            controller.destroy();
            site.stop(0);
        }
    }
}
