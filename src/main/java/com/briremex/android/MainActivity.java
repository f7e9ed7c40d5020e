/*
 * Shows the site in a JavaScript-enabled WebView, served from the app's files folder by a local
 * HTTP server on port 8080. The server is started before the bundle check, so the page can be
 * loaded as soon as the completion handler runs. The handler checks only that index.html exists,
 * not whether anything was updated. onDestroy stops the server started in onCreate.
 */
package com.briremex.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;

public class MainActivity extends Activity {

    private static final String TAG = "MainActivity";
    private static final int PORT = 8080;
    /**
     * The server is kept in a field so that onDestroy can stop it.
     */
    private MTSimpleWebServer server;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        final File siteDir = new File(getFilesDir(), "site");
        server = new MTSimpleWebServer(PORT, siteDir);
        server.start();
        MTBundleManager.checkAndUpdate(getString(R.string.site_url), new File(getCacheDir(), "tmp"), siteDir, new MTCompletionHandler<Boolean, Void>() {
            @Override
            public void completed(final Boolean updated, final Void attachment, final Exception e) {
                if (e != null) {
                    Log.e(TAG, "Could not update the site bundle", e);
                }
                // An earlier copy of the site stays when an update fails
                if (new File(siteDir, "index.html").exists()) {
                    webView.loadUrl("http://localhost:" + PORT + "/index.html");
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        server.stop();
        super.onDestroy();
    }
}
