/*
 * Drives the daily reminder from stored reminders to what the user sees. notifications.json is
 * written with info and datetime pairs, the reminder alarm is fired, and the posted notification,
 * sound and vibration are checked. Other cases check that the alarm time follows reeline.ini and
 * that turning notifications off removes the alarm and posts nothing. A last case checks that
 * dismissing the notification stops the sound and restores the ringer settings.
 */
package com.gallalor.reeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ReminderTest extends AppTest {
    static final long HOUR = 60 * 60 * 1000L;
    static final long DAY = 24 * HOUR;

    /**
     * Takes alternating info strings and epoch-millisecond times. Each time must be a Long, since
     * it is cast, and is written in local yyyy-MM-dd HH:mm:ss.
     */
    private void writeReminders(Object... infoAndTime) throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONArray reminders = new JSONArray();
        for (int i = 0; i < infoAndTime.length; i += 2) {
            reminders.put(new JSONObject().put("info", infoAndTime[i]).put("datetime", sdf.format(new Date((Long) infoAndTime[i + 1]))));
        }
        MiServer.fileWriteAsText(reeline + "/notifications.json", reminders.toString());
    }

    private StatusBarNotification[] fireDailyAlarm() {
        shadowOf(alarmManager).fireAlarm(alarmFor(MiAlarmNotifReceiver.class));
        // The alarm's broadcast is delivered on the main looper, so the looper is drained before
        // the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void dailyAlarmShowsTheDueRemindersWithSoundAndVibration() throws Exception {
        long now = System.currentTimeMillis();
        // Worked cases: one minute ago counts as today, two days and an hour ahead as 2 days left,
        // and five days and an hour back as 5 days passes. Ten days ahead lies outside the range
        // that is shown.
        writeReminders("Pay rent", now - 60_000, "Service car", now + 2 * DAY + HOUR,
                "Renew card", now - 5 * DAY - HOUR, "Far away", now + 10 * DAY);
        StatusBarNotification[] posted = fireDailyAlarm();

        // All due reminders go into one notification, separated by blank lines.
        assertEquals(1, posted.length);
        Notification notification = posted[0].getNotification();
        assertEquals("ReeLine Reminder", notification.extras.getString(Notification.EXTRA_TITLE));
        String text = notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.matches("Pay rent\\.\nForecast: .* \\(today\\)\n\n"
                + "Service car\\.\nForecast: .* \\(2 days left\\)\n\n"
                + "Renew card\\.\nForecast: .* \\(5 days passes\\)"));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(MiServer.mediaPlayerNotif.isPlaying());
        // The vibrator must have been run for 500 ms.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void scheduleFollowsTheSettings() throws Exception {
        writeReminders("Pay rent", System.currentTimeMillis());
        MiServer.fileWriteAsText(reeline + "/reeline.ini", "showNotifications=true\nnotificationHour=21\nnotificationMinute=30\n");
        MiServer.alarmNotifStartAll(app);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmFor(MiAlarmNotifReceiver.class).triggerAtTime);
        assertEquals(21, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // A trigger time in the past would fire at once, so it must lie ahead of now.
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());

        MiServer.fileWriteAsText(reeline + "/reeline.ini", "showNotifications=false\nnotificationHour=21\nnotificationMinute=30\n");
        MiServer.alarmNotifStartAll(app);
        // With showNotifications=false the reminder alarm is cancelled, and calling findReminder
        // directly posts nothing.
        assertNull(alarmFor(MiAlarmNotifReceiver.class));
        MiServer.findReminder(app);
        assertEquals(0, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
    }

    @Test
    public void dismissingTheReminderStopsTheSoundAndRestoresTheRinger() throws Exception {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // A silent ringer and a music volume of 3 are set first, so the test can see that
        // dismissing puts both back.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        writeReminders("Pay rent", System.currentTimeMillis());
        Notification notification = fireDailyAlarm()[0].getNotification();
        MediaPlayer player = MiServer.mediaPlayerNotif;
        // EMULATE makes calls made in a wrong player state behave as on a device instead of
        // throwing.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE); // as a device does
        assertTrue(player.isPlaying());

        notification.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // After the delete intent the player must no longer be in the started state.
        assertNotEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // the next day's reminder sounds again
        fireDailyAlarm();
        assertTrue(MiServer.mediaPlayerNotif.isPlaying());
    }
}
