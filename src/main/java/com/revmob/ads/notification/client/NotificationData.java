/*
 * Holds one notification's server fields plus the publisher's icon, and passes the click URL to
 * AdData. The fire date stays a string and is parsed into a new Calendar on each getFireDate()
 * call.
 */
package com.revmob.ads.notification.client;

import com.revmob.RevMobAdsListener;
import com.revmob.client.AdData;
import com.revmob.internal.RMLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class NotificationData extends AdData {

    /**
     * RevMobNotification also logs this when building the notification throws.
     */
    public static final String RUNTIME_ERROR_MSG = "It was not possible to create a notification. Did you set a valid icon?";

    private String fireDate;
    private String message;
    private String sound;
    private String alertAction;
    private int publisherIcon;

    public NotificationData(String clickUrl, RevMobAdsListener publisherListener, String fireDate, String message, String sound, String alertAction) {
        super(clickUrl);

        this.fireDate = fireDate;
        this.message = message;
        this.sound = sound;
        this.alertAction = alertAction;
    }

    public Calendar getFireDate() {
        // The server may omit the fire date
        if (fireDate == null) {
            return null;
        }
        // Parses at minute precision in the device's default time zone; parse reads from the start
        // of the text, so trailing seconds are ignored.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Calendar objFireDate = Calendar.getInstance();
            objFireDate.setTime(sdf.parse(fireDate));

            return objFireDate;
        } catch (ParseException e) {
            RMLog.w("Invalid server date for notification.");
            return null;
        }
    }

    public void setPublisherIcon(int publisherIcon) {
        this.publisherIcon = publisherIcon;

        // Negative ids are clamped to 0 with a warning; for example, -1 becomes 0.
        if (this.publisherIcon < 0) {
            this.publisherIcon = 0;
            RMLog.w(RUNTIME_ERROR_MSG);
        }
    }

    public int getPublisherIcon() {
        return publisherIcon;
    }

    public String getMessage() {
        return message;
    }

    public String getSound() {
        return sound;
    }

    public String getAlertAction() {
        return alertAction;
    }

}
