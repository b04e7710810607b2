/*
 * Stand-in for the store's billing service (the host's program, bound by the billing library
 * through IInAppBillingService), which is not served. It answers unpaid: billing is supported,
 * nothing is owned, no product is listed, and every buy or consume request is refused. Only a
 * test's own call to setOwnedSubscription makes it report an owned subscription; the licence
 * check of the billing library is left to judge that purchase's signature.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_ERROR = 6;

    private String ownedProductId;
    private String ownedPurchaseData;
    private String ownedSignature;

    /** For tests only: getPurchases("subs") will report this subscription as owned. */
    public void setOwnedSubscription(String productId, String purchaseDataJson, String signature) {
        ownedProductId = productId;
        ownedPurchaseData = purchaseDataJson;
        ownedSignature = signature;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return "inapp".equals(type) || "subs".equals(type) ? RESULT_OK : RESULT_ERROR;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if ("subs".equals(type) && ownedProductId != null) {
            items.add(ownedProductId);
            data.add(ownedPurchaseData);
            signatures.add(ownedSignature);
        }
        Bundle result = response(RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku, String type, String developerPayload) {
        return response(RESULT_ERROR);
    }

    @Override
    public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String developerPayload, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return RESULT_ERROR;
    }

    @Override
    public int stub(int apiVersion, String packageName, String type) {
        return RESULT_ERROR;
    }

    @Override
    public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String continuationToken, Bundle extraParams) {
        return response(RESULT_ERROR);
    }

    @Override
    public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
        return RESULT_ERROR;
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }
}
