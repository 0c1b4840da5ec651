/*
 * Starts the app. On creation it asks for the notification permission where the platform requires
 * it, puts default files and an empty transaction database in place, and then has MiServer
 * schedule the reminder and backup alarms. Setup failures are printed and skipped, so the alarms
 * are scheduled either way. The static helpers resolve the private data folder and the shared
 * user-files folder. encryptDb3 writes an encrypted copy of the database into the shared folder,
 * and backupToGoogleDrive uploads that copy, so the copy has to exist before an upload.
 */
package com.gallalor.reeline;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Scanner;

import org.qtproject.qt.android.QtActivityBase;

public class MainActivity extends QtActivityBase {
    /**
     * Key passed to MiServer.encrypt for the database copy; the same value decrypts it again.
     */
    public static final String DB3_KEY = "ReeLine-Backup16";
    public static boolean enableGoogleDriveBackup = false;
    /**
     * Read on every upload call, so a new value applies from the next backupToGoogleDrive.
     */
    public static String googleDriveUploadUrl = "https://www.googleapis.com/upload/drive/v3/files?uploadType=media";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 33 on, posting notifications needs a runtime grant; earlier versions have it
        // from install.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        try {
            String dir = getAppDataFilesDir(this) + "/reeline";
            makeDir(dir);
            // Defaults are copied only when missing, so a settings file the user has changed
            // survives later starts.
            copyDefault(R.raw.reeline, dir + "/reeline.ini");
            copyDefault(R.raw.notif, getPublicDataLocation(this, "notif.mp3"));
            File db = new File(dir + "/transaksi.db");
            // The schema runs only for a new database file; an existing one is left as it is.
            if (!db.exists()) {
                SQLiteDatabase m_db = SQLiteDatabase.openOrCreateDatabase(db, null);
                // Statements are split at each semicolon, and blank pieces, such as the one after
                // the last semicolon, are skipped.
                Scanner schema = new Scanner(getResources().openRawResource(R.raw.schema)).useDelimiter(";");
                while (schema.hasNext()) {
                    String sql = schema.next().trim();
                    if (!sql.isEmpty()) m_db.execSQL(sql);
                }
                m_db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        MiServer.alarmNotifStartAll(this);
        MiServer.startAlarmBackup(this);
    }

    private void copyDefault(int resId, String filePath) throws Exception {
        if (!new File(filePath).exists()) Files.copy(getResources().openRawResource(resId), Paths.get(filePath));
    }

    public static String getAppDataFilesDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static void makeDir(String folderPath) {
        File dir = new File(folderPath);
        if (!dir.exists()) dir.mkdirs();
    }

    public static String getPublicDataLocation(Context context, String name) {
        return MiServer.userFilesDir(context) + "/" + name;
    }

    public static void encryptDb3(Context context) {
        MiServer.encrypt(DB3_KEY, new File(getAppDataFilesDir(context) + "/reeline/transaksi.db"),
                new File(getPublicDataLocation(context, "transaksi.db3")));
    }

    public static void backupToGoogleDrive(Context context) throws Exception {
        AccountManager accountManager = AccountManager.get(context);
        // Uses the first Google account; with none on the device the index throws and the upload
        // fails.
        Account account = accountManager.getAccountsByType("com.google")[0];
        // This call blocks, so callers must run it off the main thread. It gives null when no
        // token is granted, and the request then goes out without an Authorization header.
        String token = accountManager.blockingGetAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", true);

        HttpURLConnection connection = (HttpURLConnection) new URL(googleDriveUploadUrl).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        try (OutputStream out = connection.getOutputStream()) {
            Files.copy(Paths.get(getPublicDataLocation(context, "transaksi.db3")), out);
        }
        int code = connection.getResponseCode();
        connection.disconnect();
        // Any status outside 2xx is an error: 201 / 100 gives 2 and passes, while 401 gives 4 and
        // throws.
        if (code / 100 != 2) throw new Exception("Google Drive upload failed: HTTP " + code);
    }
}
