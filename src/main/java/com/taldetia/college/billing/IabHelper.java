package com.taldetia.college.billing;

import com.taldetia.college.R;

/**
 * The market whose in-app billing service the app binds: its app package, the service's bind
 * action, its display name, its id in the server's package and verify paths, and its download page.
 */
public class IabHelper {

    private static IabHelper instance;

    public static IabHelper getInstance() {
        if (instance == null)
            instance = new IabHelper();
        return instance;
    }

    public String getMarketPackage() {
        return "com.farsitel.bazaar";
    }

    public String getBillingServiceAction() {
        return "ir.cafebazaar.pardakht.InAppBillingService.BIND";
    }

    public int getMarketNameRes() {
        return R.string.market_name;
    }

    public String getMarketId() {
        return "bazaar";
    }

    public String getMarketUrl() {
        return "https://cafebazaar.ir/install";
    }
}
