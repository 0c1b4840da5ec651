/*
 * Started by the nightly backup alarm. A worker thread runs MiServer's database upkeep and then
 * the backup, and stops the service afterwards even when a step throws. A throw in the upkeep
 * skips the backup for that night.
 */
package com.gallalor.reeline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MiBackupService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // the upkeep and the upload run off the main thread
        new Thread(() -> {
            try {
                MiServer.backgroundDbUpdate(this);
                MiServer.doBackup(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stops the service only if no later start has arrived, since the start id must be the
            // latest one.
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
