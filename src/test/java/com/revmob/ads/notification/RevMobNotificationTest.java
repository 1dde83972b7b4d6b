/*
 * Robolectric tests that drive RevMobNotification through ExampleActivity, or directly, against a
 * local HTTP server whose address goes into the revmob.server system property. Fetches run on a
 * background thread and post their results to the main looper. The tests therefore poll with
 * await, which sleeps and idles that looper until a condition holds. Alarms and notifications are
 * read through Robolectric shadows. setUp must run first: it clears the static receiver state,
 * starts the server and sets a default answer.
 */
package com.revmob.ads.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.revmob.example.ExampleActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;

import java.util.Calendar;
import java.util.concurrent.Callable;

import adserver.AdServerStub;

/** The jobs, run by the example app against the stand-in ad server, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class RevMobNotificationTest {

    private static final String STORE = "market://details?id=com.example.game";
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        // Clears RevMobNotification's static receiver state, so that a receiver left by an earlier
        // test is not taken as registered.
        RevMobNotification.receiver = null;
        RevMobNotification.receiverRegistered = false;
        server = new AdServerStub();
        // RevMobClient builds every fetch URL from this property, so it must be set before any
        // load.
        System.setProperty("revmob.server", server.address());
        // The default answer carries a fire date, a message, a sound and an alert action, and the
        // tests below check each of them.
        serve(", \"fire_date\": \"2031-05-06 07:08\", \"message\": \"Play now\", \"sound\": \"ding\", \"alert_action\": \"Open\"");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Answers a notification with a click link to the store address, and the given fields. */
    private void serve(String fields) {
        // The fields must start with a comma because they follow the links array. The clicks href
        // points at the server's /click route, which decodes %3F back to ? and redirects to STORE.
        server.notificationJson = "{\"local_notification\": {\"links\": [{\"rel\": \"impressions\", \"href\": \"x\"}, {\"rel\": \"clicks\", \"href\": \""
                + server.address() + "/click?to=" + STORE.replace("?", "%3F") + "\"}]" + fields + "}}";
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // Polls at most 500 times with 10 ms sleeps, about 5 seconds. Idling runs the callbacks
        // posted to the main looper, which Robolectric otherwise holds back. The final assertTrue
        // fails the test if the condition never held.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.call());
    }

    private static ScheduledAlarm nextAlarm() {
        // Gives null when no alarm is set, which the cancel test relies on.
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    private static ScheduledAlarm awaitAlarm() throws Exception {
        // The alarm may appear only after the background fetch ends, so it is polled for.
        await(() -> nextAlarm() != null);
        return nextAlarm();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Fires the alarm and returns the notification that its receiver posts. */
    private static Notification fire(ScheduledAlarm alarm) throws Exception {
        // send() delivers the alarm's PendingIntent, and idling lets the receiver run and post.
        // Only the first notification is returned, so callers expect exactly one.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications()).getAllNotifications().get(0);
    }

    /** Turns the screen on and returns how many notifications are shown. */
    private static int screenOn() {
        // A count of 0 shows that neither an alarm nor a screen-on broadcast posted a
        // notification.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications()).size();
    }

    private static ExampleActivity launch(Intent intent) {
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    private static boolean heard(String message) {
        // Matches by prefix, since failure messages end with exception details.
        return ShadowLog.getLogsForTag("ExampleActivity").stream().anyMatch(item -> item.msg.startsWith(message));
    }

    private static String text(Notification notification, String key) {
        // Throws NullPointerException when the extra is missing, which fails the test.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void loadTellsTheListenerTheAdWasReceived() throws Exception {
        launch(null);
        await(() -> heard("Ad received"));
    }

    @Test
    public void scheduleBeforeLoadSetsAnAlarmAtTheServerFireDate() throws Exception {
        launch(null);
        ScheduledAlarm alarm = awaitAlarm();
        // clear() zeroes the seconds and milliseconds, so the expected time is the served fire
        // date to the minute, in the default time zone.
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2031, Calendar.MAY, 6, 7, 8);
        // RTC rather than RTC_WAKEUP, so the alarm does not wake the device.
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerAtMs());
        // Scheduling alone shows nothing, even when the screen turns on.
        assertEquals(0, screenOn());
    }

    @Test
    public void alarmPostsTheNotification() throws Exception {
        launch(null);
        Notification notification = fire(awaitAlarm());
        // The served message becomes the title and alert_action becomes the text. A sound value
        // turns on DEFAULT_SOUND, and a tap starts ExampleActivity.
        assertEquals("Play now", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Open", text(notification, Notification.EXTRA_TEXT));
        assertEquals(android.R.drawable.star_on, notification.icon);
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);
        assertEquals(ExampleActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void cancelRemovesTheNotificationAndItsAlarm() throws Exception {
        ExampleActivity activity = launch(null);
        ScheduledAlarm alarm = awaitAlarm();
        fire(alarm);
        activity.notification.cancel();
        // After cancel no alarm is left, and neither sending the old alarm's intent nor turning
        // the screen on shows a notification again.
        assertNull(nextAlarm());
        alarm.operation.send();
        assertEquals(0, screenOn());
    }

    @Test
    public void tapOpensTheStoreAddressThatTheClickUrlRedirectsTo() throws Exception {
        launch(null);
        // Launching a second ExampleActivity with the notification's saved intent stands for the
        // tap. openNotification must follow the click URL through the /click redirect and start a
        // view of the store address.
        ExampleActivity tapped = launch(shadowOf(fire(awaitAlarm()).contentIntent).getSavedIntent());
        await(() -> shadowOf(tapped).peekNextStartedActivity() != null);
        Intent store = shadowOf(tapped).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(STORE, store.getDataString());
    }

    @Test
    public void failedLoadsAreReported() throws Exception {
        // An empty notification must end in RevMobClient's JSONException branch, and a 404 from
        // the /missing path in its IOException branch.
        server.notificationJson = "{\"local_notification\": {}}";
        launch(null);
        await(() -> heard("Ad not received: Invalid ad server response"));
        System.setProperty("revmob.server", server.address() + "/missing");
        launch(null);
        await(() -> heard("Ad not received: Ad server request failed"));
    }

    @Test
    public void publisherFireDateWinsOverTheServers() throws Exception {
        Calendar fireDate = Calendar.getInstance();
        // A fire date given to the constructor must be used instead of the served one.
        fireDate.setTimeInMillis(123456789000L);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RevMobNotification ad = new RevMobNotification(activity, android.R.drawable.star_on, null, fireDate);
        ad.load();
        await(ad::isLoaded);
        ad.schedule();
        assertEquals(123456789000L, awaitAlarm().getTriggerAtMs());
    }

    @Test
    public void unreadableFireDateFiresAtOnce() throws Exception {
        serve(", \"fire_date\": \"tomorrow\"");
        launch(null);
        // A fire date that can't be parsed gives a trigger time of 0, which is already past, so
        // the alarm goes off at once.
        assertEquals(0, awaitAlarm().getTriggerAtMs());
    }

    @Test
    public void absentTextsFallBackAndANegativeIconBecomesZero() throws Exception {
        // message is JSON null, while alert_action and sound are absent. The test expects the
        // default texts, no sound, and icon 0 in place of -1.
        serve(", \"message\": null");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RevMobNotification ad = new RevMobNotification(activity, -1, null, null);
        ad.schedule();
        ad.load();
        Notification notification = fire(awaitAlarm());
        assertEquals("Free App of the Day!", text(notification, Notification.EXTRA_TITLE));
        assertEquals("Download now", text(notification, Notification.EXTRA_TEXT));
        assertEquals(0, notification.icon);
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
    }

    @Test
    public void tapIntentWithoutClickUrlOpensNothing() throws Exception {
        // An intent with an unrelated extra but no click URL must start no activity.
        ExampleActivity activity = launch(new Intent().putExtra("other", 1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
