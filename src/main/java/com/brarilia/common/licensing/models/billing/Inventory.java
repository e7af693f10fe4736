package com.brarilia.common.licensing.models.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchase details.
 */
public class Inventory {
    /**
     * Keyed by SKU and by product id respectively. Adding a second entry with the same key
     * replaces the first.
     */
    Map<String, SkuDetails> skuDetails = new HashMap<>();
    Map<String, Purchase> purchases = new HashMap<>();

    /**
     * Returns the listing details for an in-app product.
     */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Returns purchase information for a given product, or null if there is no purchase.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * Returns whether or not there exists a purchase of the given product.
     */
    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Returns whether or not details about the given product are available.
     */
    public boolean hasSkuDetails(String sku) {
        return skuDetails.containsKey(sku);
    }

    /**
     * Return a list of purchased items which are of the type specified; empty if there are no purchases of that type.
     */
    public List<String> getSkusByType(String itemType) {
        List<String> result = new ArrayList<>();
        for (Purchase p : purchases.values()) {
            // Matches the type exactly and collects product ids. A purchase with a null type
            // throws NullPointerException here.
            if (p.getType().equals(itemType)) result.add(p.getSku());
        }
        return result;
    }

    /**
     * Returns a list of all owned purchases.
     */
    public List<Purchase> getPurchases() {
        // Returns a copy, so changes to the list do not affect the inventory. The order follows
        // the HashMap and is not stable.
        return new ArrayList<>(purchases.values());
    }

    public void addSkuDetails(SkuDetails d) {
        skuDetails.put(d.getSku(), d);
    }

    public void addPurchase(Purchase p) {
        purchases.put(p.getSku(), p);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Purchases are separated by a comma and newline, SKU details only by a comma.
        sb.append(String.format("\n%d Purchases", purchases.size()));
        for (Purchase p : purchases.values()) {
            sb.append(p);
            sb.append(",\n");
        }
        sb.append(String.format("\n%d SKU Details", skuDetails.size()));
        for (SkuDetails d : skuDetails.values()) {
            sb.append(d);
            sb.append(',');
        }
        return sb.toString();
    }
}
