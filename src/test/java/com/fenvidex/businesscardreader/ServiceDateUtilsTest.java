/*
 * Tests DateUtils against a daytime service started on R.integer.daytime_port, which is where the
 * app's settings point. setUp retries the bind every 200 ms for up to 180000 ms, that is three
 * minutes, while another run holds the port. After that it rethrows the BindException. tearDown
 * restores the default time zone that clockRules changes, and stops the server.
 * isMegaplanTimeCorect returns 1 when the clock agrees and -1 when the service is missing or
 * closes early.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.BindException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceDateUtilsTest {
    /**
     * Kept so that tearDown can undo TimeZone.setDefault, which is shared by every test in the
     * JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        Application app = AppTestSupport.newProcess();
        // the daytime service where the settings daytime_server / daytime_port point; waits while another run holds the port
        int port = app.getResources().getInteger(R.integer.daytime_port);
        // The deadline is taken once, so the 180000 ms span covers all the retries together.
        long end = System.currentTimeMillis() + 180000;
        while (server == null) {
            try {
                server = new StandInServer().start(0, 0, port);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) throw e;
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        if (server != null) server.stop();
    }

    @Test
    public void checksTheClockAgainstTheTimeService() throws Exception {
        assertEquals(1, DateUtils.isMegaplanTimeCorect());
        assertTrue(server.requests().contains("daytime"));

        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The time of day 17:42:10 is replaced by 09:30:00 on the same date. The expected value is
        // parsed by the same formatter, so both sides are in the default zone.
        long trimmed = DateUtils.convertTrimLocaleDateToUTC(f.parse("2024-03-05 17:42:10").getTime(), 9, 30, 0);
        assertEquals(f.parse("2024-03-05 09:30:00").getTime(), trimmed);

        assertTrue(DateUtils.isNowOverDate("20000101"));
        assertFalse(DateUtils.isNowOverDate("29991231"));
    }

    @Test
    public void clockRules() throws Exception {
        // zones whose offset is not whole hours: the right clock is still right
        for (String id : new String[]{"Asia/Kolkata", "America/St_Johns", "Europe/Berlin"}) {
            TimeZone.setDefault(TimeZone.getTimeZone(id));
            // Kolkata and St John's are offset by a half hour, and Berlin by whole hours. The zone
            // id is passed as the assertion message, so a failure names its zone.
            assertEquals(id, 1, DateUtils.isMegaplanTimeCorect());
        }
        // today's date is already over (from its midnight); text that is no date counts as over
        assertTrue(DateUtils.isNowOverDate(new SimpleDateFormat("yyyyMMdd").format(new java.util.Date())));
        assertTrue(DateUtils.isNowOverDate("soon"));
        // no time service: -1
        server.stop();
        // server is set to null so that tearDown does not stop it a second time.
        server = null;
        assertEquals(-1, DateUtils.isMegaplanTimeCorect());
        // a time service that closes before the "*" line: -1 too
        try (java.net.ServerSocket closing = new java.net.ServerSocket(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.daytime_port))) {
            // The accept runs on its own thread because isMegaplanTimeCorect blocks the test
            // thread while it connects. try-with-resources frees the port afterwards.
            new Thread(() -> { try { closing.accept().close(); } catch (Exception ignored) { } }).start();
            assertEquals(-1, DateUtils.isMegaplanTimeCorect());
        }
    }
}
