/*
 * Collects what an inventory query found in two maps keyed by SKU. IabHelper fills the maps
 * through the package-private add methods, and callers read them through the public getters.
 */
package com.calnolin.BillingHelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What one inventory query found: the products' details and the owned purchases, by SKU.
 */
public class Inventory {
    /**
     * LinkedHashMap keeps the order entries were added, and getAllSkus and getAllPurchases return
     * them in that order; a second entry for the same SKU replaces the first.
     */
    Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    /**
     * Returns a copy, so changing the list leaves the map as it was.
     */
    public List<String> getAllSkus() {
        return new ArrayList<String>(mSkuMap.keySet());
    }

    public int getSkuSize() {
        return mSkuMap.size();
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
