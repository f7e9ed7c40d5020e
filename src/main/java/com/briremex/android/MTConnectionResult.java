/*
 * Holds an HTTP status code and the raw body bytes, with helpers to test for success and to decode
 * the body synchronously or on a background thread.
 */
package com.briremex.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class MTConnectionResult {
    private final static String LOG_TAG = "MTConnectionResult";
    public final int statusCode;
    public final byte[] data;

    public MTConnectionResult(final int statusCode, final byte[] data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    /**
     * Integer division gives 1 for codes 200 through 399, so redirects count as OK; e.g. 304/200 =
     * 1, but 404/200 = 2.
     */
    public boolean isStatusOK() {
        return statusCode / 200 == 1;
    }

    /**
     * Returns null when there is no body or the charset name is unsupported; a null encoding means
     * UTF-8.
     */
    public String getDataAsString(final String encoding) {
        String res = null;
        if (data != null) {
            try {
                String charset = encoding == null ? "UTF-8" : encoding;
                res = new String(data, charset);
            } catch (final UnsupportedEncodingException e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
        return res;
    }

    public void getDataAsString(final String encoding, final MTCompletionHandler<String, byte[]> handler) throws Exception {
        // Unlike the synchronous form, this one rejects a null encoding instead of defaulting to
        // UTF-8.
        if (encoding == null || handler == null) {
            throw new Exception("Illegal state: null parameters");
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An unsupported charset yields a null string with a null exception, not a
                    // call carrying an exception.
                    final String dataAsString = MTConnectionResult.this.getDataAsString(encoding);
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The raw body bytes are passed as the attachment.
                            handler.completed(dataAsString, MTConnectionResult.this.data, null);
                        }
                    });
                } catch (final Exception e) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handler.completed(null, null, e);
                        }
                    });
                }
            }
        }).start();

    }

}
