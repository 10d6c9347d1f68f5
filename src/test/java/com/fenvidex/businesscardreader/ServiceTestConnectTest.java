/*
 * Drives TestConnectActivity, which checks the recognition servers stored in the loc_ipN
 * preferences and can mail the zipped logs. Each test points the slots either at a local server's
 * OCR port or at a port where nothing listens, then presses mainBtn. That button reads Cancel
 * while a check runs and Start once the check ends. Results go line by line into logTextView, and
 * an alert dialog reports no network or no answering server.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceTestConnectTest {
    private Application app;
    private StandInServer server;
    private TestConnectActivity screen;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.addGoogleAccount("ann@example.com");
        app = AppTestSupport.newProcess();
        server = new StandInServer().start(0, 0, 0);
        screen = Robolectric.buildActivity(TestConnectActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Binds a free port and releases it on return, so connecting to it is expected to be refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * The same button starts a check or, while one runs, cancels it, so a second start() during a
     * check cancels it.
     */
    private TextView start() {
        screen.findViewById(R.id.mainBtn).performClick();
        return screen.findViewById(R.id.logTextView);
    }

    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startChecksEachServerInTurn() throws Exception {
        int closed = closedPort();
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + server.ocrPort());
        Crm.savePrefsByKey(app, "loc_ip1", "127.0.0.1:" + closed);
        TextView log = start();
        TextView button = screen.findViewById(R.id.mainBtn);
        assertEquals("Cancel", button.getText().toString());
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Start"));
        // Splitting on one or more newlines drops blank lines between entries.
        String[] lines = log.getText().toString().trim().split("\n+");
        assertEquals("Recognition servers:", lines[0]);
        // Each line shows the server number, its port, OK or Error, and the elapsed milliseconds.
        assertTrue(lines[1], lines[1].matches("Server 1  port: " + server.ocrPort() + "  - OK \\(\\d+ mSec\\)"));
        assertTrue(lines[2], lines[2].matches("Server 2  port: " + closed + "  - Error \\(\\d+ mSec\\)"));
        // multi mode: no CRM line; a server answered: no error dialog
        assertEquals(3, lines.length);
        // Only the reachable server records a request, and it records exactly one, ocr:tec.
        assertEquals(List.of("ocr:tec"), server.requests());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void secondStartWithEveryServerDownShowsTheError() throws Exception {
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + server.ocrPort());
        TextView button = screen.findViewById(R.id.mainBtn);
        start();
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Start"));
        // The first check reached a server, so no dialog is shown yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + closedPort());
        start();
        AppTestSupport.waitFor(() -> button.getText().toString().equals("Start"));
        // With the only slot now on a closed port, the second check ends with the connect-error
        // dialog.
        assertEquals(app.getString(R.string.dlg_ocr_connect_test_error_msg), dialogMessage());
    }

    @Test
    public void cancelStopsAndCloses() throws Exception {
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + server.ocrPort());
        Crm.savePrefsByKey(app, "loc_ip1", "127.0.0.1:" + server.ocrPort());
        start();
        // Polls up to 2000 × 10 ms, about 20 seconds, until the first server is asked, so the
        // cancel lands in the middle of the check.
        for (int i = 0; i < 2000 && server.requests().isEmpty(); i++) Thread.sleep(10);
        start();
        assertTrue(screen.isFinishing());
        // Leaves time for any pending work, so a request to the second server would have shown up
        // before the assertion.
        Thread.sleep(300);
        AppTestSupport.idle();
        // the second server is not asked
        assertEquals(List.of("ocr:tec"), server.requests());
    }

    @Test
    public void offlineAndNoServerDialogs() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the check stops before any request and shows no_internet.
        shadowOf(cm).setActiveNetworkInfo(null);
        start();
        assertEquals(app.getString(R.string.no_internet), dialogMessage());
        assertTrue(server.requests().isEmpty());

        // Network restored, so this time the check reaches the closed port and fails with the
        // connect-error dialog.
        shadowOf(cm).setActiveNetworkInfo(online);
        Crm.savePrefsByKey(app, "loc_ip0", "127.0.0.1:" + closedPort());
        TextView log = start();
        AppTestSupport.waitFor(() -> log.getText().toString().contains("Server 1"));
        assertEquals(app.getString(R.string.dlg_ocr_connect_test_error_msg), dialogMessage());
    }

    @Test
    public void sendLogOffersTheZippedLogsByMail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.findViewById(R.id.sendLogBtn).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Account for sync credits : ann@example.com"));
        // The attachment is named date + .zip.doc. It holds today's log, which already records the
        // click, and device_info.txt with the CRM type.
        File zip = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(Log.getDate() + ".zip.doc", zip.getName());
        assertTrue(AppTestSupport.zipEntry(zip, Log.getDate() + ".log").contains("d:TestConnectActivity->onSendLogClick"));
        assertTrue(AppTestSupport.zipEntry(zip, "device_info.txt").contains("CRM_TYPE - multicrm"));
        // a second send the same day packs the logs, not the first archive
        screen.findViewById(R.id.sendLogBtn).performClick();
        // After the second pack, the archive must hold no entry named after itself.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            assertNull(z.getEntry(zip.getName()));
        }
    }
}
