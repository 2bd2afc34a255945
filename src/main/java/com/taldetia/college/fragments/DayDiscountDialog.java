/*
 * Shows a pop-up discount offer as a borderless dialog with a transparent background that scales
 * into view. setupViews fills the texts from the remaining discount time in
 * BaseActivity.userProfile. It starts a per-second countdown and an endless pulse on the timer,
 * and wires two buttons: one dismisses and opens AuthenticationActivity at page position 1, the
 * other only dismisses. With the CanFinish argument set, both buttons also finish the host
 * activity. onDestroyView stops the animators and the timer that setupViews started.
 */
package com.taldetia.college.fragments;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.taldetia.college.AuthenticationActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;

public class DayDiscountDialog extends DialogFragment {
    private Context context;
    private Activity activity;
    private TextView descriptionView;
    private TextView timerView;
    private TextView titleView, discountDayView;
    private Button purchaseButton, laterButton;
    private boolean canFinish;
    private ObjectAnimator animatorX, animatorY;
    private CountDownTimer countDownTimer;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The host must be an Activity, or this cast throws; the buttons call finish() on it.
        activity = (Activity) context;
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested here, before any content is added to the window;
        // Android throws if it is requested later.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parsa_dialog_fragment_day_discount, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without this argument canFinish stays false, so closing the dialog leaves the host
            // activity open.
            if (bundle.containsKey(ParamKey.CanFinish.name()))
                canFinish = bundle.getBoolean(ParamKey.CanFinish.name());
        }

        /**
         * Animation
         */
        {
            // The view starts at scale 0 and grows to full size over 600 ms, with alpha also
            // animating to 1.
            view.setScaleX(0);
            view.setScaleY(0);
            view.animate()
                    .alpha(1)
                    .setDuration(600)
                    .scaleX(1)
                    .scaleY(1)
                    .start();
        }

        bindViews(view);
        setupViews();
        prepare();
    }

    private void bindViews(View view) {
        titleView = view.findViewById(R.id.tvTitle);
        discountDayView = view.findViewById(R.id.tvDiscountDay);
        descriptionView = view.findViewById(R.id.tvDescription);
        timerView = view.findViewById(R.id.tvTimer);
        purchaseButton = view.findViewById(R.id.btnPurchase);
        laterButton = view.findViewById(R.id.btnLater);

        descriptionView.setTypeface(BaseActivity.behdadFont);
    }

    private void setupViews() {
        purchaseButton.setText(R.string.getGift);
        String remainDayFormat = getString(R.string.remainDay);
        String descriptionFormat = getString(R.string.dayDiscountDescription);
        descriptionView.setText(Html.fromHtml("<http>" + String.format(descriptionFormat, "<font color='#EE0000'>", "</font>") + "</http>"));

        if (BaseActivity.userProfile.getDiscountRemainingMillis() > 0) {
            startCountdown(BaseActivity.userProfile.getDiscountRemainingMillis());

            // Counts days that have started: the whole days in the remaining milliseconds, plus
            // one. For example, 90,000,000 ms gives 1 + 1 = 2, and 1 ms gives 0 + 1 = 1.
            String remainDay = String.valueOf((int) (BaseActivity.userProfile.getDiscountRemainingMillis() / (24 * 60 * 60 * 1000)) + 1);
            String discountDayMessage = String.format(remainDayFormat, remainDay);
            discountDayView.setText(CommonUtils.toPersianDigitsString(discountDayMessage));
        } else {
            // With no time left, the day count shows 0 and no countdown starts, so the timer view
            // keeps the text from its layout.
            String discountDayMessage = String.format(remainDayFormat, "0");
            discountDayView.setText(CommonUtils.toPersianDigitsString(discountDayMessage));
        }

        titleView.setText(CommonUtils.toPersianDigitsString("50 درصد تخفیف"));

        {
            // Two endless reversing animators pulse the timer between 100% and 120% size, 500 ms
            // each way, until onDestroyView cancels them.
            animatorX = ObjectAnimator.ofFloat(timerView, "scaleX", 1f, 1.2f).setDuration(500);
            animatorX.setRepeatMode(ValueAnimator.REVERSE);
            animatorX.setRepeatCount(ValueAnimator.INFINITE);
            animatorX.start();

            animatorY = ObjectAnimator.ofFloat(timerView, "scaleY", 1f, 1.2f).setDuration(500);
            animatorY.setRepeatMode(ValueAnimator.REVERSE);
            animatorY.setRepeatCount(ValueAnimator.INFINITE);
            animatorY.start();
        }

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // When the host is already AuthenticationActivity, the dialog only dismisses; it
                // neither starts a second copy nor finishes the host.
                if (!(context instanceof AuthenticationActivity)) {
                    Intent intent = new Intent(context, AuthenticationActivity.class);
                    intent.putExtra(ParamKey.PagePosition.name(), 1);
                    startActivity(intent);
                    if (canFinish)
                        activity.finish();
                }
            }
        });

        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (canFinish)
                    activity.finish();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops the infinite animators and the countdown from updating the views
        // of a destroyed dialog.
        if (animatorX != null)
            animatorX.cancel();
        if (animatorY != null)
            animatorY.cancel();
        if (countDownTimer != null)
            countDownTimer.cancel();
        super.onDestroyView();
    }

    private void prepare() {
    }

    private void startCountdown(long timer) {
        countDownTimer = new CountDownTimer(timer, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Splits the remaining time into hours, minutes and seconds with no day part. For
                // example, 3,725,000 ms gives 01:02:05, and 90,000,000 ms gives 25:00:00.
                int seconds = (int) (millisUntilFinished / 1000);
                int hours = seconds / 3600;
                int minutes = (seconds % 3600) / 60;
                int secs = seconds % 60;

                String time = String.format("%02d:%02d:%02d", hours, minutes, secs);
                time = CommonUtils.toPersianDigitsString(time);
                timerView.setText(time);
            }

            @Override
            public void onFinish() {
                // The finish text uses Latin digits, unlike the Persian digits written on each
                // tick.
                timerView.setText("00:00:00");
            }
        }.start();
    }
}
