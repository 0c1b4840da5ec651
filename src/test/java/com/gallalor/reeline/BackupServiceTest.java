/*
 * Runs the nightly backup service as the 01:00 alarm would and checks its results. It checks the
 * counts, targets and balances written back to the kinds in jenis, and the JSON list of the user's
 * files. It also checks that an encrypted database copy is made only when requested and with the
 * app closed, and that this copy is uploaded to a local Drive upload server that answers 401
 * without a bearer token.
 */
package com.gallalor.reeline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import googledrive.DriveUploadServer;

public class BackupServiceTest extends AppTest {
    // the 01:00 alarm starts the service, which does its work on its own thread and then stops itself
    private void runNightlyService() throws Exception {
        shadowOf(alarmManager).fireAlarm(alarmFor(MiBackupService.class));
        // fireAlarm sends the alarm's PendingIntent, which Robolectric records as a started
        // service; that intent builds the service, and startCommand(0, 1) calls onStartCommand
        // with start id 1.
        MiBackupService service = Robolectric.buildService(MiBackupService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
        // Polls every 10 ms for up to 1000 rounds, about 10 seconds, for the worker thread to call
        // stopSelf.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private String[] kind(SQLiteDatabase db, String name) {
        Cursor cursor = db.rawQuery("select records_count, target, target_current, saldo_last from jenis where nama=?", new String[]{name});
        cursor.moveToFirst();
        String[] row = {cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3)};
        cursor.close();
        return row;
    }

    @Test
    public void nightlyUpkeepUpdatesTheKindsAndListsTheUserFiles() throws Exception {
        // The current month's prefix puts Food rows 10 and 11 in this month, while row 12 from
        // 2020 falls outside it.
        String month = new SimpleDateFormat("yyyy-MM-").format(new Date());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(reeline + "/transaksi.db", null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("insert into jenis (nama, format, updated_date) values ('Chores', 'todo', current_timestamp)");
        db.execSQL("insert into jenis (nama, format, kelompok, target_type, target, updated_date) values ('Food', 'transaction', 'EXPENSE', 'MONTHLY', '500', current_timestamp)");
        db.execSQL("insert into jenis (nama, format, kelompok, updated_date) values ('Salary', 'transaction', 'INCOME', current_timestamp)");
        db.execSQL("insert into jenis (nama, format, kelompok, saldo, saldo_date, updated_date) values ('Wallet', 'transaction', 'ACCOUNT', '1000', '2020-01-01', current_timestamp)");
        db.execSQL("insert into transaksi (id, jenis, total, waktu_mulai) values (1, 'Chores', 0, ''), (2, 'Chores', 0, ''), "
                + "(10, 'Food', 100, ?), (11, 'Food', 50, ?), (12, 'Food', 70, '2020-02-01 10:00:00'), (20, 'Salary', 300, '2020-03-01 08:00:00')",
                new Object[]{month + "01 12:00:00", month + "01 19:00:00"});
        db.execSQL("insert into transaksi_rel (jenis, format, status) values ('Chores', 'todo', 'DONE'), ('Chores', 'todos', 'OPEN'), ('Chores', 'todos', 'DONE')");
        db.execSQL("insert into trans_payments (transaksi, metode, total_bayar, kembalian) values (10, 'Wallet', 120, 20), (20, 'Wallet', 300, 0), (11, 'Cash', 50, 0)");
        new File(userFiles + "/files/docs/old").mkdirs();
        new File(userFiles + "/files/receipt.jpg").createNewFile();
        new File(userFiles + "/files/docs/contract.pdf").createNewFile();
        new File(userFiles + "/files/docs/old/draft.pdf").createNewFile();

        runNightlyService();

        // Chores expects 2 records from its two transaksi rows, a target of 3 from its three
        // transaksi_rel rows, a current count of 2 from the rows marked DONE, and no balance.
        assertArrayEquals(new String[]{"2", "3", "2", null}, kind(db, "Chores"));
        // Food's monthly total is 100 + 50 = 150; the 70 from 2020 is not counted.
        assertEquals(150, Double.parseDouble(kind(db, "Food")[2]), 0);
        // Wallet starts at 1000, loses 120 paid less 20 change for Food, and gains the 300 Salary
        // paid in, giving 1200; the Cash payment leaves it alone.
        assertEquals("1200.0", kind(db, "Wallet")[3]);
        db.close();
        JSONArray listed = new JSONArray(MiServer.fileReadAllText(reeline + "/userfiles.json"));
        // Only files directly in files/ or one folder below it are expected; folders, and
        // draft.pdf two folders down, are not listed.
        assertEquals(2, listed.length());
        String paths = listed.getString(0) + " " + listed.getString(1);
        assertTrue(paths.contains(userFiles + "/files/receipt.jpg"));
        assertTrue(paths.contains(userFiles + "/files/docs/contract.pdf"));
    }

    @Test
    public void requestedBackupIsWrittenEncryptedOnlyWhileTheAppIsClosed() throws Exception {
        File request = new File(reeline + "/requestbackup");
        File db3 = new File(userFiles + "/transaksi.db3");
        request.createNewFile();
        // The app has not been set to the background yet, so no copy is written and the request
        // file stays.
        runNightlyService();
        assertFalse(db3.exists());
        assertTrue(request.exists());

        setAppInForeground(false);
        runNightlyService();
        File readBack = new File(app.getCacheDir(), "readback.db");
        // Decrypting with DB3_KEY must give back the database byte for byte.
        MiServer.decrypt(MainActivity.DB3_KEY, db3, readBack);
        assertArrayEquals(Files.readAllBytes(new File(reeline + "/transaksi.db").toPath()), Files.readAllBytes(readBack.toPath()));
        assertFalse(request.exists());

        db3.delete();
        runNightlyService();
        assertFalse(db3.exists());
    }

    @Test
    public void backupIsUploadedToGoogleDriveWithTheAccountsToken() throws Exception {
        DriveUploadServer drive = new DriveUploadServer();
        try {
            // The upload goes to the local server, which records each accepted token and body.
            MainActivity.googleDriveUploadUrl = drive.url();
            MainActivity.enableGoogleDriveBackup = true;
            Account account = new Account("owner@example.com", "com.google");
            AccountManager accounts = AccountManager.get(app);
            shadowOf(accounts).addAccount(account);
            setAppInForeground(false);
            File request = new File(reeline + "/requestbackup");
            request.createNewFile();

            runNightlyService(); // no token granted: Drive refuses, the request stays for the next night
            assertTrue(request.exists());
            assertTrue(drive.uploads.isEmpty());

            // The scope string matches the one backupToGoogleDrive asks for, so the next run gets
            // token-1.
            accounts.setAuthToken(account, "oauth2:https://www.googleapis.com/auth/drive.file", "token-1");
            runNightlyService();
            assertEquals("token-1", drive.tokens.get(0));
            // The body received must equal the encrypted copy in the shared folder.
            assertArrayEquals(Files.readAllBytes(new File(userFiles + "/transaksi.db3").toPath()), drive.uploads.get(0));
            assertFalse(request.exists());
        } finally {
            drive.stop();
            // The flag is static and would otherwise carry over into later tests.
            MainActivity.enableGoogleDriveBackup = false;
        }
    }
}
