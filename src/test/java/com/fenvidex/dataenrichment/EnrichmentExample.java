/*
 * Runnable example rather than an assertion. It starts a server holding one record for each of two
 * providers, points DataEnrichment at /enrich for both, launches one lookup by e-mail and prints
 * the merged answer from whichever callback fires. The server is stopped in finally, even when the
 * wait times out.
 */
package com.fenvidex.dataenrichment;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Example: two providers (the stand-in server's, answering from the records it is started with)
 * are asked about one e-mail address and their answers are merged. Not a test: README's command
 * runs it with -Dtest=EnrichmentExample.
 */
@RunWith(RobolectricTestRunner.class)
public class EnrichmentExample {

    @Test
    public void mergeTwoProviders() throws Exception {
        // The query's address appears in both records' emails, so each provider answers with its
        // whole record: firstname and title from people, company from companies.
        StandInServer server = new StandInServer()
                .enrichRecord("people", "{\"emails\":[\"ann@acme.example\"],\"firstname\":[\"Ann\"],\"title\":[\"CTO\"]}")
                .enrichRecord("companies", "{\"emails\":[\"ann@acme.example\",\"info@acme.example\"],\"company\":[\"Acme Ltd\"]}")
                .start(0, 0, 0);
        try {
            DataEnrichment enrichment = new DataEnrichment(RuntimeEnvironment.getApplication());
            // Both providers share one URL, and the server picks records by the request's provider
            // field, so these names must match those given to enrichRecord.
            enrichment.addProvider("people", server.gatewayUrl() + "enrich");
            enrichment.addProvider("companies", server.gatewayUrl() + "enrich");
            String query = "{\"email\":[\"ann@acme.example\"]}";
            CompletableFuture<String> merged = new CompletableFuture<>();
            enrichment.launchFindData(query, new IDataEnrichmentResult() {
                public void onResult(int id, String result) { merged.complete(result); }
                public void onError(int id, String error) { merged.complete("error: " + error); }
                public void onDontFind(int id) { merged.complete("nothing found"); }
            });
            System.out.println("Query:  " + query);
            // Blocks until the first callback completes the future, and throws TimeoutException if
            // none does within 30 seconds.
            System.out.println("Merged: " + merged.get(30, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
    }
}
