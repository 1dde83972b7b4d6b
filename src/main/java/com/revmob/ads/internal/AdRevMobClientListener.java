/*
 * Base for the objects that RevMobClient calls back with a fetch result. Subclasses parse the
 * response text in handleResponse and use the JSON helpers below. handleError logs each failure
 * and passes it on to the publisher's listener.
 */
package com.revmob.ads.internal;

import com.revmob.RevMobAdsListener;
import com.revmob.internal.RMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns an ad server response into ad data, or reports the failed load to the app.
 */
public abstract class AdRevMobClientListener {

    protected Ad ad;
    protected RevMobAdsListener publisherListener;

    public AdRevMobClientListener(Ad ad, RevMobAdsListener publisherListener) {
        this.ad = ad;
        this.publisherListener = publisherListener;
    }

    public abstract void handleResponse(String response) throws JSONException;

    /** Called when the fetch fails or handleResponse rejects the response. */
    public void handleError(String message) {
        RMLog.w(message);
        // The publisher listener is optional; with none, the failure is only logged.
        if (publisherListener != null) {
            publisherListener.onRevMobAdNotReceived(message);
        }
    }

    /** The href of the link whose rel is "clicks", or null when there is none. */
    protected String getClickUrl(JSONArray links) throws JSONException {
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.getJSONObject(i);
            // optString gives an empty string for a link without rel, so such links are skipped; a
            // clicks link without href throws JSONException.
            if ("clicks".equals(link.optString("rel"))) {
                return link.getString("href");
            }
        }
        return null;
    }

    protected String optionalGetString(JSONObject json, String key, String fallback) {
        // Both a missing key and JSON null give the fallback; other values come back as strings,
        // so 5 gives "5".
        return json.isNull(key) ? fallback : json.optString(key);
    }
}
