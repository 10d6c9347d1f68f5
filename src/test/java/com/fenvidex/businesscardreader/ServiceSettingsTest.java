/*
 * Feeds settings JSON to GoogleHelper.saveJSetsFromAmazonFile and checks what lands in the Prefs
 * shared preferences, in the baner table and in the files folder. apply writes the JSON to a file
 * named ip and passes its path with a type: 0 for the main settings, 1 for the partner's common
 * set. A loopback HttpServer, started for each test, serves only /spring.png, so any other banner
 * download fails with 404. banerRows reads the table back as "id file ver;" strings.
 * startDownloadsTheSettingsFile instead lets the app fetch the settings itself at start from a
 * local server.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.amazonaws.mobileconnectors.cognito.CognitoSyncManager;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest {
    /**
     * Body served for /spring.png; it is only compared byte for byte with the downloaded file.
     */
    private static final byte[] BANNER = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
    private Application app;
    private GoogleHelper helper;
    private SharedPreferences prefs;
    private HttpServer web;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.addGoogleAccount("ann@example.com");
        app = AppTestSupport.newProcess();
        helper = GoogleHelper.getInstance();
        prefs = app.getSharedPreferences("Prefs", 0);
        // a web server that has the banner file spring.png
        web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Any other path gets 404 with length -1, meaning no body. Port 0 above lets the system
        // pick a free port, which banner() reads back through getAddress().
        web.createContext("/", ex -> {
            boolean found = ex.getRequestURI().getPath().equals("/spring.png");
            ex.sendResponseHeaders(found ? 200 : 404, found ? BANNER.length : -1);
            if (found) ex.getResponseBody().write(BANNER);
            ex.close();
        });
        web.start();
    }

    @After
    public void tearDown() {
        web.stop(0);
    }

    /**
     * Builds {banner:{id,ver,file,url}} with the url on the loopback server, so whether the
     * download succeeds depends only on file.
     */
    private JSONObject banner(String id, int ver, String file) throws Exception {
        return new JSONObject().put("banner", new JSONObject().put("id", id).put("ver", ver).put("file", file)
                .put("url", "http://127.0.0.1:" + web.getAddress().getPort() + "/" + file));
    }

    /**
     * Returns the file so callers can check whether the helper deleted it. It is deleted when the
     * settings are accepted and kept when they cannot be parsed.
     */
    private File apply(Object json, int type) throws Exception {
        File file = new File(app.getFilesDir(), "ip");
        Files.writeString(file.toPath(), json.toString());
        helper.saveJSetsFromAmazonFile(file.getPath(), type);
        return file;
    }

    private String banerRows() {
        StringBuilder sb = new StringBuilder();
        // Reads rows in _id order. finally pairs closeDatabase with openDatabase even when the
        // query throws.
        try (Cursor c = DBManager.getInstance().openDatabase().rawQuery("select baner_id, filename, ver from baner order by _id", null)) {
            while (c.moveToNext()) sb.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getInt(2)).append(';');
        } finally {
            DBManager.getInstance().closeDatabase();
        }
        return sb.toString();
    }

    @Test
    public void settingsFileIsApplied() throws Exception {
        // Starts from the bundled sets resource and overrides ver, banner, logs and offers. The
        // next line appends a second host to ocr_server.hosts.
        JSONObject sets = new JSONObject(Utils.getDataFromRawResource(app, R.raw.sets)).put("ver", 3)
                .put("banner", banner("Spring", 2, "spring.png").get("banner"))
                .put("logs", new JSONObject("{'deny_send_log':true,'log_err_avb':false}"))
                .put("offers", new JSONObject("{'present':{'active':true,'time':0,'cnt':3},'network':{'active':true,'ver':7,'cnt':2}}"));
        sets.getJSONObject("ocr_server").getJSONArray("hosts").put(new JSONObject("{'ip':'127.0.0.1','port':9002}"));
        // An accepted settings file is deleted.
        assertFalse(apply(sets, 0).exists());
        assertEquals(3, prefs.getInt("sets_ver", 0));
        // Hosts become loc_ipN as ip:port in array order: the bundled host fills slot 0 and the
        // added 9002 host slot 1. An unused slot holds an empty string, not null.
        assertEquals("127.0.0.1:8766", prefs.getString("loc_ip0", null));
        assertEquals("127.0.0.1:9002", prefs.getString("loc_ip1", null));
        assertEquals("", prefs.getString("loc_ip2", null));
        assertTrue(prefs.getBoolean("deny_send_log", false));
        assertEquals(3, Utils.getHalyavaCount(app));
        // The network offer {active:true, ver:7, cnt:2} is stored as t:007:2, that is a t/f flag,
        // the version padded to three digits, then the count.
        assertEquals("t:007:2", prefs.getString("network_offer", null));
        File file = new File(app.getFilesDir(), "spring.png");
        // The banner download is asynchronous, so the row is polled. The stored id is lower-cased
        // ("Spring" becomes "spring"), followed by the local path and the version.
        AppTestSupport.waitFor(() -> banerRows().equals("spring " + file.getPath() + " 2;"));
        assertArrayEquals(BANNER, Files.readAllBytes(file.toPath()));

        // the partner's common set
        apply("{'name':'Acme edition','ocr':{},'enrichment':{'tc':{'k':'v'}},'spec_offer':{'sale':20},"
                + "'paypro_condition':{'percent':15}}", 1);
        // Type 1 keeps the set in part_set1. enrichment.tc is stored separately in tcls_set1,
        // spec_offer in spec_offer_set, and paypro_condition.percent in pypproprc.
        JSONObject partner = new JSONObject(prefs.getString("part_set1", "{}"));
        assertEquals("Acme edition", partner.getString("name"));
        assertEquals("{\"k\":\"v\"}", prefs.getString("tcls_set1", null));
        assertEquals("{\"sale\":20}", prefs.getString("spec_offer_set", null));
        assertEquals(15, prefs.getInt("pypproprc", 0));

        // Cognito data, in the edition's data set
        assertTrue(helper.setDataToCognitoDB("push_id", "p-17"));
        assertEquals("p-17", helper.getDataFromCognitoDB("push_id"));
        assertEquals("p-17", new CognitoSyncManager(app).openOrCreateDataset("multicrm").get("push_id"));
    }

    @Test
    public void startDownloadsTheSettingsFile() throws Exception {
        // The app downloads the sets file at start, so the server runs before newProcess, and
        // sets_ver is polled until it reaches 2.
        StandInServer server = AppTestSupport.startServer(new StandInServer().setsFile("sets",
                "{'ver':2,'ocr_server':{'hosts':[{'ip':'127.0.0.1','port':9001},{'ip':'127.0.0.1','port':9002}]},"
                + "'offers':{'present':{'active':true,'time':0,'cnt':3}}}"));
        try {
            app = AppTestSupport.newProcess();
            AppTestSupport.waitFor(() -> prefs.getInt("sets_ver", 0) == 2);
            assertEquals("127.0.0.1:9001", prefs.getString("loc_ip0", null));
            assertEquals("127.0.0.1:9002", prefs.getString("loc_ip1", null));
            assertEquals(3, Utils.getHalyavaCount(app));
        } finally {
            // Stopping in finally frees the server even when a wait or an assertion fails.
            server.stop();
        }
    }

    @Test
    public void settingsRules() throws Exception {
        // Establishes ver 5 with one host on port 9001.
        apply("{'ver':5,'ocr_server':{'hosts':[{'ip':'127.0.0.1','port':9001}]}}", 0);
        // an older file is skipped, only its minValidVers is kept
        apply("{'ver':4,'minValidVers':2,'ocr_server':{'hosts':[{'ip':'127.0.0.1','port':9009}]}}", 0);
        // The ver-4 host did not replace the ver-5 one.
        assertEquals("127.0.0.1:9001", prefs.getString("loc_ip0", null));
        // minvaldvrs1 still takes the value 2 from the skipped file.
        assertEquals(2, prefs.getInt("minvaldvrs1", 0));
        // hosts without an ip or a port, or not valid, take no slot; the free slots are cleared
        apply("{'ver':5,'ocr_server':{'hosts':[{'ip':'','port':1},{'ip':'127.0.0.1'},{'ip':'bad host','port':2},"
                + "{'ip':'127.0.0.1','port':9003}]},'offers':{'present':{'active':false,'time':0,'cnt':3},"
                + "'network':{'active':true,'ver':0,'cnt':2}}}", 0);
        // The file has the same ver 5 as the stored one and is still applied. Only the fourth host
        // is valid, so it takes slot 0 and slot 1 is cleared to an empty string.
        assertEquals("127.0.0.1:9003", prefs.getString("loc_ip0", null));
        assertEquals("", prefs.getString("loc_ip1", null));
        // offers that are off give nothing
        assertEquals(0, Utils.getHalyavaCount(app));
        // Network with ver 0 is stored as f:000:0, although its active flag is true.
        assertEquals("f:000:0", prefs.getString("network_offer", null));
        // a file that is no settings file changes nothing and stays
        assertTrue(apply("<html>", 0).exists());
        assertEquals(5, prefs.getInt("sets_ver", 0));

        // a banner that can't be downloaded is not recorded; a new version of one updates its row
        String spring = new File(app.getFilesDir(), "spring.png").getPath();
        // Each banner file keeps ver 5 so it is not skipped as older.
        apply(banner("Spring", 2, "spring.png").put("ver", 5), 0);
        AppTestSupport.waitFor(() -> banerRows().equals("spring " + spring + " 2;"));
        // summer.png gets a 404 from the server, so no Summer row appears.
        apply(banner("Summer", 1, "summer.png").put("ver", 5), 0);
        // "SPRING" lower-cases to the existing row's id, so version 3 updates that row instead of
        // adding one.
        apply(banner("SPRING", 3, "spring.png").put("ver", 5), 0);
        // Poll for the update, then require exactly one row.
        AppTestSupport.waitFor(() -> banerRows().contains(" 3;"));
        assertEquals("spring " + spring + " 3;", banerRows());
    }
}
