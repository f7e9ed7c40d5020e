/*
 * Keeps a local copy of a web site in siteDir in step with a remote base URL, off the main thread.
 * checkAndUpdate starts a background thread and compares the local index.html with the remote one.
 * When the local copy is missing, unreadable or different, it calls downloadAndProcessSiteArchive
 * to fetch Archive.zip and swap the unpacked site in. The handler always runs on the main looper:
 * true after a swap, false with no exception when nothing changed, and false with the exception
 * when a step failed.
 */
package com.briremex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.net.URL;

class MTBundleManager {

    /**
     * Runs on the caller's thread and blocks on the download. Each failing step throws into the
     * catch below, so failures reach the handler rather than the caller.
     */
    private static void downloadAndProcessSiteArchive(final URL url, final File tmpDir, final File siteDir, final MTCompletionHandler<Boolean, Void> handler) throws Exception {
        try {
            Log.e("!", "STARTING downloadAndProcessSiteArchive");
            final MTConnectionResult zipResult = MTURLConnection.sendSynchronousRequest(url);
            if (zipResult == null || !(zipResult.isStatusOK())) {
                throw new Exception("Could not download zipped site bundle");
            }
            Log.e("!", "zipResult OK");
            // Clears leftovers from an earlier run so the new archive and its unpacked files do
            // not mix with old ones.
            if (tmpDir.exists() && !(MTUtility.removeFile(tmpDir))) {
                throw new Exception("Could not delete tmpDir");
            }
            Log.e("!", "removeFile(tmpDir) OK");
            if (!(MTUtility.saveToFile(tmpDir, zipResult.data, "Archive.zip"))) {
                throw new Exception("Could not save Archive to tmpDir");
            }
            Log.e("!", "saveToFile(tmpDir, zipResult.data, \"Archive.zip\") OK");
            // The archive unpacks to tmpDir/site, beside Archive.zip, so the live site is
            // untouched until unzipping has succeeded.
            final File newSiteDir = new File(tmpDir, "site");
            if (!(MTUtility.unzipFileToPath(new File(tmpDir, "Archive.zip"), newSiteDir))) {
                throw new Exception("Could not unzip Archive");
            }
            Log.e("!", "unzipFileToPath(new File(tmpDir, \"Archive.zip\"), newSiteDir) OK");
            // The old site is deleted only after the new one is fully unpacked, so a failed
            // download or unzip leaves the current site in place.
            if (siteDir.exists() && !(MTUtility.removeFile(siteDir))) {
                throw new Exception("Could not delete siteDir");
            }
            Log.e("!", "removeFile(siteDir) OK");
            // renameTo moves the unpacked folder onto the siteDir path that the step above freed.
            if (!(newSiteDir.renameTo(siteDir))) {
                throw new Exception("Could not move the site to siteDir");
            }
            if(tmpDir.exists() && !(MTUtility.removeFile(tmpDir))) {
                throw new Exception("Could not delete tmpDir");
            }
            Log.e("!", "removeFile(tmpDir) OK");
            if (handler != null) {
                // true tells the handler the site was replaced.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.completed(true, null, null);
                    }
                });
            }
        } catch (final Exception e1) {
            if (handler != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        handler.completed(false, null, e1);
                    }
                });
            }
        }
    }


    /**
     * Returns at once; the result arrives later through the handler. baseUrl is joined to file
     * names by plain concatenation, so it needs a trailing slash: a base ending in "/app/" gives
     * ".../app/Archive.zip".
     */
    static void checkAndUpdate(final String baseUrl, final File tmpDir, final File siteDir, final MTCompletionHandler<Boolean, Void> handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.e("!", "STARTING checkAndUpdate");
                    final URL siteZipUrl = new URL(baseUrl + "Archive.zip");
                    final File localIndexFile = new File(siteDir, "index.html");
                    // With no local index.html there is nothing to compare, so the full archive is
                    // fetched.
                    if (!(localIndexFile.exists())) {
                        Log.e("!", "localIndexFile not existing");
                        MTBundleManager.downloadAndProcessSiteArchive(siteZipUrl, tmpDir, siteDir, handler);
                    } else {
                        final byte[] localIndexData = MTUtility.loadFile(localIndexFile);
                        if (localIndexData == null) {
                            Log.e("!", "localIndexData not existing");
                            MTBundleManager.downloadAndProcessSiteArchive(siteZipUrl, tmpDir, siteDir, handler);
                        } else {
                            // The local bytes are decoded with the platform default charset, while
                            // the remote page is decoded as UTF-8 below; the comparison is on the
                            // decoded text.
                            final String localIndexHtml = new String(localIndexData);
                            final MTConnectionResult remoteIndexResult = MTURLConnection.sendSynchronousRequest(new URL(baseUrl + "index.html"));
                            // A failed remote check is reported as an error, not taken as a reason
                            // to download, so the existing site stays as it is.
                            if (remoteIndexResult == null || !(remoteIndexResult.isStatusOK())) {
                                throw new Exception("remoteIndexResult is null or status NOT OK");
                            }
                            final String remoteIndexHtml = remoteIndexResult.getDataAsString(null);
                            // Any difference in the page text, even in whitespace, triggers a full
                            // archive download.
                            if (!(localIndexHtml.equals(remoteIndexHtml))) {
                                Log.e("!", "localIndexHtml != remoteIndexHtml");
                                MTBundleManager.downloadAndProcessSiteArchive(siteZipUrl, tmpDir, siteDir, handler);
                            } else {
                                Log.e("!", "NO NEED TO UPDATE, files are equal");
                                if (handler != null) {
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // false with a null exception means the site was
                                            // already current, which sets it apart from a failure.
                                            handler.completed(false, null, null);
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (final Exception e1) {
                    if (handler != null) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                handler.completed(false, null, e1);
                            }
                        });
                    }
                }
            }
        }).start();
    }
}
