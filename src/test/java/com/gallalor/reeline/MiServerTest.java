/*
 * Exercises MiServer's file encryption round trip, showing and hiding a notification with the
 * permission granted and denied, and the formats of its date and time strings.
 */
package com.gallalor.reeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;

import java.io.File;

import org.junit.Test;

public class MiServerTest extends AppTest {
    @Test
    public void encryptedFileReadsBackOnlyWithItsKey() throws Exception {
        File plain = new File(app.getCacheDir(), "note.txt");
        File encrypted = new File(app.getCacheDir(), "note.enc");
        MiServer.fileWriteAsText(plain.getPath(), "saldo=1200");
        MiServer.encrypt(MainActivity.DB3_KEY, plain, encrypted);

        // The plaintext must not survive in the encrypted bytes.
        assertFalse(MiServer.fileReadAllText(encrypted.getPath()).contains("saldo"));
        assertEquals("saldo=1200", MiServer.decryptFile(MainActivity.DB3_KEY, encrypted));
        // A wrong 16-character key yields an empty string instead of an exception.
        assertEquals("", MiServer.decryptFile("AnotherKey-16byt", encrypted));
    }

    @Test
    public void notificationsNeedThePermissionAndCanBeHidden() {
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        MiServer.showNotification(app, 7, "ReeLine", "Backup done");
        assertEquals(1, notifications.getActiveNotifications().length);
        MiServer.hideNotification(app, 7);
        assertEquals(0, notifications.getActiveNotifications().length);

        // Once the permission is denied, showNotification posts nothing and raises no error to the
        // caller.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MiServer.showNotification(app, 7, "ReeLine", "Backup done");
        assertEquals(0, notifications.getActiveNotifications().length);

        // Expected shapes: a four-digit year, then two-digit fields separated by dashes, a space
        // and colons.
        assertTrue(MiServer.currentDateTime().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertTrue(MiServer.currentTime().matches("\\d\\d:\\d\\d:\\d\\d"));
    }
}
