/*
 * Parses one purchase's JSON for its SKU and token, keeping the JSON text and the signature
 * unchanged for whoever checks or forwards the receipt.
 */
package com.calnolin.BillingHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item: the store's purchase data (JSON) and its signature, kept as given.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // productId is required, so a missing one throws JSONException, which IabHelper turns into
        // a bad-response result; a missing purchaseToken becomes an empty string.
        mSku = o.getString("productId");
        mToken = o.optString("purchaseToken");
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }
}
