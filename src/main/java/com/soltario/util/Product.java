/*
 * Describes one subscription product, read field by field from a JSON object with hyphenated keys,
 * together with the feature limits and flags it grants. All JSON-derived fields are fixed at
 * construction. Only price and productDetails change later, when updatePrice is given Play Billing
 * details; until then price is null.
 */
package com.soltario.util;

import helpers.ContentValuesHelper;

import android.util.Log;

import com.android.billingclient.api.ProductDetails;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {
    public final String productId;
    public final String productType;
    public final int subscriptionLevelId;
    public final String subscriptionName;
    public final String subscriptionType;
    public final boolean subscriptionActive;
    public final boolean subscriptionLongTerm;
    public final boolean subscriptionCurrent;
    public final boolean subscriptionEverPaid;
    public final String subscriptionEndDate;
    public final String subscriptionEligibility;
    public String price;
    public ProductDetails productDetails;
    public final String buttonTitleIdName;
    public final String buttonTitleFreqNumber;
    public final boolean accountsAvailable;
    public final int envelopeLimit;
    public final int accountLimit;
    public final boolean useEnvelopes;
    public final boolean useAccounts;
    public final boolean useUnifiedBudget;
    public final boolean useScheduledTransactions;
    public final String usdaZone;
    public final String currency;
    public final String languageCountry;

    /**
     * Every key is required: a missing key or a value of the wrong type stops construction with a
     * JSONException.
     */
    public Product(JSONObject o) throws JSONException {
        productId = o.getString("product-id");
        productType = o.getString("product-type");
        subscriptionLevelId = o.getInt("subscription-level-id");
        subscriptionName = o.getString("subscription-name");
        subscriptionType = o.getString("subscription-type");
        subscriptionActive = o.getBoolean("subscription-is-active");
        subscriptionLongTerm = o.getBoolean("subscription-is-long-term");
        subscriptionCurrent = o.getBoolean("subscription-is-current");
        subscriptionEverPaid = o.getBoolean("subscription-has-ever-paid");
        subscriptionEndDate = o.getString("subscription-end-date");
        subscriptionEligibility = o.getString("subscription-eligibility");
        buttonTitleIdName = o.getString("button-title-id-name");
        buttonTitleFreqNumber = o.getString("button-title-freq-number");
        // The value is read as text and passed to Boolean.parseBoolean, so only true in any letter
        // case gives true; any other text gives false instead of an exception.
        accountsAvailable = Boolean.parseBoolean(o.getString("accounts-available"));
        envelopeLimit = o.getInt("envelope-limit");
        accountLimit = o.getInt("account-limit");
        useEnvelopes = o.getBoolean("use-envelopes");
        useAccounts = o.getBoolean("use-accounts");
        useUnifiedBudget = o.getBoolean("use-unified-budget");
        useScheduledTransactions = o.getBoolean("use-scheduled-transactions");
        usdaZone = o.getString("usda-zone");
        currency = o.getString("currency");
        languageCountry = o.getString("language-country");
    }

    /**
     * Uses the first subscription offer and its first pricing phase. An empty offer list makes
     * get(0) throw, and a null offer leaves both price and productDetails unchanged.
     */
    public final void updatePrice(ProductDetails productDetails) {
        Log.d("Product", productDetails.toString());
        ProductDetails.SubscriptionOfferDetails offerDetails = productDetails.getSubscriptionOfferDetails().get(0);
        if(offerDetails != null) {
            this.productDetails = productDetails;
            ProductDetails.PricingPhase phase = offerDetails.getPricingPhases().getPricingPhaseList().get(0);
            // This local currency hides the field of the same name, so the price text uses the
            // store's code, not the one read from JSON.
            String currency = phase.getPriceCurrencyCode();
            // For USD, the formatted price is used as given. Other currencies combine currency with the
            // micros amount divided by one million, so 4990000 becomes 4.99.
            if ("USD".equals(currency)) {
                price = phase.getFormattedPrice();
            } else {
                // The amount is appended as a plain double, so 5000000 micros shows as 5.0, not
                // 5.00.
                price = ContentValuesHelper.concatSeparated(currency, " ").append(phase.getPriceAmountMicros() / 1000000.).toString();
            }
        }
    }
}
