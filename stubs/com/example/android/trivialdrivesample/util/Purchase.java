// Stand-in for Google Play's billing helper (no store answers here): one purchase, read from its JSON.
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String mOriginalJson;
    private final String mSignature;
    private final JSONObject mData;

    public Purchase(String originalJson, String signature) throws JSONException {
        mOriginalJson = originalJson;
        mSignature = signature;
        // Reads three fields only; the real class also reads token, time and state.
        mData = new JSONObject(originalJson);
    }

    public String getOrderId() { return mData.optString("orderId"); }
    public String getSku() { return mData.optString("productId"); }
    public String getDeveloperPayload() { return mData.optString("developerPayload"); }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
