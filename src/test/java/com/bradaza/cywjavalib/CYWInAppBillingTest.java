/*
 * Robolectric tests of CYWInAppBilling against the test PlayStore installed into the application.
 * They check the engine callbacks that NativeEngine.calls records as strings, along with toasts
 * and the plug-in's getters. Each test builds the game activity, whose CYWActivity onCreate hands
 * the context to CYWUtil, then drives billing calls and runs the main looper with settle so that
 * posted results arrive. The cases cover setup and dispose, a missing store, product loading,
 * cancelled and paid purchases, restore and consume.
 */
package com.bradaza.cywjavalib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.PlayStore;
import com.calnolin.bestbetvideopoker.BestBetVideoPoker;
import com.calnolin.engine.NativeEngine;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CYWInAppBillingTest {
    /**
     * Two products the store lists plus nope, which it does not list, so a query loads two
     * products.
     */
    static final String[] SKUS = {"chips_small", "chips_large", "nope"};
    PlayStore store;
    CYWActivity activity;

    /**
     * CYWInAppBilling keeps its state in static fields that outlive each test, so these fields and
     * the recorded calls are reset before the store and the activity are created.
     */
    @Before
    public void startWithStore() throws Exception {
        NativeEngine.calls.clear();
        CYWInAppBilling.tryCount = 0;
        CYWInAppBilling.ConnectionEstablished = false;
        CYWInAppBilling.productInventory = null;
        CYWInAppBilling.currency = "";
        store = PlayStore.install(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(BestBetVideoPoker.class).setup().get();
    }

    // Lets posted work run; the store's purchase screen answers the activity
    void settle() throws Exception {
        // Runs everything posted to the main looper, which is where IabHelper queues its work and
        // its results.
        shadowOf(Looper.getMainLooper()).idle();
        // The purchase result reaches its listener through one more post, so the looper is idled
        // again after the store answers.
        if (store.answerPurchaseScreen(activity))
            shadowOf(Looper.getMainLooper()).idle();
    }

    void loadProducts() throws Exception {
        CYWInAppBilling.SetupInappBilling();
        settle();
        CYWInAppBilling.QueryProductDetails(SKUS);
        settle();
        // Clears the loading callback so that each test's assertions see only the calls that
        // follow.
        NativeEngine.calls.clear();
    }

    void buy(String sku) throws Exception {
        CYWInAppBilling.MakePurchase(sku);
        settle();
    }

    static void assertCalls(String... calls) {
        assertEquals(Arrays.asList(calls), NativeEngine.calls);
    }

    @Test
    public void setupConnectsAndDisposeUnbinds() throws Exception {
        CYWInAppBilling.SetupInappBilling();
        CYWInAppBilling.EnableDebugLogging(true);
        // Still false before the looper runs, because the service connection arrives through the
        // looper.
        assertFalse(CYWInAppBilling.IsConnectionEstablished());
        settle();
        assertTrue(CYWInAppBilling.IsConnectionEstablished());
        CYWInAppBilling.DisposeBilling();
        assertNull(CYWInAppBilling.mHelper);
        // One unbound connection shows that dispose released the binding that setup made.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void withoutStoreSetupRetriesAndQueryOnlyShowsAToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication())
                .declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
        CYWInAppBilling.SetupInappBilling();
        settle();
        // With the bind refused, setup is tried six times in all and the connection stays down.
        assertEquals(6, CYWInAppBilling.tryCount);
        assertFalse(CYWInAppBilling.IsConnectionEstablished());

        CYWInAppBilling.QueryProductDetails(SKUS);
        settle();
        // A query without a connection only shows this toast; no product is stored and the engine
        // gets no call.
        assertEquals("Please check your connection with Google Play", ShadowToast.getTextOfLatestToast());
        assertTrue(CYWInAppBilling.IsProductInventoryEmpty());
        assertCalls();
    }

    @Test
    public void queryLoadsTheCatalogProducts() throws Exception {
        CYWInAppBilling.SetupInappBilling();
        settle();
        CYWInAppBilling.QueryProductDetails(SKUS);
        settle();
        assertCalls("nativeProductsLoadedCallBack()");
        // nope is not in the store's list, so only two products load and its price reads NOT
        // AVAILABLE.
        assertEquals(2, CYWInAppBilling.GetProductCount());
        assertEquals("$0.99", CYWInAppBilling.GetPrice("chips_small"));
        // GetLocalPrice gives the amount without the currency symbol that GetPrice includes.
        assertEquals("0.99", CYWInAppBilling.GetLocalPrice("chips_small"));
        assertEquals("$9.99", CYWInAppBilling.GetPriceLocalSymbol("chips_large"));
        assertEquals("USD", CYWInAppBilling.GetCurrencyCode("chips_large"));
        assertEquals("Large Chip Pack", CYWInAppBilling.GetTitle("chips_large"));
        assertEquals("1,000 chips", CYWInAppBilling.GetDescription("chips_small"));
        assertFalse(CYWInAppBilling.ProductExist("nope"));
        assertEquals("NOT AVAILABLE", CYWInAppBilling.GetPrice("nope"));
        assertFalse(CYWInAppBilling.IsItemPurchased("chips_small"));
    }

    @Test
    public void aPurchaseTheStoreCancelsGivesTheCancelCallback() throws Exception {
        loadProducts();
        buy("chips_small");
        // Without store.pay the store cancels the screen, and handleActivityResult turns that into
        // -1005.
        assertCalls("nativeProductPurchaseCancelledCallBack(-1005:User Cancelled)");
    }

    @Test
    public void aPaidPurchaseGivesItsReceiptAndBuyingItAgainRestoresIt() throws Exception {
        loadProducts();
        store.pay("chips_small");
        buy("chips_small");
        assertEquals(1, NativeEngine.calls.size());
        String receipt = NativeEngine.calls.get(0);
        assertTrue(receipt, receipt.startsWith("nativeProductReceiptAdapterCallBack(chips_small,{"));
        // The receipt JSON runs from the last {"receipt" to just before the closing parenthesis of
        // the recorded call.
        JSONObject info = new JSONObject(receipt.substring(receipt.lastIndexOf("{\"receipt\""),
                receipt.length() - 1)).getJSONObject("receipt");
        assertEquals("USD", info.getString("Currency"));
        assertEquals("$0.99", info.getString("Price"));
        // 990000 micros is the $0.99 price.
        assertEquals(990000, info.getLong("PriceMicro"));

        buy("chips_small");
        // Buying an item already owned shows this toast and sends the same receipt as the first
        // purchase.
        assertEquals("Restoring Purchase", ShadowToast.getTextOfLatestToast());
        assertEquals(receipt, NativeEngine.calls.get(1));
    }

    @Test
    public void restoreSendsAReceiptPerOwnedItemOrSaysThereIsNone() throws Exception {
        loadProducts();
        CYWInAppBilling.GetPurchasedItems();
        settle();
        // With nothing owned, restore reports a failure to the engine rather than making no call.
        assertCalls("nativeProductRestoreFailedCallBack(No Item to restore)");

        store.pay("chips_large");
        buy("chips_large");
        NativeEngine.calls.clear();
        // After a paid purchase, restore sends one receipt per owned item, here only chips_large.
        CYWInAppBilling.GetAndRestorePurchasedItems();
        settle();
        assertEquals(1, NativeEngine.calls.size());
        assertTrue(NativeEngine.calls.get(0).startsWith("nativeProductReceiptAdapterCallBack(chips_large,"));
    }

    @Test
    public void consumingAPurchaseTellsTheEngineAndTheStoreSellsItAgain() throws Exception {
        loadProducts();
        store.pay("chips_small");
        buy("chips_small");
        NativeEngine.calls.clear();
        CYWInAppBilling.ConsumePurchase("chips_small");
        settle();
        // A successful consume is reported to the engine as a purchase of that SKU.
        assertCalls("nativeProductPurchasedCallBack(chips_small)");

        buy("chips_small");
        // Index 1 because the consume callback is at index 0; the item is no longer owned, so an
        // unpaid buy is cancelled again.
        assertEquals("nativeProductPurchaseCancelledCallBack(-1005:User Cancelled)", NativeEngine.calls.get(1));
    }
}
