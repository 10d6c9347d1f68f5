/*
 * Callback that receives exactly one of three outcomes for each DataProvider run, on that run's
 * worker thread.
 */
package com.fenvidex.dataenrichment;

/**
 * Answer of one data provider run. id is the id given to DataProvider.run.
 */
public interface IDataEnrichmentResult {
    void onResult(int id, String result);

    void onError(int id, String error);

    void onDontFind(int id);
}
