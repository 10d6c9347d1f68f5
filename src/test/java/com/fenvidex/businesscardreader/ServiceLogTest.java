/*
 * Checks the app's logging: entries written through Log must land in a per-day file under the
 * app's external files folder, and sendLogsToAmazon must zip that file with a device_info.txt into
 * the s3/bcr-bucket/logs folder under the files directory. It also checks that a start prunes old
 * files from the log folder. setUp registers a Google account before the process is created, which
 * is why that account shows up in device_info.txt. It then deletes today's file, so each test sees
 * only the lines it writes itself.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceLogTest {
    private Application app;
    private File today;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.addGoogleAccount("ann@example.com");
        app = AppTestSupport.newProcess();
        // Built the way the test expects the logger to name it: storage path, then date, then
        // .log. Deleting it first is what makes the exists() check in logRules meaningful.
        today = new File(Log.FULL_STORAGE_PATH + Log.getDate() + ".log");
        today.delete();
    }

    @Test
    public void logsGoToTodaysFileAndAreUploaded() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Log.d("Scan", "card read");
        Log.e("Scan", "no server", 1);
        // The log folder must sit inside getExternalFilesDir(null) under BCR/Logs, so writing
        // there needs no storage permission.
        assertTrue(today.getPath().startsWith(app.getExternalFilesDir(null).getPath() + "/BCR/Logs/"));
        // Each entry is [HH:mm:ss.SSS] level:tag->message. The lazy (.*\n)*? allows other lines
        // between the two entries, and MULTILINE lets ^ and $ match at line boundaries.
        assertTrue(Pattern.compile("^\\[\\d\\d:\\d\\d:\\d\\d\\.\\d{3}] d:Scan->card read\n(.*\n)*?\\[[\\d:.]+] e:Scan->no server$",
                Pattern.MULTILINE).matcher(Files.readString(today.toPath())).find());

        Log.sendLogsToAmazon(app, "t1");
        // The upload completes in the background, so the test idles before listing the bucket
        // folder.
        AppTestSupport.idle();
        File[] uploaded = new File(app.getFilesDir(), "s3/bcr-bucket/logs").listFiles();
        assertEquals(1, uploaded.length);
        // The name must be digits, then 158 (the same value as BUILD_VERSION below), then the tag
        // t1 and the CRM type multicrm, with a double underscore before it.
        assertTrue(uploaded[0].getName(), uploaded[0].getName().matches("\\d+_158_t1__multicrm\\.zip"));
        assertTrue(AppTestSupport.zipEntry(uploaded[0], today.getName()).contains("d:Scan->card read"));
        assertTrue(AppTestSupport.zipEntry(uploaded[0], "device_info.txt").contains("Email - ann@example.com"));
        assertTrue(AppTestSupport.zipEntry(uploaded[0], "device_info.txt").contains("BUILD_VERSION - 158"));
    }

    @Test
    public void logRules() throws Exception {
        // the storage permission, never granted from API 30 on, is not needed for the app's folder
        Log.d("Scan", "card read");
        assertTrue(today.exists());

        // a start clears old logs: .log files older than a day go, and any file that is no .log
        File dir = today.getParentFile();
        long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
        String[] names = {"2001_01_01.log", "2001_01_02.log", "2001_01_03.zip.doc"};
        // Ages traced against the assertion below: the 3-day-old first log is removed, the
        // 1.5-day-old second log stays, and the .zip.doc file goes although its age is 0.
        long[] ages = {3 * day, day + day / 2, 0};
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            Files.writeString(f.toPath(), "x");
            f.setLastModified(now - ages[i]);
        }
        AppTestSupport.newProcess();
        String[] left = dir.list();
        Arrays.sort(left);
        // The sorted listing must hold only the second old log and today's file.
        assertArrayEquals(new String[]{names[1], today.getName()}, left);
    }
}
