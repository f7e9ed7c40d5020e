/*
 * Fetches a URL's body into memory and wraps it, with its status code, in an MTConnectionResult.
 * sendSynchronousRequest does the blocking work and reads file: URLs straight from disk.
 * sendAsynchronousRequest runs it on a new thread and posts the outcome to the main looper.
 * loadLocalFile reads a whole file into a byte array.
 */
package com.briremex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class MTURLConnection {
    private static final String LOG_TAG = "MTURLConnection";

    /**
     * The URL comes back as the attachment, with the result on success or the exception on
     * failure; a null handler just discards the outcome.
     */
    public static void sendAsynchronousRequest(final URL url, final MTCompletionHandler<MTConnectionResult, URL> handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final MTConnectionResult result = MTURLConnection.sendSynchronousRequest(url);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.completed(result, url, null);
                            }
                        }
                    });
                } catch (final Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (handler != null) {
                                handler.completed(null, url, e);
                            }
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Blocks the calling thread. For HTTP, a status of 400 or more still returns a result holding
     * whatever body was read; other failures are logged and rethrown.
     */
    public static MTConnectionResult sendSynchronousRequest(final URL url) throws Exception {
        int statusCode = 0;
        byte[] data = null;
        // A null URL throws before the logging catch below, so it is not logged.
        if (url == null) {
            throw new Exception("Null input parameters");
        }
        try {
            if (url.getProtocol().equals("file")) {
                // Local files skip HTTP entirely and are reported with a fixed status of 200.
                return new MTConnectionResult(200, MTURLConnection.loadLocalFile(new File(url.getPath())));
            } else {

                // Installed once for the whole process, so cookies from one request are sent with
                // later ones; the null store means an in-memory store.
                if (CookieHandler.getDefault() == null) {
                    CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
                }

                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();
                statusCode = urlConnection.getResponseCode();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    final InputStream inputStream = new BufferedInputStream(urlConnection.getInputStream());
                    // The body is copied in 16 KB chunks into an in-memory buffer, so the whole
                    // response is held in memory.
                    final byte[] dataTmp = new byte[16384];
                    int n = 0;
                    while ((n = inputStream.read(dataTmp, 0, dataTmp.length)) != -1) {
                        out.write(dataTmp, 0, n);
                    }
                } catch (final Exception e) {
                    // A 404 lands here and returns a result with status 404, while a broken read
                    // after a 200 is thrown.
                    Log.e(LOG_TAG, e.getMessage(), e);
                    // getInputStream() throws for an error status, which the result keeps; a failed read is an error
                    if (statusCode < 400) {
                        throw e;
                    }
                } finally {
                    // Disconnects whether or not the read succeeded; the bytes already copied stay
                    // in out.
                    urlConnection.disconnect();
                    try {
                        out.flush();
                    } catch (final Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                    try {
                        out.close();
                    } catch (final Exception e) {
                        Log.e(LOG_TAG, e.getMessage(), e);
                    }
                }
                data = out.toByteArray();
            }
        } catch (final Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            throw e;
        }
        return new MTConnectionResult(statusCode, data);
    }

    /**
     * Maps the file read-only and copies its contents into a new array of the file's size; a
     * missing file throws from the stream constructor.
     */
    public static byte[] loadLocalFile(final File location) throws Exception {
        byte[] bytes;
        FileInputStream fileInputStream = null;
        FileChannel fileChannel = null;
        try {
            fileInputStream = new FileInputStream(location);
            fileChannel = fileInputStream.getChannel();
            final int fileSize = (int) fileChannel.size();
            final MappedByteBuffer byteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0, fileSize);
            bytes = new byte[fileSize];
            byteBuffer.get(bytes);
        } finally {
            try {
                // Close failures are only logged, so a successful read is still returned.
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (final Throwable e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage());
            }
        }
        return bytes;
    }
}
