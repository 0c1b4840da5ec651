/*
 * Checks a first start of MainActivity end to end: the permission request, the default settings,
 * the sound file, the database tables, and the times of both alarms. It then checks that a second
 * start leaves edited settings alone.
 */
package com.gallalor.reeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class MainActivityTest extends AppTest {
    @Test
    public void startPutsDefaultsInPlaceAsksForNotificationsAndSchedulesBothAlarms() throws Exception {
        // AppTest grants the permission only after setup, so at launch the activity found it
        // missing and asked for it.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(MiServer.fileReadAllText(reeline + "/reeline.ini").contains("showNotifications=true\nnotificationHour=8\n"));
        assertTrue(new File(userFiles + "/notif.mp3").length() > 0);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(reeline + "/transaksi.db", null, SQLiteDatabase.OPEN_READONLY);
        // All four tables named here must come from the schema that runs on a new database.
        Cursor tables = db.rawQuery("select count(*) from sqlite_master where name in ('jenis', 'transaksi', 'transaksi_rel', 'trans_payments')", null);
        tables.moveToFirst();
        assertEquals(4, tables.getInt(0));
        tables.close();
        db.close();

        Calendar reminderAt = Calendar.getInstance();
        ScheduledAlarm reminder = alarmFor(MiAlarmNotifReceiver.class);
        reminderAt.setTimeInMillis(reminder.triggerAtTime);
        assertEquals(8, reminderAt.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, reminderAt.get(Calendar.MINUTE));
        // The reminder repeats once per day at 08:00, the hour in the default settings.
        assertEquals(AlarmManager.INTERVAL_DAY, reminder.interval);
        Calendar backupAt = Calendar.getInstance();
        backupAt.setTimeInMillis(alarmFor(MiBackupService.class).triggerAtTime);
        // For the backup alarm only the hour is checked, and it must be 1.
        assertEquals(1, backupAt.get(Calendar.HOUR_OF_DAY));

        // a later start keeps the user's settings
        MiServer.fileWriteAsText(reeline + "/reeline.ini", "showNotifications=false\n");
        // A relaunch copies defaults only when they are missing, so the edited file is kept
        // exactly.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("showNotifications=false\n", MiServer.fileReadAllText(reeline + "/reeline.ini"));
    }
}
