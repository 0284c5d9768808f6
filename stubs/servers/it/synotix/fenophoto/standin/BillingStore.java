/*
 * STAND-IN for the Play store's in-app billing service (the IInAppBillingService binder that
 * BillingProcessor binds), for tests and the start command under Robolectric. It answers as an
 * unpaid store: billing supported, nothing owned, sku details and a buy intent for any product.
 * A product becomes owned only through completePurchase() or markOwned(). Purchases are unsigned:
 * the app passes no licence key, so the library checks no signature.
 */
package it.synotix.fenophoto.standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The stand-in store; install(Application) hands it to the library's bindService call. */
public class BillingStore extends IInAppBillingService.Stub {

    /** The only request code BillingProcessor's handleActivityResult accepts. */
    public static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    private final Application app;
    /** Owned "inapp" purchases: product id to purchase data. */
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    // the last buy intent handed out and not yet completed
    private String buyProductId;
    private String buyPayload;

    private BillingStore(Application app) {
        this.app = app;
    }

    /** Makes Robolectric bind a new store for the library; call before the billing activity starts. */
    public static BillingStore install(Application app) {
        BillingStore store = new BillingStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND")
                .setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /**
     * The user completes the purchase screen of the last buy intent: the product becomes owned;
     * returns the result data to deliver with Activity.RESULT_OK and PURCHASE_FLOW_REQUEST_CODE.
     */
    public synchronized Intent completePurchase() {
        if (buyProductId == null) {
            throw new IllegalStateException("no buy intent was asked for");
        }
        JSONObject p = own(buyProductId, buyPayload);
        buyProductId = null;
        return new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", p.toString())
                .putExtra("INAPP_DATA_SIGNATURE", "");
    }

    /** A managed product bought earlier by this app, so getPurchases reports it. */
    public synchronized void markOwned(String productId) {
        own(productId, "");
    }

    public synchronized boolean isOwned(String productId) {
        return owned.containsKey(productId);
    }

    private JSONObject own(String productId, String payload) {
        JSONObject p = json("orderId", "GPA.0000-" + (owned.size() + 1), "packageName", app.getPackageName(),
                "productId", productId, "purchaseTime", System.currentTimeMillis(), "purchaseState", 0,
                "developerPayload", payload == null ? "" : payload, "purchaseToken", UUID.randomUUID().toString());
        owned.put(productId, p);
        return p;
    }

    private static JSONObject json(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(m);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    @Override
    public int isBillingSupported(int api, String pkg, String type) {
        return 0;
    }

    @Override
    public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) {
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
            details.add(json("productId", sku, "type", type, "title", sku, "description", sku, "price", "€1.99",
                    "price_amount_micros", 1990000L, "price_currency_code", "EUR").toString());
        }
        Bundle b = response(0);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload) {
        if (owned.containsKey(sku)) {
            return response(7); // already owned
        }
        buyProductId = sku;
        buyPayload = payload;
        Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        Bundle b = response(0);
        b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, PURCHASE_FLOW_REQUEST_CODE, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int api, String pkg, String type, String token) {
        ArrayList<String> items = new ArrayList<>(), data = new ArrayList<>(), signatures = new ArrayList<>();
        if ("inapp".equals(type)) {
            items.addAll(owned.keySet());
            owned.values().forEach(p -> data.add(p.toString()));
            items.forEach(i -> signatures.add(""));
        }
        Bundle b = response(0);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int api, String pkg, String token) {
        return owned.values().removeIf(p -> p.optString("purchaseToken").equals(token)) ? 0 : 8;
    }

    // newer API calls: 3 (unavailable), so the library falls back to the calls above

    @Override
    public int stub(int api, String pkg, String type) {
        return 3;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int api, String pkg, List<String> old, String sku, String type,
                                            String payload) {
        return response(3);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int api, String pkg, String sku, String type, String payload, Bundle extras) {
        return response(3);
    }

    @Override
    public Bundle getPurchaseHistory(int api, String pkg, String type, String token, Bundle extras) {
        return response(3);
    }

    @Override
    public int isBillingSupportedExtraParams(int api, String pkg, String type, Bundle extras) {
        return 3;
    }
}
