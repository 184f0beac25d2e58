/*
 * Binds to the Play Store's billing service and checks in-app billing support, then runs
 * purchases, inventory queries and consumes over the bound IInAppBillingService. startSetup must
 * finish before the other calls, because they all use mService, and only onServiceConnected sets
 * it. launchPurchaseFlow, queryInventoryAsync and consumeAsync each claim the single
 * mAsyncOperation slot through flagStartAsync. Each frees the slot before its listener hears back,
 * except that a started purchase keeps it until handleActivityResult takes the purchase screen's
 * result. Queued work and callbacks go through mHandler on the main looper, and each outcome is
 * wrapped in an IabResult.
 */
package com.calnolin.BillingHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Speaks Play's in-app billing v3 service protocol for in-app items. Results reach the listeners on
 * the UI thread after the call returns, one operation at a time. Receipts are not checked here:
 * the engine receives each one with its signature.
 */
public class IabHelper {
    // The protocol's response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    // The helper's own
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    // The protocol's Bundle keys
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID_LIST = "ITEM_ID_LIST";
    public static final String DETAILS_LIST = "DETAILS_LIST";
    public static final String BUY_INTENT = "BUY_INTENT";
    public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
    public static final String INAPP_PURCHASE_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";

    /**
     * The only product type this helper asks for; every service call here that takes a type passes
     * it.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Passed as the first argument of every service call; setup fails unless the service supports
     * this version for in-app items.
     */
    static final int API_VERSION = 3;

    /**
     * True only after the service answered isBillingSupported with OK; dispose sets it back to
     * false.
     */
    public boolean mSetupDone = false;
    boolean mDebugLog = false;
    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * Name of the operation in progress, or null when there is none; only flagStartAsync and
     * flagEndAsync write it, and its text goes into the busy exception's message.
     */
    String mAsyncOperation;
    /**
     * Request code of the last purchase screen launched; handleActivityResult uses it to recognise
     * that screen's result.
     */
    int mRequestCode;
    /**
     * Listener of the purchase in flight, kept across the activity round trip; dispose clears it,
     * so deliverPurchase's null check drops any later result.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Tied to the main looper, so every posted result and every queued query or consume runs on
     * the UI thread in the order it was posted.
     */
    final Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Thrown by flagStartAsync when a second operation starts before the first freed the slot; the
     * new operation then does no work.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Keeps only the context; binding to the service waits for startSetup.
     */
    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog)
            Log.d("IabHelper", msg);
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("Starting in-app billing setup.");
        // Android delivers both connection callbacks on the main thread.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                IabResult result;
                try {
                    // A non-zero answer, e.g. 3 for billing unavailable, leaves mSetupDone false
                    // but still reaches the listener as a failed IabResult.
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
                    result = new IabResult(response, mSetupDone ? "Setup successful."
                            : "Error checking for billing v3 support.");
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing.");
                }
                logDebug("Setup finished: " + result.getMessage());
                // Called straight from the connection callback, not posted.
                listener.onIabSetupFinished(result);
            }
        };
        // Setting the package makes the bind explicit, so only the Play Store app can take this
        // action.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // False means nothing will connect, so the connection is forgotten and dispose later skips
        // unbind. The failure is posted, so the listener still runs, after startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            mHandler.post(new Runnable() {
                public void run() {
                    listener.onIabSetupFinished(new IabResult(
                            BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                            "Billing service unavailable on device."));
                }
            });
        }
    }

    public void dispose() {
        logDebug("Disposing.");
        mSetupDone = false;
        // Unbinds only a connection that bindService accepted, because startSetup nulls a refused
        // one.
        if (mServiceConn != null)
            mContext.unbindService(mServiceConn);
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // Throws before any work if another operation holds the slot; otherwise the slot stays
        // claimed until handleActivityResult or the failure path below frees it.
        flagStartAsync("launchPurchaseFlow");
        IabResult result;
        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            // The service puts its response code inside the returned bundle, not in a separate
            // return value.
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
                // Saved before the screen starts, so handleActivityResult can match the result and
                // reach this listener.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                        new Intent(), 0, 0, 0);
                // Returns with the slot still held; the outcome arrives later through the
                // activity's onActivityResult.
                return;
            }
            result = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow");
        }
        // Each failure path frees the slot first and then posts the failed result, so the listener
        // runs after this method returns.
        flagEndAsync();
        deliverPurchase(listener, result, null);
    }

    /**
     * Takes the result of the purchase screen started by launchPurchaseFlow; false for any other
     * request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with any other request code is left untouched and reported as not handled.
        if (requestCode != mRequestCode)
            return false;
        // The purchase is over whatever its outcome, so the slot is freed before the outcome is
        // worked out.
        flagEndAsync();
        IabResult result;
        Purchase purchase = null;
        // Example: the user backs out of the screen, so resultCode is RESULT_CANCELED and the
        // result is -1005 User Cancelled; the Intent's own code is not read in that case.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
                    "Unknown purchase response.");
        } else {
            // A missing RESPONSE_CODE extra counts as OK, so then the presence of purchase data
            // alone decides success.
            int response = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (purchaseData == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in result.");
            } else {
                try {
                    // The signature may be null; Purchase stores it as given.
                    purchase = new Purchase(purchaseData, data.getStringExtra(INAPP_DATA_SIGNATURE));
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result.getMessage());
        // Uses the listener saved at launch, so the outcome reaches whoever started the purchase
        // unless dispose cleared it.
        deliverPurchase(mPurchaseListener, result, purchase);
        return true;
    }

    /**
     * Posts instead of calling directly, so results always arrive on the main thread after the
     * current call has returned; a null listener drops the result.
     */
    private void deliverPurchase(final OnIabPurchaseFinishedListener listener,
            final IabResult result, final Purchase purchase) {
        mHandler.post(new Runnable() {
            public void run() {
                if (listener != null)
                    listener.onIabPurchaseFinished(result, purchase);
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // Owned items only, with no product details.
        queryInventoryAsync(false, null, null, listener);
    }

    /**
     * Queries the owned in-app items and, with querySkuDetails, the details of those and of
     * moreItemSkus. moreSubsSkus is not used: the app sells no subscriptions.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        // The slot is claimed now, while the service calls run later on the main looper.
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            public void run() {
                Inventory inv = new Inventory();
                IabResult result;
                try {
                    result = queryPurchases(inv);
                    // Details are fetched only after the owned-items query succeeded, so the first
                    // failure is the one reported.
                    if (result.isSuccess() && querySkuDetails)
                        result = querySkuDetails(inv, moreItemSkus);
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while refreshing inventory.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE,
                            "Error parsing JSON response while refreshing inventory.");
                }
                // Freed before the listener runs, so the listener can start the next operation
                // from inside its callback.
                flagEndAsync();
                logDebug("Inventory query finished: " + result.getMessage());
                // A failed query hands over null rather than a partly filled inventory.
                listener.onQueryInventoryFinished(result, result.isSuccess() ? inv : null);
            }
        });
    }

    IabResult queryPurchases(Inventory inv) throws RemoteException, JSONException {
        Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, null);
        int response = owned.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        // Only the presence of the SKU list is checked; the data and signature lists are then read
        // side by side, entry i of one matching entry i of the other.
        if (!owned.containsKey(INAPP_PURCHASE_ITEM_LIST))
            return new IabResult(IABHELPER_BAD_RESPONSE, "getPurchases() returned no items.");
        ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
        ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
        for (int i = 0; i < purchaseData.size(); i++)
            inv.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    IabResult querySkuDetails(Inventory inv, List<String> moreSkus)
            throws RemoteException, JSONException {
        // Starts from the owned SKUs in the order they were added, then appends each extra SKU not
        // already present; e.g. owned [chips_small] and extras [chips_small, chips_large] give
        // [chips_small, chips_large].
        ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
        if (moreSkus != null) {
            for (String sku : moreSkus) {
                if (!skuList.contains(sku))
                    skuList.add(sku);
            }
        }
        // The SKU list reaches the service in a Bundle under ITEM_ID_LIST.
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList(ITEM_ID_LIST, skuList);
        Bundle skuDetails = mService.getSkuDetails(API_VERSION, mContext.getPackageName(),
                ITEM_TYPE_INAPP, querySkus);
        int response = skuDetails.getInt(RESPONSE_CODE);
        if (response != BILLING_RESPONSE_RESULT_OK)
            return new IabResult(response, "Error refreshing inventory (querying prices of items).");
        // Details come back only for SKUs the store lists, so an unknown SKU gets no entry in inv.
        for (String json : skuDetails.getStringArrayList(DETAILS_LIST))
            inv.addSkuDetails(new SkuDetails(json));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Consumes by the purchase's token, which Purchase read from the purchaseToken field.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            public void run() {
                IabResult result;
                try {
                    int response = mService.consumePurchase(API_VERSION,
                            mContext.getPackageName(), purchase.getToken());
                    // The service's code becomes the result, so any non-zero answer gives a failed
                    // result that names the SKU.
                    result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
                            ? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "Remote exception while consuming " + purchase.getSku());
                }
                // Freed before the callback, as in the inventory query.
                flagEndAsync();
                logDebug(result.getMessage());
                listener.onConsumeFinished(purchase, result);
            }
        });
    }

    /**
     * A non-null mAsyncOperation means an operation is running; its name goes into the exception
     * text.
     */
    void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null)
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        mAsyncOperation = operation;
    }

    void flagEndAsync() {
        mAsyncOperation = null;
    }

    /**
     * Pairs a code with a short name for log text and IabResult messages; e.g. 7 gives "7:Item
     * Already Owned" and an unlisted 42 gives "42:Unknown Error". Codes 2, 4, 5 and 8 have no
     * constant here, so they are matched as literals.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK: return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED: return "1:User Canceled";
            case 2: return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE: return "3:Billing Unavailable";
            case 4: return "4:Item Unavailable";
            case 5: return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR: return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED: return "7:Item Already Owned";
            case 8: return "8:Item Not Owned";
            case IABHELPER_REMOTE_EXCEPTION: return "-1001:Remote Exception";
            case IABHELPER_BAD_RESPONSE: return "-1002:Bad Response";
            case IABHELPER_SEND_INTENT_FAILED: return "-1004:Send Intent Failed";
            case IABHELPER_USER_CANCELLED: return "-1005:User Cancelled";
            case IABHELPER_UNKNOWN_PURCHASE_RESPONSE: return "-1006:Unknown Purchase Response";
            default: return code + ":Unknown Error";
        }
    }
}
