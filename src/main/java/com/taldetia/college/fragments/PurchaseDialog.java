/*
 * Shows a purchase prompt dialog whose title depends on whether this would be the user's first
 * payment. Its description reuses the day-discount text, and its single button opens
 * AuthenticationActivity at page position 1. The CanFinish argument decides whether that button
 * also finishes the host activity.
 */
package com.taldetia.college.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ParamKey;

public class PurchaseDialog extends DialogFragment {
    private Context context;
    private Activity activity;
    private View purchaseButton;
    private TextView descriptionView;
    private TextView titleView;
    private boolean canFinish;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The host must be an Activity, or this cast throws; finish() is called on it when
        // canFinish is set.
        activity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested before content is added to the window, as Android
        // requires; the transparent background leaves only the layout visible.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parsa_dialog_fragment_purchase, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ParamKey.CanFinish.name()))
                canFinish = bundle.getBoolean(ParamKey.CanFinish.name());
        }

        bindViews(view);
        setupViews();
        prepare();
    }

    private void bindViews(View view) {
        descriptionView = view.findViewById(R.id.tvDescription);
        titleView = view.findViewById(R.id.tvTitle);
        purchaseButton = view.findViewById(R.id.btnPurchase);

        descriptionView.setTypeface(BaseActivity.behdadFont);
    }

    private void setupViews() {
        // First-time payers get a different warning title from returning payers, read from
        // userProfile each time the view is created.
        if (BaseActivity.userProfile.isFirstPayment())
            titleView.setText(R.string.finishCreditWarningFirstPaymentPersian);
        else
            titleView.setText(R.string.finishCreditWarningPersian);

        String descriptionFormat = getString(R.string.dayDiscountDescription);
        // Uses the same markup as the day-discount dialog: the two format arguments are an opening
        // and a closing red font tag.
        descriptionView.setText(Html.fromHtml("<http>" + String.format(descriptionFormat, "<font color='#EE0000'>", "</font>") + "</http>"));

        // This is the only button, so closing the dialog any other way leaves the host activity
        // open.
        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the day-discount dialog, this always starts AuthenticationActivity, even
                // when that activity is the host.
                dismiss();
                Intent intent = new Intent(context, AuthenticationActivity.class);
                intent.putExtra(ParamKey.PagePosition.name(), 1);
                startActivity(intent);
                if (canFinish)
                    activity.finish();
            }
        });
    }

    private void prepare() {
    }
}
