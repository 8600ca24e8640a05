/*
 * Wraps the Amazon in-app purchasing service for one premium item and turns its asynchronous
 * answers into a stored premium flag and listener calls. setupIAP must run first: it registers the
 * internal listener and stores the context that buyPremium, getPremiumProductData and several
 * callbacks read, so calling them earlier fails on a null context. Requests go out through
 * PurchasingService, and each answer reaches the internal listener. The listener first hands the
 * raw response to the optional activity listener, then records the user id and marketplace, sets
 * premium in Settings and notifies the optional AmazonBillingListener. getInstance gives callers
 * one shared helper.
 */
package com.rennenia.gpsdata.helpers;

import android.content.Context;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.rennenia.applib.logic.Settings;
import com.rennenia.gpsdata.R;
import com.rennenia.gpsdata.interfaces.AmazonBillingListener;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AmazonBillingHelper {
    /**
     * Created on the first getInstance call and reused after that.
     */
    static AmazonBillingHelper billingHelper = null;
    private Context context;
    /**
     * Overwritten by every successful user data, purchase or purchase updates response, so these
     * hold the latest values reported.
     */
    private String currentUserId = null;
    private String currentMarketplace = null;
    private AmazonBillingListener amazonBillingListener;
    /**
     * Receives product, purchase and purchase update responses before this helper handles them;
     * user data responses are not passed on.
     */
    private PurchasingListener activityPurchasingListener;

    private PurchasingListener purchasingListener = new PurchasingListener() {

        @Override
        public void onUserDataResponse(UserDataResponse userDataResponse) {
            // An empty user id counts as no signed-in store user whatever the request status, and
            // only that case fires onUserNotLogged.
            if (!"".equals(userDataResponse.getUserData().getUserId())) {

                // FAILED and NOT_SUPPORTED end here silently, with no listener call.
                switch (userDataResponse.getRequestStatus()) {
                    case SUCCESSFUL:
                        setAmazonUserId(userDataResponse.getUserData().getUserId(),
                                userDataResponse.getUserData().getMarketplace());
                        break;
                    case FAILED:
                    case NOT_SUPPORTED:
                        break;
                }
            } else {
                Log.v("Amazon", "Not logged in amazonstore");

                if (amazonBillingListener != null) {
                    amazonBillingListener.onUserNotLogged();
                }
            }


        }

        @Override
        public void onProductDataResponse(ProductDataResponse productDataResponse) {
            if (activityPurchasingListener != null) {
                activityPurchasingListener.onProductDataResponse(productDataResponse);
            }
            switch (productDataResponse.getRequestStatus()) {
                case SUCCESSFUL:

                    // The code treats the premium SKU among the unavailable SKUs as premium
                    // already owned, so it stores the flag and fires onPremiumBought.
                    for (final String s : productDataResponse.getUnavailableSkus()) {

                        if (s.equals(context.getString(R.string.applib_app_premium))) {
                            Settings.setPremiumVersion(context, true);
                            if (amazonBillingListener != null) {
                                amazonBillingListener.onPremiumBought();
                            }

                        }
                    }

                    final Map<String, Product> products = productDataResponse.getProductData();
                    // onPriceResolved fires once per returned product; the single-SKU request from
                    // getPremiumProductData gives one call.
                    for (final String key : products.keySet()) {
                        final Product product = products.get(key);
                        Log.v("Amazon", String.format("Product: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n", product.getTitle(), product.getProductType(), product.getSku(), product.getPrice(), product.getDescription()));
                        if (amazonBillingListener != null) {
                            amazonBillingListener.onPriceResolved(product.getPrice());
                        }
                    }

                    break;
                case FAILED:
                    Log.v("Amazon", "ProductDataRequestStatus: FAILED");
                    break;
            }
        }

        @Override
        public void onPurchaseResponse(PurchaseResponse purchaseResponse) {

            if (activityPurchasingListener != null) {
                activityPurchasingListener.onPurchaseResponse(purchaseResponse);
            }
            // Only a successful purchase whose receipt passes checkReceipt, or ALREADY_PURCHASED,
            // stores premium; FAILED notifies onPremiumBoughtFailed; INVALID_SKU and NOT_SUPPORTED
            // do nothing.
            switch (purchaseResponse.getRequestStatus()) {
                case SUCCESSFUL:
                    final Receipt receipt = purchaseResponse.getReceipt();
                    setAmazonUserId(purchaseResponse.getUserData().getUserId(),
                            purchaseResponse.getUserData().getMarketplace());

                    Log.d("Amazon", "onPurchaseResponse: receipt json:" + receipt.toJSON());

                    // if the receipt is accepted, enable the premium version
                    if (checkReceipt(receipt, purchaseResponse.getUserData())) {
                        Settings.setPremiumVersion(context, true);
                        // The receipt is reported back by its id only after the premium flag is
                        // stored.
                        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.UNAVAILABLE);

                        if (amazonBillingListener != null) {
                            amazonBillingListener.onPremiumBought();
                        }
                    }


                    break;
                case ALREADY_PURCHASED:
                    // Here the listener runs before the flag is stored, the reverse of the success
                    // path, so a listener reading Settings inside premiumAlreadyBought still sees
                    // the old value.
                    if (amazonBillingListener != null) {
                        amazonBillingListener.premiumAlreadyBought();
                    }
                    Settings.setPremiumVersion(context, true);
                    break;
                case INVALID_SKU:

                    break;
                case FAILED:
                    if (amazonBillingListener != null) {
                        amazonBillingListener.onPremiumBoughtFailed();
                    }
                    break;
                case NOT_SUPPORTED:

                    break;
            }
        }

        @Override
        public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
            if (activityPurchasingListener != null) {
                activityPurchasingListener.onPurchaseUpdatesResponse(purchaseUpdatesResponse);
            }
            switch (purchaseUpdatesResponse.getRequestStatus()) {


                case SUCCESSFUL:

                    setAmazonUserId(purchaseUpdatesResponse.getUserData().getUserId(),
                            purchaseUpdatesResponse.getUserData().getMarketplace());
                    Log.d("Amazon receipt", purchaseUpdatesResponse.toString());
                    Log.d("Amazon receipt", "Receipts size:" + purchaseUpdatesResponse.getReceipts().size());
                    // Any receipt at all unlocks premium; only the first is logged and none of
                    // them is examined.
                    if (purchaseUpdatesResponse.getReceipts().size() > 0) {
                        Log.d("Amazon receipt", "Receipt 1:" + purchaseUpdatesResponse.getReceipts().get(0).toJSON());
                        Settings.setPremiumVersion(context,true);
                        if (amazonBillingListener != null) {
                            amazonBillingListener.onPremiumBought();
                        }
                    }

                    // Further pages are fetched with reset false so the service continues instead
                    // of restarting, and each page comes back through this same callback.
                    if (purchaseUpdatesResponse.hasMore()) {
                        PurchasingService.getPurchaseUpdates(false);
                    }
                    break;
                case FAILED:

                    break;
                case NOT_SUPPORTED:
                    break;
            }
        }
    };

    /**
     * Called only from onPurchaseResponse; a false result skips storing premium, reporting
     * fulfillment and onPremiumBought.
     */
    public boolean checkReceipt(Receipt receipt, UserData userData) {
        // every receipt is accepted without verification
        return true;
    }

    private void setAmazonUserId(final String userId, final String marketplace) {
        currentUserId = userId;
        currentMarketplace = marketplace;
    }

    public static AmazonBillingHelper getInstance() {
        if (billingHelper == null) {
            billingHelper = new AmazonBillingHelper();
        }
        return billingHelper;
    }


    /**
     * Must run before buyPremium, getPremiumProductData or any answer that reads the context.
     */
    public void setupIAP(Context context) {
        PurchasingService.registerListener(context, purchasingListener);
        this.context = context;

    }

    /**
     * Replaces any earlier listener; null stops the forwarding.
     */
    public void setPurchasingListener(PurchasingListener purchasingListener) {
        this.activityPurchasingListener = purchasingListener;
    }

    public void getUserData() {
        PurchasingService.getUserData();
    }

    /**
     * The answer arrives in onPurchaseUpdatesResponse, which asks for further pages itself.
     */
    public void getPurchaseUpdates(boolean reset) {
        PurchasingService.getPurchaseUpdates(reset);
    }

    public void getProductData(Set<String> products) {
        PurchasingService.getProductData(products);
    }

    /**
     * The outcome arrives later in onPurchaseResponse, not as a return value.
     */
    public void buyPremium() {
        PurchasingService.purchase(context.getString(R.string.applib_app_premium));
    }

    public void setAmazonBillingListener(AmazonBillingListener amazonBillingListener) {
        this.amazonBillingListener = amazonBillingListener;
    }

    /**
     * The answer comes through onProductDataResponse, which reports the price and may also store
     * premium through the unavailable SKU list.
     */
    public void getPremiumProductData() {
        Set<String> skuList = new HashSet<>();
        skuList.add(context.getString(R.string.applib_app_premium));
        AmazonBillingHelper.getInstance().getProductData(skuList);
    }
}
