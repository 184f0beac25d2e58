/*
 * Reads one product's store listing from its JSON into plain fields, which the getters return
 * unchanged.
 */
package com.calnolin.BillingHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as the store lists it, read from the JSON of getSkuDetails' DETAILS_LIST.
 */
public class SkuDetails {
    String mSku;
    String mPrice;
    long mPriceAmountMicros;
    String mPriceCurrencyCode;
    String mTitle;
    String mDescription;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        // Only productId is required; a missing text field becomes an empty string, and a missing
        // micros amount becomes 0.
        mSku = o.getString("productId");
        mPrice = o.optString("price");
        // The price in millionths of the currency unit, so $0.99 arrives as 990000.
        mPriceAmountMicros = o.optLong("price_amount_micros");
        mPriceCurrencyCode = o.optString("price_currency_code");
        mTitle = o.optString("title");
        mDescription = o.optString("description");
    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public long getPriceAmountMicros() {
        return mPriceAmountMicros;
    }

    public String getPriceCurrencyCode() {
        return mPriceCurrencyCode;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }
}
