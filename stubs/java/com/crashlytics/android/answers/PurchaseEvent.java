// Stand-in for Crashlytics Answers (com.crashlytics.android.answers): not served by Maven Central.
package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class PurchaseEvent extends PredefinedEvent<PurchaseEvent> {
    /**
     * Kept as given here; real Answers stores the price in micros.
     */
    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        return put("itemPrice", itemPrice);
    }

    public PurchaseEvent putItemName(String itemName) {
        return put("itemName", itemName);
    }

    public PurchaseEvent putItemId(String itemId) {
        return put("itemId", itemId);
    }

    public PurchaseEvent putItemType(String itemType) {
        return put("itemType", itemType);
    }

    public PurchaseEvent putSuccess(boolean success) {
        return put("success", success);
    }
}
