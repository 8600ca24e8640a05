/*
 * Callbacks for premium purchase outcome, prior ownership, resolved price and login state.
 */
package com.rennenia.gpsdata.interfaces;

public interface AmazonBillingListener {
    void onPremiumBought();

    void onPremiumBoughtFailed();

    void premiumAlreadyBought();

    void onPriceResolved(String price);

    void onUserNotLogged();
}
