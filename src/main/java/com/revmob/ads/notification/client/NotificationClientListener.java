/*
 * Parses the server's notification response. The local_notification object supplies the click URL
 * from its links array and four optional strings. The result goes to the ad through
 * updateWithData(), which for RevMobNotification stores the data and may schedule it.
 */
package com.revmob.ads.notification.client;

import com.revmob.RevMobAdsListener;
import com.revmob.ads.internal.Ad;
import com.revmob.ads.internal.AdRevMobClientListener;
import com.revmob.internal.RMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationClientListener extends AdRevMobClientListener {

    public NotificationClientListener(Ad ad, RevMobAdsListener publisherListener) {
        super(ad, publisherListener);
    }

    @Override
    public void handleResponse(String response) throws JSONException {
        JSONObject jsonDataResponse = new JSONObject(response);
        // A missing local_notification or links entry makes getJSONObject or getJSONArray throw
        // JSONException, and the ad is never updated.
        jsonDataResponse = jsonDataResponse.getJSONObject("local_notification");

        JSONArray links = jsonDataResponse.getJSONArray("links");
        String clickUrl = getClickUrl(links);

        // fire_date and sound get null as the third argument, while message and alert action get
        // display text.
        String fireDate = optionalGetString(jsonDataResponse, "fire_date", null);
        String message = optionalGetString(jsonDataResponse, "message", "Free App of the Day!");
        String sound = optionalGetString(jsonDataResponse, "sound", null);
        String alertAction = optionalGetString(jsonDataResponse, "alert_action", "Download now");

        RMLog.i("Notification loaded");
        ad.updateWithData(new NotificationData(clickUrl, publisherListener, fireDate, message, sound, alertAction));
    }
}
