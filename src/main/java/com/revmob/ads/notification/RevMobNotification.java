/*
 * Schedules one local notification for an ad fetched from the server. load() requests the data,
 * and updateWithData() stores it and schedules it if schedule() was called earlier. schedule()
 * registers a shared broadcast receiver and sets an alarm at the fire date. When the alarm
 * broadcast arrives, or the screen turns on after that date, the receiver posts the notification.
 * Tapping it reopens the host activity with the click URL, which openNotification() then acts on.
 * The receiver, its registered flag and the fire date are static, so all instances share one
 * scheduled notification, and cancel() removes all of it.
 */
package com.revmob.ads.notification;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.revmob.RevMobAdsListener;
import com.revmob.ads.internal.Ad;
import com.revmob.ads.notification.client.NotificationClientListener;
import com.revmob.ads.notification.client.NotificationData;
import com.revmob.client.AdData;
import com.revmob.client.EnvironmentHelper;
import com.revmob.client.RevMobClient;
import com.revmob.internal.MarketAsyncManager;
import com.revmob.internal.RMLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class RevMobNotification implements Ad {

    private static final String CLICK_URL_KEY = "revmobClickUrl";
    /**
     * Stays fixed for the process, so each post replaces the same notification and cancel() can
     * remove it by this id.
     */
    private static final int notificationId;
    /**
     * Action of the alarm broadcast; it carries the id, so it differs between processes.
     */
    private static final String receiverID;
    /**
     * Shared by all instances. Each schedule() registers it anew with its own activity and data,
     * and cancel() removes it.
     */
    static BroadcastReceiver receiver = null;
    /**
     * schedule() clears this to force registerReceiver() to replace the old receiver with one
     * bound to the current data.
     */
    static boolean receiverRegistered = false;
    /**
     * Time in milliseconds the alarm is set for, or 0 when there is no fire date.
     */
    static long scheduledFireDate = 0;
    private Activity activity;
    private NotificationData data;
    private int publisherIcon;
    private RevMobAdsListener publisherListener;
    private Calendar publisherFireDate;
    /**
     * Set by schedule() so that a load finishing later still schedules; cleared by cancel().
     */
    private boolean autoschedule = false;

    static {
        // The cast keeps only the low 32 bits of the current time, so the value may be negative;
        // only its stability within the process is relied on.
        notificationId = (int) Calendar.getInstance().getTimeInMillis();
        receiverID = "RevMobNotification-" + notificationId;
    }

    public RevMobNotification(Activity activity, int publisherIcon, RevMobAdsListener publisherListener, Calendar publisherFireDate) {
        this.activity = activity;
        this.publisherIcon = publisherIcon;
        this.publisherListener = publisherListener;
        this.publisherFireDate = publisherFireDate;
    }

    public void load() {
        load(null);
    }

    public void load(String placementId) {
        RMLog.i(placementId != null ? "Loading Notification " + placementId : "Loading Notification");
        // The result arrives asynchronously through NotificationClientListener, which calls
        // updateWithData().
        RevMobClient.getInstance().fetchNotification(placementId, EnvironmentHelper.contextInformationPayload(activity), new NotificationClientListener(this, publisherListener));
    }

    public void updateWithData(AdData data) {
        this.data = (NotificationData) data;
        this.data.setPublisherIcon(publisherIcon);

        if (this.publisherListener != null) {
            this.publisherListener.onRevMobAdReceived();
        }
        // Covers the case where schedule() ran before the data arrived.
        if (autoschedule) {
            schedule();
        }
    }

    public boolean isLoaded() {
        return data != null;
    }

    public void cancel() {
        // Stops a later load from scheduling, and removes the alarm, the receiver and the notification.
        this.autoschedule = false;
        AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Uses the same action and request code 0 as schedule(), so this PendingIntent matches the
        // alarm's and cancels it.
        am.cancel(PendingIntent.getBroadcast(activity, 0, new Intent(receiverID), PendingIntent.FLAG_UPDATE_CURRENT));
        if (receiverRegistered) {
            activity.getApplicationContext().unregisterReceiver(receiver);
            receiver = null;
            receiverRegistered = false;
        }
        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(notificationId);
    }

    public void schedule() {
        this.autoschedule = true;
        if (isLoaded()) {
            // Forces registerReceiver() to drop any earlier receiver, which captured an older
            // activity and older data.
            receiverRegistered = false;
            registerReceiver(activity, data);

            Intent intent = new Intent(receiverID);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // With no fire date the alarm is set at time 0, which is in the past, so AlarmManager
            // fires it at once.
            long fireDateMilliseconds = 0;
            // A fire date given by the publisher overrides the server's.
            Calendar fireDate = (publisherFireDate == null) ? data.getFireDate() : publisherFireDate;
            if (fireDate != null) {
                fireDateMilliseconds = fireDate.getTimeInMillis();

                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                RMLog.i("Notification scheduled to " + sdf.format(fireDate.getTime()));

            }
            scheduledFireDate = fireDateMilliseconds;
            AlarmManager am = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
            // Setting an alarm with an equal PendingIntent replaces the earlier one, so only one
            // alarm is kept; RTC does not wake a sleeping device.
            am.set(AlarmManager.RTC, fireDateMilliseconds, pendingIntent);
        }
    }

    static void registerReceiver(final Activity activity, final NotificationData data) {
        if (!receiverRegistered) {

            // Unregisters the previous receiver through the application context it was registered
            // on.
            if (receiver != null) {
                activity.getApplicationContext().unregisterReceiver(receiver);
            }

            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    try {
                        // Screen-on broadcasts pass only once the fire date has passed; with
                        // scheduledFireDate 0, every screen-on reposts the notification.
                        if (receiverID.equals(intent.getAction()) || System.currentTimeMillis() >= scheduledFireDate) {
                            createNotification(activity, data);
                        }
                    } catch (Exception e) {
                        // Errors while building the notification, such as an invalid icon, are
                        // logged instead of thrown.
                        RMLog.w(NotificationData.RUNTIME_ERROR_MSG, e);
                    }
                }
            };

            // The notification is also rebuilt on every screen-on once the fire date has passed.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(receiverID);
            activity.getApplicationContext().registerReceiver(receiver, intentFilter);
        }
        receiverRegistered = true;
    }

    static void createNotification(final Activity activity, final NotificationData data) {
        RMLog.i("Creating Notification");

        // Tapping relaunches the same activity class with the click URL as an extra, which
        // openNotification() reads back.
        Intent notificationIntent = new Intent(activity, activity.getClass());
        notificationIntent.putExtra(CLICK_URL_KEY, data.getClickUrl());
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification();
        notification.setLatestEventInfo(activity, data.getMessage(), data.getAlertAction(), contentIntent);
        // Auto-cancel removes the notification from the bar once it is tapped.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.icon = data.getPublisherIcon();
        // Only whether a sound is present matters; the device's default sound is played.
        if (data.getSound() != null) {
            notification.defaults |= Notification.DEFAULT_SOUND;
        }
        notification.when = System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationId, notification);
    }

    public static void openNotification(final Activity currentActivity) {
        if (currentActivity.getIntent() != null) {
            Bundle bundle = currentActivity.getIntent().getExtras();
            if (bundle != null) {
                final String clickUrl = bundle.getString(CLICK_URL_KEY);

                // The extra is removed before use, so a later call on the same intent does not
                // open the URL again.
                currentActivity.getIntent().removeExtra(CLICK_URL_KEY);

                if (clickUrl != null) {
                    RMLog.i("Opening Notification");

                    currentActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new MarketAsyncManager(currentActivity, clickUrl, null).execute();
                        }
                    });
                } else {
                    RMLog.w("It was not possible to open the notification.");
                }
            }
        }
    }
}
