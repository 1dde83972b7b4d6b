/*
 * Resolves a click URL in the background, then opens the result on the main thread. doInBackground
 * follows redirects one hop at a time until the address is no longer http or https, or an answer
 * has no Location. onPostExecute then starts an ACTION_VIEW activity for that address, or starts
 * nothing when resolving failed.
 */
package com.revmob.internal;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.revmob.RevMobAdsListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Follows a click URL through its redirects to the address it ends at, such as a market:// store
 * address, and opens that address.
 */
public class MarketAsyncManager extends AsyncTask<Void, Void, String> {

    private Activity activity;
    private String clickUrl;

    public MarketAsyncManager(Activity activity, String clickUrl, RevMobAdsListener publisherListener) {
        this.activity = activity;
        this.clickUrl = clickUrl;
    }

    @Override
    protected String doInBackground(Void... params) {
        String address = clickUrl;
        try {
            while (address.startsWith("http:") || address.startsWith("https:")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                // Redirects are read by hand so that the Location of each hop is seen, including
                // one to a non-HTTP scheme such as market:.
                connection.setInstanceFollowRedirects(false);
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                // A status of 400 or more ends in null, so nothing is opened.
                if (status >= 400) {
                    throw new IOException("HTTP " + status);
                }
                if (location == null) {
                    break;
                }
                address = location;
            }
            return address;
        } catch (IOException e) {
            RMLog.w("It was not possible to open the click URL.", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String address) {
        if (address != null) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
        }
    }
}
