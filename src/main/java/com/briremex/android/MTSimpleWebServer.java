/*
 * Serves files from a root directory over plain HTTP on a local port. start() launches one thread
 * that accepts connections and handles each one in turn before accepting the next. stop() clears
 * the running flag and closes the listening socket, which ends the blocked accept. Only GET
 * requests for readable files inside the root are answered; anything else gets a bare 500 status
 * line.
 */
package com.briremex.android;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

class MTSimpleWebServer implements Runnable {

    private static final String TAG = "MTSimpleWebServer";
    private final int mPort;
    /**
     * Volatile because stop() runs on a different thread from the accept loop.
     */
    private volatile boolean mIsRunning;
    private volatile ServerSocket mServerSocket;
    private File mRoot;

    MTSimpleWebServer(int port, File wwwroot) {
        mPort = port;
        mRoot = wwwroot;
    }

    void start() {
        // The flag is set before the thread starts so the loop does not exit at once.
        mIsRunning = true;
        new Thread(this).start();
    }

    void stop() {
        try {
            mIsRunning = false;
            if (null != mServerSocket) {
                // Closing the socket makes the blocked accept() throw, and run() logs that and
                // returns.
                mServerSocket.close();
                mServerSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing the server socket.", e);
        }
    }

    @Override
    public void run() {
        try {
            // The socket is bound inside run(), so a port already in use is only logged and
            // start() cannot report it.
            ServerSocket serverSocket = mServerSocket = new ServerSocket(mPort);
            while (mIsRunning) {
                Socket socket = serverSocket.accept();
                handle(socket);
                socket.close();
            }
            // The loop ends here when stop() ran before the socket was set
            serverSocket.close();
        } catch (Exception e) {
            Log.e(TAG, "Web server error.", e);
        }
    }

    private void handle(Socket socket) {
        BufferedReader reader = null;
        PrintStream output = null;
        try {
            String route = null;

            // Read the request up to the GET line (or an empty line) and parse out the route.
            try {
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                // Stops at the first GET line, or at an empty line or end of stream, either of
                // which ends the headers.
                while (!TextUtils.isEmpty(line = reader.readLine())) {
                    if (line.startsWith("GET /")) {
                        // For "GET /index.html HTTP/1.0", start is 5 and end is 15, giving
                        // "index.html". A line with no space after the path makes end -1, so
                        // substring throws and the catch below logs it.
                        int start = line.indexOf('/') + 1;
                        int end = line.indexOf(' ', start);
                        route = line.substring(start, end);
                        break;
                    }
                }
                output = new PrintStream(socket.getOutputStream());
                if (null == route) {
                    writeServerError(output);
                    return;
                }
                if (route.contains("?")) {
                    // Drops the query string, e.g. "app.js?v=3" becomes "app.js".
                    route = route.split("\\?")[0];
                }
                File file = new File(mRoot, route);
                // Only serve files located inside the root directory
                byte[] content = isInsideRoot(file) ? MTUtility.loadFile(file) : null;
                if (null == content) {
                    writeServerError(output);
                    return;
                }
                // Send out the content.
                output.println("HTTP/1.0 200 OK");
                output.println("Content-Type: " + detectMimeType(route));
                output.println("Content-Length: " + content.length);
                output.println();
                output.write(content);
                output.flush();
            } catch (Exception e) {
                Log.e(TAG, "Web server error.", e);
            }
        } finally {
            if (null != output) {
                output.close();
            }
            if (null != reader) {
                try {
                    reader.close();
                } catch (Exception e) {
                    Log.e(TAG, "Web server error.", e);
                }
            }
        }
    }

    private boolean isInsideRoot(File file) throws IOException {
        String rootPath = mRoot.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The appended separator keeps out a sibling that shares the prefix: with root
        // "/data/www", "/data/www2/a" fails while "/data/www/a" passes.
        return filePath.equals(rootPath) || filePath.startsWith(rootPath + File.separator);
    }

    private void writeServerError(PrintStream output) {
        output.println("HTTP/1.0 500 Internal Server Error");
        output.flush();
    }

    /**
     * Picks the type from the route's extension; an empty route gives null.
     */
    private String detectMimeType(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        } else if (filename.endsWith(".html")) {
            return "text/html";
        } else if (filename.endsWith(".js")) {
            return "application/javascript";
        } else if (filename.endsWith(".css")) {
            return "text/css";
        } else {
            return "application/octet-stream";
        }
    }

}
