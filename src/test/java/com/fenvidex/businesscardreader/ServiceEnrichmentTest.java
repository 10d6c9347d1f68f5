/*
 * Tests DataEnrichment, which sends one query to every provider added and reports a single outcome
 * through IDataEnrichmentResult. setUp starts a server holding two records, under the names people
 * and companies, at gatewayUrl() + "enrich". Providers are added under those names. A provider
 * named down points instead at port 1 on the loopback address, so its request fails. find turns
 * the callbacks into a string through a CompletableFuture: the result JSON, "none" or "error". It
 * waits at most 20 seconds, so a callback that never comes fails the test instead of hanging it.
 */
package com.fenvidex.businesscardreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fenvidex.dataenrichment.DataEnrichment;
import com.fenvidex.dataenrichment.IDataEnrichmentResult;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ServiceEnrichmentTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.newProcess();
        server = new StandInServer()
                .enrichRecord("people", "{\"emails\":[\"ann@acme.example\"],\"phones\":[\"+1 555 0100\"],\"title\":[\"CTO\"],\"city\":\"Oslo\",\"photo\":[\"a.png\"]}")
                .enrichRecord("companies", "{\"emails\":[\"ann@acme.example\",\"info@acme.example\"],\"company\":[\"Acme\"]}")
                .start(0, 0, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** What the caller is told: the merged answer, "none" or "error". */
    private String find(String query, String... providers) throws Exception {
        DataEnrichment enrichment = new DataEnrichment(RuntimeEnvironment.getApplication());
        for (String p : providers) {
            // Every provider must be accepted. The down entry is a valid http address with nothing
            // behind it.
            assertTrue(enrichment.addProvider(p, p.equals("down") ? "http://127.0.0.1:1/enrich" : server.gatewayUrl() + "enrich"));
        }
        return find(enrichment, query);
    }

    private static String find(DataEnrichment enrichment, String query) throws Exception {
        CompletableFuture<String> told = new CompletableFuture<>();
        // Each callback completes the same future. A later complete on a finished future does
        // nothing, so only the first outcome counts.
        enrichment.launchFindData(query, new IDataEnrichmentResult() {
            public void onResult(int id, String result) { told.complete(result); }
            public void onError(int id, String error) { told.complete("error"); }
            public void onDontFind(int id) { told.complete("none"); }
        });
        return told.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void mergesTwoProvidersAnswers() throws Exception {
        JSONObject merged = new JSONObject(find("{\"email\":[\"ann@acme.example\"]}", "people", "companies"));
        assertEquals("[\"ann@acme.example\",\"info@acme.example\"]", merged.getJSONArray("emails").toString());
        assertEquals("[\"+1 555 0100\"]", merged.getJSONArray("phones").toString());
        assertEquals("[\"CTO\"]", merged.getJSONArray("title").toString());
        assertEquals("[\"Acme\"]", merged.getJSONArray("company").toString());
        // only arrays of the known keys are taken
        assertFalse(merged.has("city"));
        assertFalse(merged.has("photo"));
    }

    @Test
    public void laterQueryThatFindsNothingIsNotFound() throws Exception {
        DataEnrichment enrichment = new DataEnrichment(RuntimeEnvironment.getApplication());
        enrichment.addProvider("people", server.gatewayUrl() + "enrich");
        // The same instance is queried twice, so the first query's hit must not carry over into
        // the second answer.
        assertTrue(find(enrichment, "{\"email\":[\"ann@acme.example\"]}").contains("\"title\":[\"CTO\"]"));
        assertEquals("none", find(enrichment, "{\"email\":[\"bob@other.example\"]}"));
    }

    /**
     * The query writes the phone with brackets and the record without, yet it still matches the
     * people record, the only one with phones.
     */
    @Test
    public void enrichmentRules() throws Exception {
        // a provider without a record or out of reach does not stop the others
        assertTrue(find("{\"phone\":[\"+1 (555) 0100\"]}", "people", "companies", "down").contains("\"title\":[\"CTO\"]"));
        // nobody knows the person; no provider
        assertEquals("none", find("{\"email\":[\"bob@other.example\"]}", "people", "companies"));
        // Having no provider at all also gives none rather than an error.
        assertEquals("none", find("{\"email\":[\"ann@acme.example\"]}"));
        // a provider needs a name and an http(s) address
        DataEnrichment enrichment = new DataEnrichment(RuntimeEnvironment.getApplication());
        assertFalse(enrichment.addProvider("", server.gatewayUrl() + "enrich"));
        assertFalse(enrichment.addProvider("people", "ftp://127.0.0.1/enrich"));
    }
}
