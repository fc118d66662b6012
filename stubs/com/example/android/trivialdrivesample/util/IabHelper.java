// Stand-in for Google Play's billing helper (no store answers here). The store is one for the process and
// owns nothing at first; it owns a purchase only when the buy screen hands back one signed with the app's
// public key. No store screen answers here, so Android hands back RESULT_CANCELED: it answers unpaid.
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    /**
     * Cancel, missing data and a failed signature give 1, 2 and 3 here; the real helper gives
     * -1005, -1002 and -1003.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCELLED = 1;
    public static final int RESULT_NO_DATA = 2;
    public static final int RESULT_VERIFICATION_FAILED = 3;

    private static final Map<String, Purchase> sOwned = new LinkedHashMap<>();

    private final String mPublicKey;
    private boolean mDebugLog;
    private String mDebugTag;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

    public IabHelper(Context context, String base64PublicKey) {
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    private void logDebug(String msg) {
        if (mDebugLog) Log.d(mDebugTag, msg);
    }

    /**
     * Reports success at once on the caller's thread, while the real helper binds the store's
     * service first and answers from its connection.
     */
    public void startSetup(OnIabSetupFinishedListener listener) {
        logDebug("Setup finished.");
        listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
    }

    /**
     * Answers at once on the caller's thread; the real helper queries on a background thread.
     */
    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        logDebug("Owned items: " + sOwned.keySet());
        listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), new Inventory(sOwned));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (mPurchaseListener != null) throw new IllegalStateException("A purchase is still waiting for its answer.");
        logDebug("Buy screen for " + sku);
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Intent buy = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
        act.startActivityForResult(buy.putExtra("sku", sku).putExtra("developerPayload", extraData), requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(RESULT_CANCELLED, "Purchase cancelled.");
        } else if (data == null) {
            result = new IabResult(RESULT_NO_DATA, "No purchase data.");
        } else {
            String json = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            try {
                Signature verifier = Signature.getInstance("SHA1withRSA");
                verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
                verifier.update(json.getBytes(StandardCharsets.UTF_8));
                if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) purchase = new Purchase(json, signature);
            } catch (Exception e) {
                logDebug("Purchase not verified: " + e);
            }
            if (purchase != null) {
                sOwned.put(purchase.getSku(), purchase);
                result = new IabResult(RESULT_OK, "Purchase successful.");
            } else {
                result = new IabResult(RESULT_VERIFICATION_FAILED, "Purchase signature verification failed.");
            }
        }
        logDebug(result.toString());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        sOwned.remove(purchase.getSku());
        logDebug("Consumed " + purchase.getSku());
        listener.onConsumeFinished(purchase, new IabResult(RESULT_OK, "Successful consume of " + purchase.getSku()));
    }

    /**
     * Only drops the waiting purchase; the real helper also unbinds the store service.
     */
    public void dispose() {
        logDebug("Disposing.");
        mPurchaseListener = null;
    }
}
