/*
 * Shared setup for the Robolectric tests. It prepares the sandbox so MainActivity can start, then
 * exposes the app, the launched activity, the alarm manager, and the paths of the private reeline
 * folder and the shared ReeLine folder. alarmFor finds a scheduled alarm by the class its intent
 * targets, and setAppInForeground sets whether the app's process counts as open.
 */
package com.gallalor.reeline;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import java.util.Collections;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

// Each test begins with the app started as Android starts it: MainActivity launched on a device with
// shared storage and a playable sound.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;
    protected MainActivity activity;
    protected AlarmManager alarmManager;
    protected String reeline;
    protected String userFiles;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        // Gives getExternalMediaDirs an entry, which userFiles reads at index 0.
        ShadowEnvironment.addExternalDir("media");
        // Every media source reports 1000 ms, so the notification sound can be prepared and
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // The player is static, so one left over from an earlier test is cleared before launch.
        MiServer.mediaPlayerNotif = null;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted only after launch, so the activity's own request at startup can still be seen by
        // tests.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        reeline = app.getFilesDir() + "/reeline";
        userFiles = app.getExternalMediaDirs()[0] + "/ReeLine";
    }

    protected ScheduledAlarm alarmFor(Class<?> target) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // Returns the first alarm whose PendingIntent targets the given class, or null when
            // none does.
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(target.getName())) return alarm;
        }
        return null;
    }

    protected void setAppInForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }
}
