/*
 * STAND-IN for the Play store's in-app billing service (the IInAppBillingService binder that the
 * store app serves to com.anjlab.android.iab.v3.BillingProcessor), for tests and the start
 * command under Robolectric. It answers as a store where nothing has been paid: billing is
 * supported, no purchase is owned, every asked product has sku details, and a buy intent can be
 * had. A product becomes owned only through a test's own call: completePurchase() (the user
 * finished the store's purchase screen) or markOwned() (a purchase made earlier).
 */
package it.synotix.fenophoto.standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The stand-in store. {@link #install(Application)} makes Robolectric hand it to the library's
 * bindService call.
 */
public class BillingStore extends IInAppBillingService.Stub {

    /** What BillingProcessor binds: this action, in the store's package. */
    public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String STORE_PACKAGE = "com.android.vending";
    /** Action of the store purchase screen the buy intent opens. */
    public static final String PURCHASE_ACTION = "com.android.vending.billing.PURCHASE";
    /**
     * Request code BillingProcessor 1.0.44 passes to startIntentSenderForResult, and the only one
     * its handleActivityResult accepts.
     */
    public static final int PURCHASE_FLOW_REQUEST_CODE = 32459;

    // store answers (the library's Constants)
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final String INAPP = "inapp";
    private static final String SUBS = "subs";

    private final Context context;
    private final KeyPair keys;
    private final AtomicLong orders = new AtomicLong();
    /** Owned purchases by product id: the purchase data JSON, its signature and its type. */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();

    // the last buy intent handed out and not yet completed
    private String buyProductId;
    private String buyType;
    private String buyPackage;
    private String buyPayload;

    private static class Purchase {
        final String type;
        final String data;
        final String signature;
        final String token;
        final String packageName;

        Purchase(String type, String data, String signature, String token, String packageName) {
            this.type = type;
            this.data = data;
            this.signature = signature;
            this.token = token;
            this.packageName = packageName;
        }
    }

    public BillingStore(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            keys = gen.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Creates a store and makes Robolectric connect it to bindService calls for the library's
     * bind intent (action BIND_ACTION, package STORE_PACKAGE). Call it before the activity that
     * creates the BillingProcessor is created.
     */
    public static BillingStore install(Application app) {
        BillingStore store = new BillingStore(app);
        Intent bind = new Intent(BIND_ACTION);
        bind.setPackage(STORE_PACKAGE);
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(STORE_PACKAGE, "com.android.vending.billing.InAppBillingService"), store);
        return store;
    }

    /**
     * The base64 X.509 public key whose private half signs the purchase data (SHA1withRSA), i.e.
     * what a licence key would be for this store. The app passes no licence key, so the library
     * does not check signatures; the key is here for a test that wants to.
     */
    public String publicKeyBase64() {
        return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    // ---- test calls ----

    /**
     * The user completes the store's purchase screen for the last buy intent: the product becomes
     * owned, and the returned Intent is the activity-result data the store hands back (deliver it
     * with Activity.RESULT_OK and PURCHASE_FLOW_REQUEST_CODE).
     */
    public synchronized Intent completePurchase() {
        if (buyProductId == null) {
            throw new IllegalStateException("no buy intent was asked for");
        }
        Purchase p = newPurchase(buyProductId, buyType, buyPackage, buyPayload);
        owned.put(buyProductId, p);
        buyProductId = null;
        buyType = null;
        buyPackage = null;
        buyPayload = null;

        Intent data = new Intent();
        data.putExtra("RESPONSE_CODE", RESULT_OK);
        data.putExtra("INAPP_PURCHASE_DATA", p.data);
        data.putExtra("INAPP_DATA_SIGNATURE", p.signature);
        return data;
    }

    /** A managed product bought earlier by this app, so getPurchases reports it. */
    public synchronized void markOwned(String productId) {
        owned.put(productId, newPurchase(productId, INAPP, context.getPackageName(), ""));
    }

    public synchronized boolean isOwned(String productId) {
        return owned.containsKey(productId);
    }

    /** Product of the last buy intent not yet completed, or null. */
    public synchronized String pendingProductId() {
        return buyProductId;
    }

    /** Developer payload of the last buy intent not yet completed, or null. */
    public synchronized String pendingPayload() {
        return buyPayload;
    }

    private Purchase newPurchase(String productId, String type, String packageName, String payload) {
        String token = UUID.randomUUID().toString().replace("-", "");
        long n = orders.incrementAndGet();
        JSONObject json = new JSONObject();
        try {
            json.put("orderId", String.format("GPA.0000-0000-0000-%05d", n % 100000));
            json.put("packageName", packageName);
            json.put("productId", productId);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("developerPayload", payload == null ? "" : payload);
            json.put("purchaseToken", token);
            if (SUBS.equals(type)) {
                json.put("autoRenewing", true);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        String data = json.toString();
        return new Purchase(type, data, sign(data), token, packageName);
    }

    private String sign(String data) {
        try {
            Signature s = Signature.getInstance("SHA1withRSA");
            s.initSign(keys.getPrivate());
            s.update(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(s.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean knownType(String type) {
        return INAPP.equals(type) || SUBS.equals(type);
    }

    private static Bundle response(int code) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", code);
        return b;
    }

    // ---- IInAppBillingService ----

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && knownType(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!knownType(type) || skus == null) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject json = new JSONObject();
            try {
                json.put("productId", sku);
                json.put("type", type);
                json.put("title", sku);
                json.put("description", sku);
                json.put("price", "€1.99");
                json.put("price_amount_micros", 1990000L);
                json.put("price_currency_code", "EUR");
                if (SUBS.equals(type)) {
                    json.put("subscriptionPeriod", "P1M");
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            details.add(json.toString());
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("DETAILS_LIST", details);
        return b;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        if (!knownType(type) || sku == null || sku.isEmpty()) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        if (owned.containsKey(sku)) {
            return response(RESULT_ITEM_ALREADY_OWNED);
        }
        buyProductId = sku;
        buyType = type;
        buyPackage = packageName;
        buyPayload = developerPayload;

        Intent screen = new Intent(PURCHASE_ACTION);
        screen.setPackage(STORE_PACKAGE);
        screen.putExtra("productId", sku);
        screen.putExtra("type", type);
        screen.putExtra("developerPayload", developerPayload);
        PendingIntent pending = PendingIntent.getActivity(context, PURCHASE_FLOW_REQUEST_CODE, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Bundle b = response(RESULT_OK);
        b.putParcelable("BUY_INTENT", pending);
        return b;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        if (!knownType(type)) {
            return response(RESULT_DEVELOPER_ERROR);
        }
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (Map.Entry<String, Purchase> e : owned.entrySet()) {
            Purchase p = e.getValue();
            if (p.type.equals(type) && p.packageName.equals(packageName)) {
                items.add(e.getKey());
                data.add(p.data);
                signatures.add(p.signature);
            }
        }
        Bundle b = response(RESULT_OK);
        b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return b;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, Purchase> e : owned.entrySet()) {
            if (e.getValue().token.equals(purchaseToken) && INAPP.equals(e.getValue().type)) {
                owned.remove(e.getKey());
                return RESULT_OK;
            }
        }
        return RESULT_ITEM_NOT_OWNED;
    }

    // The calls below have no caller in the app; the store answers them as one without the
    // newer API versions would, so the library falls back to the calls above.

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
                                            String type, String developerPayload) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type,
                                          String developerPayload, Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken,
                                     Bundle extraParams) {
        return response(RESULT_BILLING_UNAVAILABLE);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_BILLING_UNAVAILABLE;
    }
}
