/*
 * Stand-in for the Play Store's in-app billing service, which is not rebuilt. It sells the products
 * of stubs/catalog.tsv and answers unpaid: it owns nothing and its purchase screen comes back
 * cancelled. Only a test's own call to pay(sku) lets the next purchase of that SKU complete; the
 * SKU is then owned, with purchase data signed by the store's own key, until it is consumed.
 */
package com.android.vending;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
    static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
            ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

    final Application app;
    final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
    final Set<String> paid = new HashSet<String>();
    // SKU to its purchase data, signature and token
    final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    final KeyPair key;
    // The purchase screen last handed out: SKU and developer payload
    String[] screen;

    public PlayStore(Application app) throws Exception {
        this.app = app;
        for (String line : Files.readAllLines(Paths.get("stubs/catalog.tsv"))) {
            if (line.startsWith("#"))
                continue;
            String[] f = line.split("\t");
            catalog.put(f[0], new JSONObject().put("productId", f[0]).put("type", "inapp")
                    .put("title", f[1]).put("description", f[2]).put("price", f[3])
                    .put("price_amount_micros", Long.parseLong(f[4])).put("price_currency_code", f[5]));
        }
        key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    }

    /** Installs a store as the service that the app's billing bind reaches. */
    public static PlayStore install(Application app) throws Exception {
        PlayStore store = new PlayStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", PlayStore.class.getName()), store);
        return store;
    }

    /** The player pays for the next purchase of sku. Only a test calls this. */
    public void pay(String sku) {
        paid.add(sku);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Play can also answer OK for type subs, but this store sells only inapp products.
        return apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<String>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            if (catalog.containsKey(sku))
                details.add(catalog.get(sku).toString());
        }
        Bundle answer = response(OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) {
        if (owned.containsKey(sku))
            return response(ITEM_ALREADY_OWNED);
        if (!catalog.containsKey(sku))
            return response(ITEM_UNAVAILABLE);
        screen = new String[] {sku, developerPayload};
        Intent purchaseScreen = new Intent("com.android.vending.billing.PURCHASE")
                .setPackage("com.android.vending").putExtra("sku", sku);
        Bundle answer = response(OK);
        answer.putParcelable("BUY_INTENT",
                PendingIntent.getActivity(app, 0, purchaseScreen, PendingIntent.FLAG_IMMUTABLE));
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type,
            String continuationToken) {
        // continuationToken is ignored, and every owned item comes in one answer with no
        // INAPP_CONTINUATION_TOKEN, where Play splits long lists.
        Bundle answer = response(OK);
        ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
            if (purchase.getValue()[2].equals(purchaseToken)) {
                owned.remove(purchase.getKey());
                return OK;
            }
        }
        return ITEM_NOT_OWNED;
    }

    /**
     * When the activity has started the store's purchase screen, the screen comes back to the
     * activity's onActivityResult with the request code it was started with. False when there is
     * none to answer.
     */
    public boolean answerPurchaseScreen(Activity activity) throws JSONException,
            GeneralSecurityException {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        if (request == null || screen == null)
            return false;
        String sku = screen[0], token = UUID.randomUUID().toString();
        String payload = screen[1];
        screen = null;
        Intent data = new Intent();
        if (!paid.remove(sku)) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_CANCELED, data);
            return true;
        }
        String purchase = new JSONObject().put("orderId", "GPA." + UUID.randomUUID())
                .put("packageName", activity.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", payload).put("purchaseToken", token)
                .toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(key.getPrivate());
        signer.update(purchase.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        owned.put(sku, new String[] {purchase, signature, token});
        data.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", purchase)
                .putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, data);
        return true;
    }

    static Bundle response(int code) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", code);
        return answer;
    }
}
