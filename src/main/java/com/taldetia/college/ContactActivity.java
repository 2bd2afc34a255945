/*
 * Shows the support contact options and sends each tap to an outside app: the phone dialer, an
 * email chooser, or one of two messaging apps. onCreate binds every view and applies the shared
 * font before setClickListeners wires the buttons; that order matters because the listeners use
 * the bound fields. Each messaging handler opens a support link inside its app when the package is
 * installed, and otherwise sends the user to the app's store page. The feedbacker panel is hidden
 * for users whose profile marks them as exempt.
 */
package com.taldetia.college;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetia.college.common.CommonUtils;

public class ContactActivity extends BaseActivity {

    private Context context;
    private TextView contactInfo;
    private TextView supportNumber;
    private TextView phoneTitle;
    private TextView supportEmail;
    private TextView supportTelegram;
    private TextView emailTitle;
    private TextView telegramTitle;
    private TextView sosText;
    private TextView sendTitle;
    private EditText messageInput;
    private EditText feedbackerInput;
    private LinearLayout feedbackerPanel;
    private LinearLayout sendButton;
    /**
     * One row for each contact channel. telegramButton also receives the taps forwarded from
     * telegramIcon and messageInput.
     */
    private LinearLayout phoneButton, emailButton, telegramButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        context = this;
        setupToolbar();
        bindViews();
        setClickListeners();

        // The panel is only hidden here; for other users it keeps its layout visibility.
        if(userProfile.isFeedbackerExempt()){
            feedbackerPanel.setVisibility(View.GONE);
        }

    }

    public void bindViews() {
        contactInfo = (TextView) findViewById(R.id.tvContactInfo);
        contactInfo.setTypeface(behdadFont);
        supportNumber = (TextView) findViewById(R.id.tvSupportNumber);
        supportNumber.setTypeface(behdadFont);
        // With the "fa" language the shown number passes through
        // CommonUtils.toPersianDigitsString. The dial action still reads the raw string resource,
        // so the shown and dialed forms can differ.
        if (language.equals("fa")) {
            supportNumber.setText(CommonUtils.toPersianDigitsString(getString(R.string.support_number)));
        }else{

            supportNumber.setText(getString(R.string.support_number));
        }
        phoneTitle = (TextView) findViewById(R.id.tvSupportPhoneTitle);
        phoneTitle.setTypeface(behdadFont);
        supportEmail = (TextView) findViewById(R.id.tvSupportEmail);
        supportEmail.setTypeface(behdadFont);
        supportTelegram = (TextView) findViewById(R.id.tvSupportTelegram);
        supportTelegram.setTypeface(behdadFont);
        emailTitle = (TextView) findViewById(R.id.tvSupportEmailTitle);
        emailTitle.setTypeface(behdadFont);
        telegramTitle = (TextView) findViewById(R.id.tvSupportTelegramTitle);
        telegramTitle.setTypeface(behdadFont);
        sosText = (TextView) findViewById(R.id.tvSos);
        sosText.setTypeface(behdadFont);
        sendTitle = (TextView) findViewById(R.id.tvSend);
        sendTitle.setTypeface(behdadFont);

        phoneButton = (LinearLayout) findViewById(R.id.btnContactPhone);
        emailButton = (LinearLayout) findViewById(R.id.btnContactEmail);
        telegramButton = (LinearLayout) findViewById(R.id.btnContactTelegram);

        feedbackerPanel = (LinearLayout) findViewById(R.id.feedbackerPanel);
        sendButton = (LinearLayout) findViewById(R.id.btnSend);
        messageInput = (EditText) findViewById(R.id.txtMessage);
        messageInput.setTypeface(behdadFont);
        feedbackerInput = (EditText) findViewById(R.id.txtFeedbacker);
        feedbackerInput.setTypeface(behdadFont);
        // These two icons are declared as fields below this method; they are bound here with the
        // rest so setClickListeners can use them.
        telegramIcon = findViewById(R.id.btnTelegram);
        soroushIcon = findViewById(R.id.btnSoroush);
    }

    private View telegramIcon;
    private View soroushIcon;

    public void setClickListeners() {
        soroushIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setPackage makes only that app handle the link. If the package is missing, the
                // store app is tried through the market scheme.
                if (CommonUtils.isPackageInstalled("mobi.mmdt.ott", context)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setData(Uri.parse("https://sapp.ir/example.support"));
                    intent.setPackage("mobi.mmdt.ott");
                    startActivity(intent);
                } else { // INSTALL APK
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=mobi.mmdt.ott")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=mobi.mmdt.ott")));
                    }
                }
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_DIAL);
                // Uri.encode escapes characters of the number that are not allowed in a tel URI.
                // ACTION_DIAL only fills in the dialer and does not place the call.
                intent.setData(Uri.parse("tel:" + Uri.encode(getString(R.string.support_number))));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mailto URI with ACTION_SENDTO limits the chooser to email apps; the subject
                // comes from a string resource.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.support_email_address), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.contact_with_supporter)));
            }
        });

        // Performs the same action as telegramButton below. It takes the user to the messaging
        // app, and the text in messageInput is not read here.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isPackageInstalled("org.telegram.messenger", context)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://telegram.me/example_support"));
                    intent.setPackage("org.telegram.messenger");
                    startActivity(intent);
                } else { // INSTALL APK
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=org.telegram.messenger")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=org.telegram.messenger")));
                    }
                }
            }
        });

        // Opens the support link inside the messaging app when it is installed, otherwise its
        // store page, with the same web fallback as above.
        telegramButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (CommonUtils.isPackageInstalled("org.telegram.messenger", context)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("https://telegram.me/example_support"));
                    intent.setPackage("org.telegram.messenger");
                    startActivity(intent);
                } else { // INSTALL APK
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=org.telegram.messenger")));
                    } catch (android.content.ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=org.telegram.messenger")));
                    }
                }
            }
        });

        // The icon and the message field both forward their taps to telegramButton, so they share
        // its installed-or-store logic.
        telegramIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telegramButton.performClick();
            }
        });
        messageInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                telegramButton.performClick();
            }
        });
    }
}
