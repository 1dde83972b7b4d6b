/*
 * Sends notification fetches to the ad server and routes the result to an AdRevMobClientListener.
 * fetchNotification builds the URL and runs post on a new thread with the JSON payload. It then
 * goes back to the main thread to call handleResponse, or handleError when the request or the
 * parsing fails. The listener's callbacks therefore run on the main thread, not on the thread that
 * called fetch.
 */
package com.revmob.client;

import android.os.Handler;
import android.os.Looper;

import com.revmob.ads.internal.AdRevMobClientListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Talks to the ad server, whose address is the system property revmob.server.
 */
public class RevMobClient {

    /**
     * Created once, when the class loads, and shared by all callers.
     */
    private static final RevMobClient instance = new RevMobClient();

    public static RevMobClient getInstance() {
        return instance;
    }

    /** Posts off the main thread and hands the response, or the failure, to the listener on the main thread. */
    public void fetchNotification(String placementId, final JSONObject payload, final AdRevMobClientListener listener) {
        // Example: placement abc gives <server>/notifications/fetch?placement=abc, and a null
        // placement sends no query. The value is appended as given, without encoding.
        final String url = System.getProperty("revmob.server") + "/notifications/fetch" + (placementId != null ? "?placement=" + placementId : "");
        // Bound to the main looper, so results are delivered there whichever thread called
        // fetchNotification.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = post(url, payload.toString());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                listener.handleResponse(response);
                            } catch (JSONException e) {
                                // A JSONException from the listener's parsing is reported like a
                                // failed fetch, through handleError.
                                listener.handleError("Invalid ad server response: " + e.getMessage());
                            }
                        }
                    });
                } catch (final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The text includes the exception's class and message, for example for
                            // the exception that a 404 answer raises.
                            listener.handleError("Ad server request failed: " + e);
                        }
                    });
                }
            }
        }).start();
    }

    private static String post(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        // An HTTP error status makes getInputStream throw.
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // read returns -1 at the end of the stream; with a 4096-byte buffer it never returns 0.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
