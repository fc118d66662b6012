// Stand-in for Google Play's billing helper (no store answers here): what the store holds as owned.
package com.example.android.trivialdrivesample.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
    private final Map<String, Purchase> mPurchases;

    Inventory(Map<String, Purchase> owned) {
        mPurchases = new LinkedHashMap<>(owned);
    }

    // the store sells in-app items alone, so every owned item is of the type asked for
    public List<String> getAllOwnedSkus(String itemType) {
        // The real class filters by item type; itemType goes unused here.
        return new ArrayList<>(mPurchases.keySet());
    }

    public Purchase getPurchase(String sku) { return mPurchases.get(sku); }
}
