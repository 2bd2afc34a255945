/*
 * Shows a toolbar and one button; pressing the button returns RESULT_OK to the caller and closes
 * the screen.
 */
package com.taldetia.college;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.View;

public class SupportPaymentActivity extends BaseActivity {

    private SupportPaymentActivity activity;
    private AppCompatButton retrievePurchaseButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_payment);
        activity = this;

        setupToolbar();
        bindViews();
        setRetrieveButtonListener();
    }

    private void setRetrieveButtonListener() {
        retrievePurchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is set before finish so the caller receives OK.
                setResult(RESULT_OK);
                activity.finish();
            }
        });
    }

    private void bindViews() {
        retrievePurchaseButton = (AppCompatButton) findViewById(R.id.btnRetrievePurchase);
        retrievePurchaseButton.setTypeface(behdadFont);
    }
}
