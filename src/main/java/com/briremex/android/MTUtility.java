/*
 * File helpers for the local site: recursive deletion, writing a byte array into a named file,
 * unpacking a zip archive into a folder, and loading a file through MTURLConnection.loadLocalFile.
 * Each helper catches its own exception and logs it under one tag. It then reports failure through
 * its return value (false, or null from loadFile) instead of throwing, so callers branch on the
 * result.
 */
package com.briremex.android;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class MTUtility {
    private static final String LOG_TAG = "MTUtility";

    /**
     * Children are deleted depth-first before the file itself, because a non-empty directory
     * cannot be deleted. Success is judged by whether the path still exists, so a path that never
     * existed also yields true.
     */
    static boolean removeFile(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (final File child : children) {
                MTUtility.removeFile(child);
            }
        }
        file.delete();
        return !(file.exists());
    }

    static boolean saveToFile(final File dir, final byte[] data, final String name) {
        dir.mkdirs();
        try (final OutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
            return true;
        } catch (final Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return false;
        }
    }

    static boolean unzipFileToPath(final File zip, final File dir) {
        try (final ZipFile zipFile = new ZipFile(zip)) {
            final Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final File file = new File(dir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                // Parent folders are created for entries whose directories are not listed
                // separately in the archive.
                file.getParentFile().mkdirs();
                try (final InputStream in = zipFile.getInputStream(entry); final OutputStream out = new FileOutputStream(file)) {
                    // Each entry is copied in chunks of 16384 bytes until read returns -1 at the
                    // end of that entry.
                    final byte[] dataTmp = new byte[16384];
                    int n;
                    while ((n = in.read(dataTmp, 0, dataTmp.length)) != -1) {
                        out.write(dataTmp, 0, n);
                    }
                }
            }
            return true;
        } catch (final Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return false;
        }
    }

    static byte[] loadFile(final File file) {
        try {
            return MTURLConnection.loadLocalFile(file);
        } catch (final Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return null;
        }
    }
}
