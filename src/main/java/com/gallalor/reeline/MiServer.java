/*
 * Static helpers for the app's background work. They post notifications, schedule daily alarm
 * broadcasts and a daily backup service, play and stop a reminder sound, refresh summary columns
 * in the local SQLite database, and encrypt or decrypt files with AES. Settings come from
 * reeline.ini, a key=value text file under the app data dir, which several methods scan line by
 * line with substring checks. findReminder builds reminder text from notifications.json, then
 * calls showNotification and alarmNotifPlayMediaVibrate. The static mediaPlayerNotif and the saved
 * ringer mode and volume tie alarmNotifPlay to alarmNotifStop, so the device mode is restored only
 * when a stop follows a play.
 */
package com.gallalor.reeline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class MiServer {
    /**
     * Log tag shared by writeLog and the error logging in this class.
     */
    public static String TAG = "ReeLine";
    /**
     * Passed to SecretKeySpec as the key algorithm; TRANSFORMATION names no mode or padding, so
     * the provider's defaults apply.
     */
    public static final String ALGORITHM = "AES";
    public static final String TRANSFORMATION = "AES";

    /**
     * Used as the reminder notification id, as the request code of the dismiss PendingIntent, and
     * as the request code and URI suffix of the daily reminder alarm.
     */
    public static int NOTIFY_ID_MAIN = 1;
    public static int NOTIFY_ID_BACKUP = 3;

    /**
     * Formats only the time of day, and only for writeLog prefixes.
     */
    @SuppressLint("SimpleDateFormat")
    public static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

    /**
     * 86,400,000 ms. It pushes a trigger time that has already passed to the next day, and it
     * serves as the divisor that turns a millisecond gap into whole days in findReminder.
     */
    public static long TIME_A_DAY = 1000 * 60 * 60 * 24;
    /**
     * Null while no reminder sound exists. alarmNotifPlay creates it once and reuses it;
     * alarmNotifStop releases it and sets it back to null.
     */
    public static MediaPlayer mediaPlayerNotif = null;
    /**
     * Ringtone URI taken from the currentNotificationRingtone ini key. It stays null until an ini
     * scan finds the key, and while null, playback falls back to notif.mp3.
     */
    public static String CURRENT_ALARM_RINGTONE_NOTIF_URL = null;
    /**
     * The ringer mode and music volume captured by saveDeviceMode before playback, which
     * restoreDeviceMode writes back. Both stay static so they survive between the play and stop
     * calls.
     */
    public static int lastDeviceAudioMode = AudioManager.RINGER_MODE_NORMAL;
    public static int lastDeviceAudioVolume = 15;

    /**
     * Same as the full overload, but always attaches a tap action that opens MainActivity.
     */
    public static void showNotification(Context context, int id, String title, String message) {
        showNotification(context, id, title, message, true);
    }

    @SuppressLint({"ObsoleteSdkInt", "MissingPermission"})
    public static void showNotification(Context context, int id, String title, String message, boolean open_app) {
        try {
            String CHANNEL_ID = "reeline";
            String CHANNEL_NAME = "ReeLine";

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);


            // Channels exist only from API 26. Creating the channel on every call is harmless
            // because the same id maps to the same channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel =
                        new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(context, CHANNEL_ID);
            notificationBuilder
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setColor(Color.parseColor("#2196F3"));


            // SINGLE_TOP together with CLEAR_TOP brings an existing MainActivity to the front
            // instead of stacking a new one.
            if (open_app) {
                Intent notificationIntent = new Intent(context, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, getPendingIntentFlags());
                notificationBuilder.setContentIntent(resultPendingIntent);
            }

            // Fires MiAlarmNotifDismissReceiver when the user swipes the notification away. The
            // request code is always NOTIFY_ID_MAIN whatever id is posted, so every notification
            // from here shares this one delete PendingIntent.
            Intent dismissIntent = new Intent(context, MiAlarmNotifDismissReceiver.class);
            notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, NOTIFY_ID_MAIN, dismissIntent, getPendingIntentFlags()));


            // Without the POST_NOTIFICATIONS grant the method returns after building, and nothing
            // is shown.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            notificationManager.notify(id, notificationBuilder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resolves the app's private data directory through PackageManager. Callers append
     * "/files/reeline/..." to it. A lookup failure is thrown to the caller.
     */
    public static String getAppDataDir(Context appContext) throws Exception {
        PackageManager packageManager = appContext.getPackageManager();
        String packageName = appContext.getPackageName();
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
        return packageInfo.applicationInfo.dataDir;
    }

    /**
     * Every line read gets a trailing '\n', so non-empty output always ends with a newline and
     * CRLF line endings come back as plain '\n'. A missing file yields "". A read error returns
     * whatever was gathered before it.
     */
    public static String fileReadAllText(String filePath) {
        StringBuilder text = new StringBuilder();
        try {
            File file = new File(filePath);
            if (!file.exists()) return "";
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text.toString();
    }

    /**
     * FileWriter opens without append, so existing content is replaced. Exceptions propagate to
     * the caller.
     */
    public static void fileWriteAsText(String aFilePath, String aText) throws Exception {
        File file = new File(aFilePath);
        if (!file.exists()) file.createNewFile();
        FileWriter writer = new FileWriter(file);
        writer.append(aText);
        writer.flush();
        writer.close();
    }

    /**
     * Verbose log entry prefixed with the current time, e.g. "[08:15:02] No backup requested!".
     */
    public static void writeLog(String message) {
        Log.v(TAG, "[" + simpleDateFormat.format(new Date()) + "] " + message);
    }

    /**
     * Runs a backup only when the requestbackup marker file exists and the app is not in the
     * foreground. It encrypts the database, then uploads it if enableGoogleDriveBackup is set. The
     * marker is deleted only after both steps return, so an exception leaves the marker in place
     * and a later call tries again.
     */
    public static void doBackup(Context context) {
        try {
            String backupFile = context.getFilesDir().getAbsolutePath() + "/reeline/requestbackup";
            File fbackup = new File(backupFile);
            if (!fbackup.exists()) {
                // tidak ada permintaan backup
                writeLog("No backup requested!");
                return;
            }

            if (isAppRunning(context)) {
                writeLog("ReeLine is open!");
                return;
            }

            MainActivity.encryptDb3(context);

            if (MainActivity.enableGoogleDriveBackup) MainActivity.backupToGoogleDrive(context);
            fbackup.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single 500 ms vibration.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(500);
    }

    /**
     * Scans reeline.ini and applies the notification sound settings. Each line is checked against
     * the keys in order and only the first match counts. Matching is by substring, so
     * "playNotificationRingtone=true" sets the flag but "playNotificationRingtone = true" does
     * not. The ringtone value is everything after the first '=', trimmed. The vibration fires
     * before the sound starts.
     */
    public static void alarmNotifPlayMediaVibrate(Context context) {
        try {
            String ini = MiServer.fileReadAllText(MiServer.getAppDataDir(context) + "/files/reeline/reeline.ini");
            String[] ini_lines = ini.split("\n");

            boolean playRingtone = false;
            boolean playVibrate = false;
            for (String line : ini_lines) {
                if (line.contains("currentNotificationRingtone")) {
                    CURRENT_ALARM_RINGTONE_NOTIF_URL = line.substring(line.indexOf("=") + 1).trim();
                } else if (line.contains("playNotificationRingtone=true")) {
                    playRingtone = true;
                } else if (line.contains("vibrateOnNotification=true")) {
                    playVibrate = true;
                }
            }
            if (playVibrate) MiServer.vibrate(context);
            if (playRingtone) alarmNotifPlay(context);
        } catch (Exception e) {
            Log.v(TAG, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Creates the player only when none exists. Later calls while it exists skip setup and only
     * start it if it is not already playing. The device mode is saved before the ringer is
     * changed, so alarmNotifStop can put it back.
     */
    public static void alarmNotifPlay(Context context) {
        try {
            if (mediaPlayerNotif == null) {
                if (CURRENT_ALARM_RINGTONE_NOTIF_URL != null) {
                    mediaPlayerNotif = MediaPlayer.create(context, Uri.parse(CURRENT_ALARM_RINGTONE_NOTIF_URL));
                } else {
                    // Fallback sound when no ringtone key has been read in this process.
                    mediaPlayerNotif = MediaPlayer.create(context, Uri.parse(MainActivity.getPublicDataLocation(context, "notif.mp3")));
                }
                saveDeviceMode(context);
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                // Forces the ringer to normal for the duration of the sound. The previous mode was
                // just stored in lastDeviceAudioMode.
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                // Routes playback through the music stream, which is the stream whose volume
                // saveDeviceMode recorded and restoreDeviceMode resets.
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build();
                mediaPlayerNotif.setAudioAttributes(audioAttributes);
                mediaPlayerNotif.setScreenOnWhilePlaying(true);
            }

            // A call while the sound is still playing leaves it alone instead of restarting it.
            if (mediaPlayerNotif.isPlaying()) {
                Log.v(TAG, "Media udah dimainkan...");
            } else {
                mediaPlayerNotif.start();
            }
        } catch (Exception e) {
            Log.v(TAG, "Error memainkan media: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no player exists. Otherwise it stops and releases the player and nulls the
     * field so the next play builds a fresh one. Restoring inside this branch means the device
     * mode is written back once per created player.
     */
    public static void alarmNotifStop(Context context) {
        if (mediaPlayerNotif != null) {
            mediaPlayerNotif.stop();
            mediaPlayerNotif.release();
            mediaPlayerNotif = null;
            restoreDeviceMode(context);
        }
    }

    /**
     * Reads the reminder time and switch from reeline.ini, then schedules or cancels the daily
     * reminder alarm. For example, notificationHour=7, notificationMinute=30 and
     * showNotifications=true schedule 07:30 daily. A missing key or the switch being off cancels
     * the alarm. A non-numeric hour or minute makes parseInt throw, which is logged, and neither
     * branch runs.
     */
    public static void alarmNotifStartAll(Context context) {
        try {
            int notificationHour = -1;
            int notificationMinute = -1;
            boolean showNotifications = false;

            String ini = MiServer.fileReadAllText(MiServer.getAppDataDir(context) + "/files/reeline/reeline.ini");
            String[] ini_lines = ini.split("\n");
            for (String line : ini_lines) {
                if (line.contains("notificationHour")) {
                    notificationHour = Integer.parseInt(line.substring(line.indexOf("=") + 1).trim());
                } else if (line.contains("notificationMinute")) {
                    notificationMinute = Integer.parseInt(line.substring(line.indexOf("=") + 1).trim());
                } else if (line.contains("showNotifications=true")) {
                    showNotifications = true;
                } else if (line.contains("currentNotificationRingtone")) {
                    CURRENT_ALARM_RINGTONE_NOTIF_URL = line.substring(line.indexOf("=") + 1).trim();
                }
            }

            // -1 is the sentinel for a key that was not found, so both keys must be present and
            // the switch on.
            if (showNotifications && notificationHour >= 0 && notificationMinute >= 0) {
                alarmNotifStart(context, NOTIFY_ID_MAIN, notificationHour, notificationMinute);
            } else {
                alarmNotifCancel(context, NOTIFY_ID_MAIN);
            }
        } catch (Exception e) {
            Log.v(TAG, e.toString());
            e.printStackTrace();
        }
    }

    public static void alarmNotifCancel(Context context, int notifyId) {
        Intent intent = new Intent(context, MiAlarmNotifReceiver.class);
        intent.setData(Uri.parse("reenotif://" + notifyId));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notifyId, intent, getPendingIntentFlags());
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(alarmIntent);
    }

    /**
     * Schedules a daily inexact wakeup broadcast to MiAlarmNotifReceiver at hour:minute. If that
     * time has already passed today it starts tomorrow: at 09:00 with hour 7 and minute 30,
     * today's 07:30 is past, so the first trigger is tomorrow's 07:30. Milliseconds are not
     * cleared, and inexact repeating lets the system shift delivery.
     */
    public static void alarmNotifStart(Context context, int notifyId, int hour, int minute) {

        Intent intent = new Intent(context, MiAlarmNotifReceiver.class);
        intent.setData(Uri.parse("reenotif://" + notifyId));
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notifyId, intent, getPendingIntentFlags());
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        // Without this step a past time would be handed to AlarmManager and fire right away.
        if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + TIME_A_DAY); // add a day
        }
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Starts MiBackupService every day around 01:00, moved to tomorrow if 01:00 has passed.
     * Seconds keep their current value because only hour and minute are set. Request code 0 means
     * a repeat call replaces the same PendingIntent.
     */
    public static void startAlarmBackup(Context context) {
        Intent intent = new Intent(context, MiBackupService.class);
        PendingIntent alarmIntent = PendingIntent.getService(context, 0, intent, getPendingIntentFlags());
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 1);
        calendar.set(Calendar.MINUTE, 0);
        if (System.currentTimeMillis() > calendar.getTimeInMillis()) {
            calendar.setTimeInMillis(calendar.getTimeInMillis() + TIME_A_DAY); // add a day
        }
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Removes a posted notification by id; errors are printed and ignored.
     */
    public static void hideNotification(Context context, int notifyId) {
        try {
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifyId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Records the ringer mode and music volume into the static fields for a later restore.
     */
    public static void saveDeviceMode(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            lastDeviceAudioMode = audioManager.getRingerMode();
            lastDeviceAudioVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            Log.v(TAG, "Error saveDeviceMode: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Writes back the values saved by saveDeviceMode, or the field defaults (normal mode, volume
     * 15) if nothing was saved. The volume flag 0 changes it without showing the volume UI.
     */
    public static void restoreDeviceMode(Context context) {
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setRingerMode(lastDeviceAudioMode);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastDeviceAudioVolume, 0);
        } catch (Exception e) {
            Log.v(TAG, "Error restoreDeviceMode: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Collects notifications.json entries that are due within notificationDayBefore days or
     * already past, then posts them as one notification and plays the configured sound. days is
     * the gap truncated toward zero: an entry 36 hours ahead gives -1, which passes when
     * notificationDayBefore is 3, and shows "1 days left". An entry 10 hours ahead or 20 hours
     * past gives 0 and shows "(today)". Past entries always pass when the setting is not negative.
     * A missing key leaves it at 0.
     */
    public static void findReminder(Context appContext) {
        try {
            String ini = MiServer.fileReadAllText(MiServer.getAppDataDir(appContext) + "/files/reeline/reeline.ini");
            // Substring check on the whole ini text, so the switch can be on any line.
            if (!ini.contains("showNotifications=true")) return;

            String[] ini_lines = ini.split("\n");
            long notificationDayBefore = 0;
            for (String line : ini_lines) {
                if (line.contains("notificationDayBefore")) {
                    notificationDayBefore = Long.parseLong(line.substring(line.indexOf("=") + 1).trim());
                    break;
                }
            }

            // Expects a JSON array of objects with "info" and "datetime" in yyyy-MM-dd HH:mm:ss,
            // the format currentDateTime produces. A missing file reads as "" and makes the
            // JSONArray constructor throw, which is logged, and nothing is shown.
            String curNotifications = MiServer.fileReadAllText(MiServer.getAppDataDir(appContext) + "/files/reeline/notifications.json");
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfDate = new SimpleDateFormat("MMMM dd, yyyy");
            JSONArray jsonArray = new JSONArray(curNotifications);
            List<String> lstReminder = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String info = jsonObject.getString("info");
                Date date = sdf.parse(jsonObject.getString("datetime"));
                Calendar createdDate = Calendar.getInstance();
                createdDate.setTime(date);

                Calendar now = Calendar.getInstance();
                long days = (now.getTimeInMillis() - createdDate.getTimeInMillis()) / TIME_A_DAY;
                if (days >= (-notificationDayBefore)) {
                    if (days < 0) {
                        lstReminder.add(info + ".\nForecast: " + sdfDate.format(createdDate.getTime()) + " (" + (-days) + " days left)\n");
                    } else if (days > 0) {
                        lstReminder.add(info + ".\nForecast: " + sdfDate.format(createdDate.getTime()) + " (" + days + " days passes)\n");
                    } else {
                        lstReminder.add(info + ".\nForecast: " + sdfDate.format(createdDate.getTime()) + " (today)\n");
                    }
                }
            }

            // Each entry already ends with '\n' and gets another, leaving a blank line between
            // entries. trim drops the trailing ones.
            if (lstReminder.size() > 0) {
                StringBuilder sText = new StringBuilder();
                for (String reminder : lstReminder) sText.append(reminder).append("\n");

                // tampilkan
                MiServer.showNotification(appContext, MiServer.NOTIFY_ID_MAIN, "ReeLine Reminder", sText.toString().trim());
                // mainkan audio
                MiServer.alarmNotifPlayMediaVibrate(appContext);
            }
        } catch (Exception e) {
            Log.v(TAG, "ERROR findReminder");
            e.printStackTrace();
        }
    }

    /**
     * True only when a process named com.gallalor.reeline is listed with foreground importance. A
     * background process of the app counts as not running, which lets doBackup proceed.
     */
    public static boolean isAppRunning(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();
        if (runningProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcesses) {
                if (runningProcess.processName.equalsIgnoreCase("com.gallalor.reeline") &&
                        runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * On API 29 and above it uses the first app-specific external media directory plus "/ReeLine".
     * Below that it uses the public "ReeLine" directory. MainActivity.makeDir is called on the
     * path before it is returned.
     */
    public static String userFilesDir(Context context) {
        String folderPath;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            File[] mediaDirs = context.getExternalMediaDirs();
            folderPath = mediaDirs[0].getAbsolutePath() + "/ReeLine";
        } else {
            File dir = Environment.getExternalStoragePublicDirectory("ReeLine");
            folderPath = dir.getAbsolutePath();
        }

        MainActivity.makeDir(folderPath);
        return folderPath;
    }

    /**
     * Recomputes summary columns for each jenis row whose updated_date is today, then rewrites
     * userfiles.json with the paths of the user's files. Database errors are not caught and reach
     * the caller. The file-listing part catches its own errors.
     */
    public static void backgroundDbUpdate(Context context) {
        Calendar cal_now = Calendar.getInstance();
        // Prefixes for LIKE 'prefix%' matches on waktu_mulai, so only rows from the current year,
        // month or day count toward periodic targets.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat yearFormat = new SimpleDateFormat("yyyy-");
        String sCurYear = yearFormat.format(cal_now.getTime());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat monthFormat = new SimpleDateFormat("yyyy-MM-");
        String sCurMonth = monthFormat.format(cal_now.getTime());
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String sCurDate = dateFormat.format(cal_now.getTime());

        String db_file = MainActivity.getAppDataFilesDir(context) + "/reeline/transaksi.db";

        SQLiteDatabase m_db = SQLiteDatabase.openDatabase(db_file, null, SQLiteDatabase.OPEN_READWRITE);
        if (m_db.isOpen()) {
            // SQLite's date('now') is the UTC date, so "today" here follows UTC rather than the
            // device zone.
            String sql_jenis = "select * from jenis where date(updated_date)=date('now')";
            Cursor cursor_jenis = m_db.rawQuery(sql_jenis, null);
            if (cursor_jenis.moveToFirst()) {
                String nama, format, kelompok, target_type, target, target_current;
                String saldo, saldo_last;
                while (!cursor_jenis.isAfterLast()) {
                    nama = cursor_jenis.getString(cursor_jenis.getColumnIndex("nama"));
                    format = cursor_jenis.getString(cursor_jenis.getColumnIndex("format"));
                    kelompok = cursor_jenis.getString(cursor_jenis.getColumnIndex("kelompok"));
                    target_type = cursor_jenis.getString(cursor_jenis.getColumnIndex("target_type"));
                    target = cursor_jenis.getString(cursor_jenis.getColumnIndex("target"));
                    saldo = cursor_jenis.getString(cursor_jenis.getColumnIndex("saldo"));
                    // Nullable text columns become "" so the isEmpty and equalsIgnoreCase checks
                    // below cannot hit null.
                    if (target == null) target = "";
                    if (kelompok == null) kelompok = "";
                    if (target_type == null) target_type = "";

                    if (format.contains("todo")) {
                        String records_count = "0";
                        Cursor cursor2 = m_db.rawQuery("select count(a.id) line_count from transaksi a where a.jenis like ?", new String[]{String.valueOf(nama)});
                        if (cursor2.moveToFirst()) {
                            records_count = cursor2.getString(cursor2.getColumnIndex("line_count"));
                        }
                        cursor2.close();
                        target_current = "0";
                        cursor2 = m_db.rawQuery("select count(a.id) line_count from transaksi_rel a where a.jenis like ? and a.status='DONE' and a.format in ('todo', 'todos')", new String[]{String.valueOf(nama)});
                        if (cursor2.moveToFirst()) {
                            target_current = cursor2.getString(cursor2.getColumnIndex("line_count"));
                        }
                        cursor2.close();

                        target = "0";
                        cursor2 = m_db.rawQuery("select count(a.id) line_count from transaksi_rel a where a.jenis like ? and a.format in ('todo', 'todos')", new String[]{String.valueOf(nama)});
                        if (cursor2.moveToFirst()) {
                            target = cursor2.getString(cursor2.getColumnIndex("line_count"));
                        }
                        cursor2.close();

                        // The three values come from COUNT queries, so they are digit strings
                        // placed inside the quotes.
                        String sql1 = "update jenis set records_count='" + records_count + "', target='" + target + "', target_current='" + target_current + "' where nama=?";
                        m_db.execSQL(sql1, new Object[]{nama});

                    } else if (format.contains("transaction")) {
                        if (kelompok.equalsIgnoreCase("INCOME") || kelompok.equalsIgnoreCase("EXPENSE")) {
                            // proses jenis transaksi berdasarkan target
                            if (!target.isEmpty()) {
                                String sql1 = "";
                                if (target_type.equalsIgnoreCase("MONTHLY")) {
                                    sql1 = "update jenis set target_current=(select sum(a.total) from transaksi a " +
                                            "where a.jenis=? and a.waktu_mulai like '" + sCurMonth + "%') " +
                                            "where nama=?";
                                } else if (target_type.equalsIgnoreCase("DAILY")) {
                                    sql1 = "update jenis set target_current=(select sum(a.total) from transaksi a " +
                                            "where a.jenis=? and a.waktu_mulai like '" + sCurDate + "%') " +
                                            "where nama=?";
                                } else if (target_type.equalsIgnoreCase("ANNUALLY")) {
                                    sql1 = "update jenis set target_current=(select sum(a.total) from transaksi a " +
                                            "where a.jenis=? and a.waktu_mulai like '" + sCurYear + "%') " +
                                            "where nama=?";
                                } else {
                                    sql1 = "update jenis set target_current=(select sum(a.total) from transaksi a " +
                                            "where a.jenis=?) " +
                                            "where nama=?";
                                }
                                m_db.execSQL(sql1, new Object[]{nama, nama});
                            }
                        } else if (kelompok.equalsIgnoreCase("ACCOUNT")) {
                            // proses saldo account
                            saldo_last = "";
                            double calcSaldo = Double.parseDouble(saldo);
                            String sql2 = "select (sum(a.total_bayar)-sum(a.kembalian)) total from trans_payments a, transaksi t, jenis b " +
                                    "where a.transaksi=t.id and t.jenis=b.nama " +
                                    "and b.kelompok='EXPENSE' and a.metode like ? " +
                                    "and t.waktu_mulai>=(select saldo_date from jenis where nama  like ?)";
                            Cursor cursor2 = m_db.rawQuery(sql2, new String[]{String.valueOf(nama), String.valueOf(nama)});
                            if (cursor2.moveToFirst()) {
                                saldo_last = cursor2.getString(cursor2.getColumnIndex("total"));
                                // sum over no rows comes back as NULL; treating it as "" skips the
                                // subtraction.
                                if (saldo_last == null) saldo_last = "";
                                if (!saldo_last.isEmpty()) {
                                    calcSaldo -= Double.parseDouble(saldo_last);
                                }
                            }
                            cursor2.close();

                            saldo_last = "";
                            sql2 = "select sum(a.total_bayar) total from trans_payments a, transaksi t, jenis b " +
                                    "where a.transaksi=t.id and t.jenis=b.nama " +
                                    "and b.kelompok='INCOME' and a.metode like ? " +
                                    "and t.waktu_mulai>=(select saldo_date from jenis where nama  like ?)";
                            cursor2 = m_db.rawQuery(sql2, new String[]{String.valueOf(nama), String.valueOf(nama)});
                            if (cursor2.moveToFirst()) {
                                saldo_last = cursor2.getString(cursor2.getColumnIndex("total"));
                                if (saldo_last == null) saldo_last = "";
                                if (!saldo_last.isEmpty()) {
                                    calcSaldo += Double.parseDouble(saldo_last);
                                }
                            }
                            cursor2.close();
                            // calcSaldo is written through Double's string form (e.g. "870.0").
                            // Rows with saldo not above 0 are left unchanged. updated_date is
                            // refreshed so the row stays in today's selection on later runs.
                            String sql3 = "update jenis set updated_date=current_timestamp, saldo_last='" + calcSaldo + "' " +
                                    "where nama=? and saldo>0";
                            m_db.execSQL(sql3, new Object[]{nama});
                        }
                    }
                    // Advance before the loop re-checks isAfterLast.
                    cursor_jenis.moveToNext();
                }
            }
            cursor_jenis.close();
        }
        m_db.close();

        try {
            // Lists absolute paths of regular files in <userFilesDir>/files and in its direct
            // subfolders only; deeper levels are not visited. The JSON is rewritten only when the
            // directory could be listed, otherwise the previous file stays.
            String user_files = MiServer.getAppDataDir(context) + "/files/reeline/userfiles.json";

            JSONArray array = new JSONArray();
            String usFile = userFilesDir(context) + "/files";

            File dir = new File(usFile);
            File[] files = dir.listFiles();
            if (files != null) {
                Log.d("Files", "Size: " + files.length);
                for (int i = 0; i < files.length; i++) {
                    if (files[i].isFile()) {
                        array.put(files[i].getAbsolutePath());
                    } else {
                        File[] sub_files = files[i].listFiles();
                        for (int ii = 0; ii < sub_files.length; ii++) {
                            if (sub_files[ii].isFile()) {
                                array.put(sub_files[ii].getAbsolutePath());
                            }
                        }
                    }
                }
                MiServer.fileWriteAsText(user_files, array.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypts inputFile into outputFile; failures arrive as RuntimeException from doCrypto.
     */
    public static void encrypt(String key, File inputFile, File outputFile) {
        doCrypto(Cipher.ENCRYPT_MODE, key, inputFile, outputFile);
    }

    /**
     * Decrypts inputFile into outputFile; failures arrive as RuntimeException from doCrypto.
     */
    public static void decrypt(String key, File inputFile, File outputFile) {
        doCrypto(Cipher.DECRYPT_MODE, key, inputFile, outputFile);
    }

    /**
     * The key string's bytes in the platform default charset become the raw AES key, so they must
     * be 16, 24 or 32 bytes long or init throws. The whole input file is read into one array with
     * a single read call and transformed in one doFinal. outputFile is overwritten. Any failure is
     * printed and rethrown unchecked, so callers see it.
     */
    public static void doCrypto(int cipherMode, String key, File
            inputFile, File outputFile) {
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(cipherMode, secretKey);

            FileInputStream inputStream = new FileInputStream(inputFile);
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            byte[] outputBytes = cipher.doFinal(inputBytes);

            FileOutputStream outputStream = new FileOutputStream(outputFile);
            outputStream.write(outputBytes);
            outputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Same key handling as doCrypto, but the plaintext is returned as a UTF-8 string. Any failure,
     * such as a wrong key or bad padding, is logged and returns "", which a caller cannot tell
     * apart from an empty plaintext.
     */
    public static String decryptFile(String key, File inputFile) {
        String outputString = "";
        try {
            SecretKeySpec secretKey = new SecretKeySpec(key.getBytes(), ALGORITHM);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey);

            FileInputStream inputStream = new FileInputStream(inputFile);
            byte[] inputBytes = new byte[(int) inputFile.length()];
            inputStream.read(inputBytes);
            inputStream.close();

            byte[] outputBytes = cipher.doFinal(inputBytes);

            outputString = new String(outputBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
            Log.v(TAG, "Error encrypting/decrypting file: " + e);
        }
        return outputString;
    }

    /**
     * Produces the same yyyy-MM-dd HH:mm:ss layout that findReminder parses from
     * notifications.json.
     */
    public static String currentDateTime() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Time of day only, in the default locale.
     */
    public static String currentTime() {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Every PendingIntent in this class uses these flags. IMMUTABLE satisfies the mutability flag
     * that API 31+ requires. UPDATE_CURRENT reuses a matching PendingIntent and refreshes its
     * extras instead of creating a new one.
     */
    public static int getPendingIntentFlags() {
        return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
    }
}
