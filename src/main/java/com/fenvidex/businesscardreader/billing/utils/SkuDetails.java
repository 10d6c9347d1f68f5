/*
 * Wraps one credit pack's JSON text: the constructor parses it once to pull out the price in
 * micros, and throws JSONException if the text is not a JSON object.
 */
package com.fenvidex.businesscardreader.billing.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one credit pack, built from its JSON: {"productId":..,"price_amount_micros":..}.
 * toString() gives the JSON back.
 */
public class SkuDetails {
    private final String mJson;
    private final long mPriceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        mJson = json;
        JSONObject o = new JSONObject(json);
        // An absent or non-numeric price falls back to 0 micros.
        mPriceAmountMicros = o.optLong("price_amount_micros", 0);
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    @Override
    public String toString() {
        return mJson;
    }
}
