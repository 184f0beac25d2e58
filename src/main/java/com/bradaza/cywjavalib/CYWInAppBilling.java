/*
 * Connects in-app billing to native code through one static billing helper. The helper is set up
 * first, then used to query products, buy, restore and consume them through asynchronous
 * listeners. The listeners store their results in static fields: the inventory, a map of purchases
 * keyed by SKU, two price maps and a currency code. Results reach native code through wrapper
 * methods that post each native call onto the UI thread of the activity from CYWUtil; receipts go
 * with a small JSON price summary. ConnectionEstablished, set by setup, decides whether queries,
 * purchases and restores start, and the getters read only what the last product query stored.
 */
package com.bradaza.cywjavalib;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.calnolin.BillingHelper.IabHelper;
import com.calnolin.BillingHelper.IabResult;
import com.calnolin.BillingHelper.Inventory;
import com.calnolin.BillingHelper.Purchase;
import com.calnolin.BillingHelper.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CYWInAppBilling {

    /**
     * The single helper used by every billing call; it is created in SetupInappBilling and set to
     * null by DisposeBilling, so methods that use it without a null check need setup to have run
     * first.
     */
    static IabHelper mHelper;
    /**
     * Set only by a successful product-details query; while it is null the getters report nothing
     * loaded and IsItemPurchased returns false.
     */
    static Inventory productInventory;
    /**
     * Counts setup retries in SetupInappBilling; it is only ever incremented, so the retry limit
     * applies across all setup calls.
     */
    static int tryCount;
    /**
     * Holds the result of the latest setup attempt, written by each of the three setup listeners
     * in this class.
     */
    static boolean ConnectionEstablished;
    /**
     * Purchases keyed by SKU, so a later purchase of the same SKU replaces the earlier one;
     * ConsumePurchase looks up the purchase to consume here.
     */
    static Map<String,Purchase> purchases =new HashMap<>();
    /**
     * SKU to price in whole currency units, kept as text built from the micro amount.
     */
    static Map<String,String> priceMap =new HashMap<>();
    static Map<String,String> priceMapLocal =new HashMap<>();
    /**
     * Empty until a product query stores the code of its first SKU.
     */
    static String currency = "";

	/**
	 * Developer payload sent with every purchase flow started by MakePurchase.
	 */
	static final String PAY_LOAD = "bvnxznzjs8734rbncxx10973n4cnbxzk9312zx7x6478tcxbn398712mmxz7347n0cx48-" +
			"3xc345743nncugtmnc74865v";

    // Listener that's called when we finish querying the product details and the items we own
    static IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // On success the inventory is replaced and both price maps are rebuilt, then each owned
        // purchase is sent as a receipt, and only after that is the loaded callback posted.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                ProductsLoadFailedCallBack(result.getMessage());
            }
            else
            {
                // Must be stored before the receipt loop, because ProductReceiptAdapterCallBack
                // reads productInventory to build its price summary.
                productInventory = inventory;
                List<String>productMap=inventory.getAllSkus();
                // Cleared so that SKUs missing from this query do not keep prices from an earlier
                // one.
                priceMap.clear();
                priceMapLocal.clear();
                for(int i=0;i<productMap.size();i++)
                {
                    String productID=productMap.get(i);
                    // Only one currency code is kept for all SKUs, and it is taken from the first
                    // SKU in the list.
                    if(i==0)
                    {
                        SkuDetails details = inventory.getSkuDetails(productMap.get(i));
                        currency = details.getPriceCurrencyCode();
                    }
                    // Micros are divided by 1000000f, so 1990000 micros becomes the text "1.99".
                    String price =  "" + inventory.getSkuDetails(productID).getPriceAmountMicros()/1000000f;
                    priceMap.put(productID,price);
                    priceMapLocal.put(productID,inventory.getSkuDetails(productID).getPrice());
                }
                // The purchases map is not cleared here, so entries from earlier queries stay
                // unless a new purchase for the same SKU replaces them.
                List<Purchase>purchase=inventory.getAllPurchases();
                for(Purchase p:purchase)
                {
                    purchases.put(p.getSku(),p);
                    String SignedData=p.getOriginalJson();
                    String Signature=p.getSignature();
                    ProductReceiptAdapterCallBack(p.getSku(),SignedData,Signature);

                }
                ProductsLoadedCallBack();
            }

        }
    };

    /**
     * Handles the end of a purchase flow. A success stores the purchase and sends its receipt; the
     * purchased callback is only sent later, after a consume succeeds.
     */
    static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, final Purchase purchase)
        {
            if (result.isFailure())
            {
                Log.v("IAB","Fail Response "+result.getResponse());
                // Responses 1 and -1005 are reported as a cancellation; response 7 starts a
                // restore; any other failure is reported as a purchase failure with the helper's
                // description.
                if(result.getResponse()==1|result.getResponse()==-1005)
                {
                    // The purchase flow was cancelled
                    ProductPurchaseCancelledCallBack(IabHelper.getResponseDesc(result.getResponse()));
                }
                else if(result.getResponse()==7)
                {
                    ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CYWUtil.GetInstance().GetContext(),"Restoring Purchase",Toast.LENGTH_SHORT).show();
                        }
                    });
                    // The restore's results arrive through mGotPurchasedItemsInventoryListener,
                    // not through a purchase callback.
                    GetPurchasedItems();
                }
                else
                {
                    ProductPurchaseFailedCallBack(IabHelper.getResponseDesc(result.getResponse()));
                }
            }
            else      // on successfull purchase
            {
                Log.v("IAB","Success Response "+result.getResponse());
                // Storing the purchase lets ConsumePurchase find it by SKU later.
                purchases.put(purchase.getSku(),purchase);
                String SignedData=purchase.getOriginalJson();
                String Signature=purchase.getSignature();
                ProductReceiptAdapterCallBack(purchase.getSku(),SignedData,Signature);
            }

        }
    };

    // Called when querying the purchased items is complete
    static IabHelper.QueryInventoryFinishedListener mGotPurchasedItemsInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        // Handles the restore query: on failure it shows the message as a toast and reports a
        // restore failure; on success it sends each owned purchase as a receipt.
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory)
        {

            if (result.isFailure()) {
                // handle error here.
                final String message=result.getMessage();
                ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CYWUtil.GetInstance().GetContext(),message,Toast.LENGTH_SHORT).show();
                    }
                });
                ProductRestoreFailedCallBack("Failed Querying Purchased Items");
                return;
            }
            else if(inventory!=null)
            {
                List<Purchase>purchase=inventory.getAllPurchases();
                // Set on the first purchase in the loop, so an inventory with no purchases
                // produces the "No Item to restore" failure instead.
                Boolean restored=false;
                for(Purchase p:purchase)
                {
                    purchases.put(p.getSku(),p);
                    String SignedData=p.getOriginalJson();
                    String Signature=p.getSignature();
                    ProductReceiptAdapterCallBack(p.getSku(),SignedData,Signature);
                    restored=true;
                }
                if(!restored)
                {
                    ProductRestoreFailedCallBack("No Item to restore");
                }
                // Nothing further is reported after a restore that sends receipts; native code
                // learns of it only through those receipts.
                return;
            }
            else
            {
                ProductRestoreFailedCallBack("Failed Querying Purchased Items");
                return;
            }
        }
    };

    // Called when consumption is complete
    static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // Removes the SKU from the purchases map and from the inventory before the result is
        // checked. Whatever the result, IsItemPurchased then returns false for that SKU until the
        // next inventory query.
        public void onConsumeFinished(final Purchase purchase, IabResult result) {
            purchases.remove(purchase.getSku());
            productInventory.erasePurchase(purchase.getSku());
            if (result.isSuccess())
            {
                // This is the only place the purchased callback is sent.
                ProductPurchasedCallBack(purchase.getSku());
            }
            else
            {
                ProductPurchaseFailedCallBack("Consume Failed");
            }
        }
    };

    /**
     * The callback wrappers below all post their native call to the UI thread, so native code
     * receives every billing event on that thread; their parameters are final so the Runnable can
     * capture them.
     */
    private static void ProductsLoadedCallBack()
    {
        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {nativeProductsLoadedCallBack();}
        });
    }
    private static void ProductsLoadFailedCallBack(final String ErrMessage)
    {
        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {nativeProductsLoadFailedCallBack(ErrMessage);}
        });
    }
    private static void ProductPurchasedCallBack(final String productid)
    {
        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {nativeProductPurchasedCallBack(productid);}
        });
    }
    private static void ProductPurchaseFailedCallBack(final String Message)
    {
        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {nativeProductPurchaseFailedCallBack(Message);}
        });
    }

    private static void ProductPurchaseCancelledCallBack(final String Message)
    {
        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {nativeProductPurchaseCancelledCallBack(Message);}
        });
    }

    private static void ProductRestoreFailedCallBack(final String Message)
    {
        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {nativeProductRestoreFailedCallBack(Message);}
        });
    }

    /**
     * Builds {"receipt":{"Currency":...,"Price":...,"PriceMicro":...}} from the SKU's details in
     * the last product query. It uses "Not Loaded" for all three values when no query has
     * finished, then posts the native call with the receipt data, its signature and this JSON.
     */
    private static void ProductReceiptAdapterCallBack(String product,String reciept,String signature)
    {
        final String ReceiptInfo;
        final String productID=product;
        final String RecieptData=reciept;
        final String RecieptSignature=signature;

        JSONObject infoObject = new JSONObject();
        JSONObject recieptList= new JSONObject();
        if(productInventory!=null)
        {
            // The details come from the last product query, so a SKU absent from that query has no
            // details here.
            SkuDetails details = productInventory.getSkuDetails(product);
            try {
                infoObject.put("Currency",details.getPriceCurrencyCode());
                infoObject.put("Price",details.getPrice());
                infoObject.put("PriceMicro",details.getPriceAmountMicros());
                recieptList.put("receipt",infoObject);
            } catch (JSONException e) { e.printStackTrace();}
        }
        else
        {
            try {
                infoObject.put("Currency","Not Loaded");
                infoObject.put("Price","Not Loaded");
                infoObject.put("PriceMicro","Not Loaded");
                recieptList.put("receipt",infoObject);
            } catch (JSONException e) { e.printStackTrace();}
        }
        // If a put throws, the exception is printed and the object built so far is sent; if the
        // first put fails, that is an empty object.
        ReceiptInfo=recieptList.toString();

        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                nativeProductReceiptAdapterCallBack(productID,RecieptData,RecieptSignature,ReceiptInfo);}
        });
    }

    /**
     * These native methods are implemented outside Java, and in this class only the wrapper
     * methods above call them.
     */
    public static native void nativeProductsLoadedCallBack();
    public static native void nativeProductsLoadFailedCallBack(String sErrMessage);
    public static native void nativeProductPurchasedCallBack(String sProductId);
    public static native void nativeProductPurchaseFailedCallBack(String sErrMessage);
    public static native void nativeProductPurchaseCancelledCallBack(String sErrMessage);
    public static native void nativeProductRestoreFailedCallBack(String sErrMessage);
    public static native void  nativeProductReceiptAdapterCallBack(String product,String reciept,String signature,String ReceiptInfoList);

    /**
     * Description:  SetupInappBilling
     */
    public static void SetupInappBilling()
    {
        // Creates a new helper from the context and the public key returned by CYWUtil, replacing
        // any helper made earlier.
        mHelper=new IabHelper(CYWUtil.GetInstance().GetContext(),CYWUtil.GetInstance().GetBase64EncodedPublicKey());
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                ConnectionEstablished=result.isSuccess();
                if(!ConnectionEstablished)
                {
                    // With tryCount starting at 0, the counter passes this check at 0 through 5,
                    // so one call allows up to six retries after the first attempt; each retry
                    // creates a new helper.
                    if(tryCount<=5)
                    {
                        tryCount++;
                        SetupInappBilling();
                    }
                }
            }
        });
    }

    /**
     * Description:  EnableDebugLogging on platform
     */
    public static void EnableDebugLogging(boolean bEnabled)
    {
        // The null check lets this run before setup or after DisposeBilling without effect.
        if(mHelper!=null)
        {
            mHelper.enableDebugLogging(bEnabled);
        }
    }

    /**
     * Description:  Pass ActivityResult to InAppBilling Plugin
     */
    public static boolean OnActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns true when the helper did not handle the result and false when it did.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            return true;
        return false;
    }

    /**
     * Description:  QueryProductDetails
     */
    public static void QueryProductDetails(final String [] _productList)
    {
        // When not connected it tries setup once more and, if that succeeds, calls itself again.
        // If setup fails it only shows a toast, and no native callback is sent.
        if(ConnectionEstablished)
        {
            // The array is copied into a list for queryInventoryAsync.
            final List<String> productList=new ArrayList<String>();
            for(int i=0;i<_productList.length;i++)
            {
                productList.add(_productList[i]);
            }

            ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The true argument requests details for productList, and the result goes
                        // to mQueryFinishedListener. If the helper is busy, the exception is only
                        // printed and native code gets no callback.
                        mHelper.queryInventoryAsync(true,productList,null, mQueryFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        else {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    ConnectionEstablished = result.isSuccess();
                    if (ConnectionEstablished) {
                        QueryProductDetails(_productList);
                    } else {
                        ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(CYWUtil.GetInstance().GetContext(),"Please check your connection with Google Play",Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
        }

    }

    /**
     * Description:  IsProductInventoryEmpty
     */
    public static boolean IsProductInventoryEmpty()
    {
        // Returns true only until the first successful product query, even if that query returned
        // no SKUs.
        if(productInventory==null)
            return true;
        return false;
    }

    /**
     * Description:  Get ProductCount
     */
    public static int GetProductCount()
    {
        // Returns 0 when no query has finished, so it cannot tell "not loaded" from "no products".
        if(productInventory!=null)
        return productInventory.getSkuSize();
        return 0;
    }

    /**
     * Description:  ProductExist
     */
    public static boolean ProductExist(String SKU)
    {
        if(productInventory!=null) {
            if (productInventory.hasDetails(SKU))
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Description:  GetPrice
     */
    public static String GetPrice(String SKU)
    {
        // "NOT AVAILABLE" is returned both when nothing is loaded and when the SKU has no details,
        // and the same holds for GetDescription and GetTitle.
        if(productInventory!=null) {
            if (productInventory.hasDetails(SKU))
                return productInventory.getSkuDetails(SKU).getPrice();
            else
                return "NOT AVAILABLE";
        }
        return "NOT AVAILABLE";
    }

    /**
     * Description:  GetDescription
     */
    public static String GetDescription(String SKU)
    {
        if(productInventory!=null) {
            if (productInventory.hasDetails(SKU))
                return productInventory.getSkuDetails(SKU).getDescription();
            else
                return "NOT AVAILABLE";
        }
        return "NOT AVAILABLE";
    }

    /**
     * Description:  GetTitle
     */
    public static String GetTitle(String SKU)
    {
        if(productInventory!=null) {
            if (productInventory.hasDetails(SKU))
                return productInventory.getSkuDetails(SKU).getTitle();
            else
                return "NOT AVAILABLE";
        }
        return "NOT AVAILABLE";
    }

    /**
     * Description:  GetLocalPrice
     */
    public static String GetLocalPrice(String SKU)
    {
        // Returns the unit price text built from micros, for example "1.99", and has no currency
        // symbol; the store's formatted price comes from GetPriceLocalSymbol.
        if(priceMap!=null) {
            if (priceMap.containsKey(SKU))
                return priceMap.get(SKU);
            else
                return "NOT AVAILABLE";
        }
        return "NOT AVAILABLE";
    }

    /**
     * Description:  GetPriceLocalSymbol
     */
    public static String GetPriceLocalSymbol(String SKU)
    {
        // Reads the formatted price string that the store gives for the SKU, as stored by the last
        // product query.
        if(priceMapLocal!=null) {
            if (priceMapLocal.containsKey(SKU))
                return priceMapLocal.get(SKU);
            else
                return "NOT AVAILABLE";
        }
        return "NOT AVAILABLE";
    }

    /**
     * Description:  GetCurrencyCode
     */
    public static String GetCurrencyCode(String SKU)
    {
        // Returns the single code stored by the product query, whatever SKU is passed.
        if(currency!="")
            return currency;
        return "NOT AVAILABLE";
    }

    /**
     * Description:  Purchase a Product
     */
    public static void MakePurchase(final String APP_ID)
    {
        // When not connected it reports a cancellation with "Billing Unavailable" and starts
        // nothing.
        if(ConnectionEstablished)
        {
            // An owned SKU starts a restore instead of a new purchase flow, so its receipt is sent
            // again.
            if(IsItemPurchased(APP_ID)) // already owned
            {
                ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(CYWUtil.GetInstance().GetContext(),"Restoring Purchase",Toast.LENGTH_SHORT).show();
                    }
                });
                GetPurchasedItems();
            }
            else  // not owned yet
            {
                ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Starts the purchase flow with request code 10001 and the payload,
                            // and the outcome is delivered to mPurchaseFinishedListener.
                            mHelper.launchPurchaseFlow(((CYWActivity)CYWUtil.GetInstance().GetContext()),
                                    APP_ID, 10001, mPurchaseFinishedListener, PAY_LOAD);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            // A busy helper is reported to native code as a cancelled purchase.
                            ProductPurchaseCancelledCallBack("Billing Error");
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        else
        {
            ProductPurchaseCancelledCallBack("Billing Unavailable");
        }
    }

    /**
     * Description:  Get ALL Purchased Items. (The products which was purchased before via same Account)
     */
    public static void GetPurchasedItems()
    {
        if(ConnectionEstablished)
        {
            ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a SKU list this asks only for what the account owns, and the
                        // result goes to mGotPurchasedItemsInventoryListener.
                        mHelper.queryInventoryAsync(mGotPurchasedItemsInventoryListener );
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        ProductRestoreFailedCallBack("Failed Querying Purchased Items");
                        e.printStackTrace();
                    }
                }
            });
        }
        else
        {
            // Being disconnected is reported as a restore failure; unlike QueryProductDetails, no
            // setup is tried here.
            ProductRestoreFailedCallBack("Failed Querying Purchased Items");
        }
    }

    /**
     * Description:  Get And Restore ALL Purchased Items. (The products which was purchased before via same Account)
     *               Same as GetPurchasedItems.
     */
    public static void GetAndRestorePurchasedItems()
    {
        GetPurchasedItems();
    }

    public static void ReconnectOnResume()
    {
        // Starts setup again only when the helper's setup flag is false; mHelper must be non-null,
        // so this must not run after DisposeBilling.
        if(!mHelper.mSetupDone)
        {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                public void onIabSetupFinished(IabResult result) {
                    ConnectionEstablished=result.isSuccess();
                }
            });
        }
    }


    /**
     * Description:  Check if Product Has been Purchased
     */
    public static boolean IsItemPurchased(String productToCheck)
    {
        boolean bPurchased=false;
        if(productInventory!=null)
        {
            // Reads from the last product or consume update of the inventory, not from the
            // purchases map.
            bPurchased=productInventory.hasPurchase(productToCheck);
        }
        return bPurchased;
    }

    /**
     * Description:  Consume Purchase
     */
    public static void ConsumePurchase(final String product)
    {
        // Does nothing, and sends no callback, when not connected or when no product query has
        // finished.
        if(ConnectionEstablished && productInventory!=null)
        {
            ((CYWActivity)CYWUtil.GetInstance().GetContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The purchase comes from the purchases map, which is filled by queries
                        // and successful purchases; the result arrives in
                        // mConsumeFinishedListener.
                        mHelper.consumeAsync(purchases.get(product), mConsumeFinishedListener);
                    } catch (IabHelper.IabAsyncInProgressException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Description:  Check if Billing is Connected
     */
    public static boolean IsConnectionEstablished()
    {
        // Shows only the latest setup result; it does not check the connection again.
        return ConnectionEstablished;
    }

    /**
     * Description:  Dispose the Billing
     */
    public static void DisposeBilling()
    {
        try
        {
            // Any exception from dispose is printed and ignored, and the helper is set to null
            // either way.
            if (mHelper != null) mHelper.dispose();
        }
        catch(Exception e){e.printStackTrace();}
        // After this, SetupInappBilling must run again before any method that uses the helper
        // without a null check.
        mHelper = null;
    }
}
