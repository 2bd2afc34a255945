/*
 * Shows and edits the signed-in user's profile held in BaseActivity.userProfile: name and email
 * fields that switch between read-only and editing, credit and phone text, invite and discount
 * counts, and the avatar. Avatar changes run as a chain of activity results: a gallery pick or
 * camera capture, then the crop screen, then an upload; deletion is a separate request. Each
 * successful save, upload or delete updates userProfile, stores its raw JSON in preferences under
 * "userProfile" and sets RESULT_OK for the caller. A broadcast receiver refreshes the credit text
 * while the screen is open and is unregistered in onDestroy.
 */
package com.taldetia.college;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.dialogs.DialogUtils;
import com.taldetia.college.libs.Button;
import com.taldetia.college.libs.EditText;
import com.taldetia.college.libs.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {
    /**
     * 0 means the three text fields are disabled and the button reads edit; 1 means they are
     * enabled and the button saves. updateEditMode applies the value to the views.
     */
    private int editMode = 0;
    private TextView creditText;
    private TextView mobileText;
    private TextView campaignText;
    private ImageView avatarView;
    private View discountPanel;
    private View invitePanel;
    private TextView deleteAvatarText;
    private TextView discountCountText;
    private TextView inviteCountText;
    private EditText firstNameEdit;
    private EditText lastNameEdit;
    private EditText emailEdit;
    private FirebaseAnalytics analytics;


    private Button saveButton;
    private Button purchaseButton;
    private Button certificateButton;
    /**
     * Holds this activity so anonymous listeners and callbacks can use it as a Context.
     */
    private ProfileActivity activity;
    private View inviteHeaderPanel;
    private View informationHeaderPanel;
    private TextView logoutText;
    /**
     * Stays null when onCreate returns early for a missing profile, which is why onDestroy checks
     * it before unregistering.
     */
    private BroadcastReceiver paymentReceiver;
    private TextView fullNameText;


    @Override
    protected void onDestroy() {
        if (paymentReceiver != null) {
            unregisterReceiver(paymentReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        
        activity = this;

        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle params= new Bundle();
        analytics.logEvent("profile_open", params);


        setupToolbar();
        bindViews();
        // Without a profile, only the toolbar and views are set up: no fields are filled, no
        // listeners attached and no receiver registered, so the screen stays inert.
        if (userProfile == null) {
            return;
        }
        setHeaderTitles();
        populateFields();
        setClickListeners();
        registerPaymentReceiver();
    }

    private void setHeaderTitles() {
        TextView inviteTitle = (TextView) inviteHeaderPanel.findViewById(R.id.tvTitle);
        TextView infoTitle = (TextView) informationHeaderPanel.findViewById(R.id.tvTitle);
        // Both header panels contain a view with the id tvTitle, so each title is looked up inside
        // its own panel.
        infoTitle.setText(R.string.personalInformation);
        inviteTitle.setText(R.string.inviteFriends);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == RESULT_OK) {
            // After an OK from the purchase screen (1002) or 1003, the caller gets forceData so
            // it reloads its data.
            if (requestCode == 1002 || requestCode == 1003) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("forceData", true);
                setResult(RESULT_OK, returnIntent);
            } else if (requestCode == 26) {
                // photo taken with the camera
                handleImageResult(intent, true);
            } else if (requestCode == 25) {
                // photo picked from the gallery
                handleImageResult(intent, false);
            } else if (requestCode == 27) {
                // cropped avatar
                if (intent.getData() != null) {
                    // The crop screen returns the cropped image's URI, which uploadAvatar turns
                    // into a file from its path.
                    uploadAvatar(intent.getData());
                }
            }
        }
    }


    private void registerPaymentReceiver() {
        // A broadcast with this action only reformats the credit text from the current
        // userProfile; it does not fetch new data.
        IntentFilter filter = new IntentFilter("com.taldetia.college.payment");
        paymentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateCreditText();
            }
        };
        registerReceiver(paymentReceiver, filter);
    }

    private void setClickListeners() {
        deleteAvatarText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same text view serves two roles, matching the label populateFields gave it:
                // with a picture set it asks for confirmation and deletes it, and without one it
                // opens the source chooser.
                if (!CommonUtils.isNullOrEmpty(BaseActivity.userProfile.getProfilePicture())) {
                    new MaterialDialog.Builder(activity)
                            .content(R.string.str_msg_remove)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .typeface(behdadFont, behdadFont)
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    deleteAvatar();
                                }
                            })
                            .show();
                } else {
                    chooseAvatarSource();
                }
            }
        });

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseAvatarSource();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AuthenticationActivity.class);
                // Opens the authentication screen at page 1 and waits on request 1002, whose OK
                // result onActivityResult passes on as forceData.
                intent.putExtra(ParamKey.PagePosition.name(), 1);
                startActivityForResult(intent, 1002);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In editing mode the input is checked before saving; in read-only mode the first
                // tap only unlocks the fields.
                if (editMode == 1) {
                    // The form is rejected only when all three fields are empty, so a single
                    // filled field is enough to pass this check.
                    if (emailEdit.getText().toString().isEmpty() && firstNameEdit.getText().toString().isEmpty() && lastNameEdit.getText().toString().isEmpty()) {
                        Toast.makeText(activity, R.string.completeTheInformation, Toast.LENGTH_SHORT).show();
                    } else if (!emailEdit.getText().toString().isEmpty() && !emailEdit.getText().toString()
                            .matches("[A-Za-z0-9._%+-]+@[A-Za-z]+\\.[A-Za-z].+")) {
                        Toast.makeText(activity, R.string.enterTheCorrectEmailWarning, Toast.LENGTH_SHORT).show();
                    } else {
                        saveProfile();
                    }
                } else {
                    editMode = 1;
                    updateEditMode();
                }
            }
        });
        logoutText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DialogUtils().showLogoutDialog(activity, new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The token is sent before the result is set and the activity finishes;
                        // the call is sendInBackground, and nothing here waits for its reply.
                        sendFcmToken();
                        Intent intent = new Intent();
                        intent.putExtra("logout", true);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            }
        });

        certificateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, CertificateHistoryActivity.class));
            }
        });

        discountPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(activity, DiscountCodesActivity.class));
            }
        });
    }

    private void sendFcmToken() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {

            @Override
            public void onResponse(ServerResponse response) {
                response.getStatusCode();
            }
        };
        // Posts the device's messaging token together with the user's key to the logout endpoint;
        // the callback reads the status but acts on nothing.
        String token = FirebaseInstanceId.getInstance().getToken();
        ContentValues params = new ContentValues();
        params.put(ResponseField.token.name(), token);
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        ApiClient.sendInBackground(activity, AppConfig.ApiEndpoints.LOGOUT, params, callback);
    }

    /**
     * Copies userProfile into every view. It runs at creation and again after a successful save,
     * so it rebuilds every label from whatever userProfile now holds.
     */
    private void populateFields() {

        firstNameEdit.clearFocus();

        emailEdit.setText(userProfile.getEmail());
        firstNameEdit.setText(userProfile.getFirstName());
        lastNameEdit.setText(userProfile.getLastName());
        fullNameText.setText(userProfile.getFullName());
        campaignText.setText(userProfile.getCampaignMessage());

        // Each count is shown as the number followed by a localised word, e.g. 3 and the people
        // string.
        inviteCountText.setText(String.valueOf(userProfile.getSuccessfulInvitedCount()) + " " + getString(R.string.people));
        discountCountText.setText(String.valueOf(userProfile.getUnusedDiscountCodeCount()) + " " + getString(R.string.discountCode));

        // The avatar label follows the picture: without one it offers to change it; with one it
        // offers deletion, and Picasso loads the image, showing the default avatar until it
        // arrives.
        if (CommonUtils.isNullOrEmpty(userProfile.getProfilePicture())) {
            deleteAvatarText.setText(getString(R.string.str_change_profile_picture));
        } else {
            deleteAvatarText.setText(getString(R.string.str_delete_avatar));
            Picasso.with(activity).load(userProfile.getProfilePicture()).placeholder(R.mipmap.img_default_avatar).into(avatarView);
        }
        // A profile with neither a full name nor an email opens straight in editing mode so the
        // user can fill it in.
        if (CommonUtils.isNullOrEmpty(userProfile.getFullName()) && CommonUtils.isNullOrEmpty(userProfile.getEmail())) {
            editMode = 1;
        }
        // Puts the cursor at the end of the first name set above.
        firstNameEdit.setSelection(firstNameEdit.getText().length());
        // These run last so the credit text and the field states match the values just filled in.
        updateCreditText();
        updateEditMode();
    }

    /**
     * Changes only the enabled state, the text colour and the button label; it reads editMode and
     * never sets it.
     */
    private void updateEditMode() {
        if (editMode == 0) {
            firstNameEdit.setEnabled(false);
            emailEdit.setEnabled(false);
            lastNameEdit.setEnabled(false);
            int color = ContextCompat.getColor(activity, R.color.lightGrayText);
            firstNameEdit.setTextColor(color);
            lastNameEdit.setTextColor(color);
            emailEdit.setTextColor(color);
            saveButton.setText(R.string.edit);
        } else {
            saveButton.setText(R.string.save);
            firstNameEdit.setEnabled(true);
            emailEdit.setEnabled(true);
            lastNameEdit.setEnabled(true);
            int color = ContextCompat.getColor(activity, R.color.darkGrayText);
            firstNameEdit.setTextColor(color);
            lastNameEdit.setTextColor(color);
            emailEdit.setTextColor(color);
        }
    }

    private void updateCreditText() {
        // Credit and coupons are turned into strings before formatting, and Locale.US keeps the
        // formatting itself from localising anything. Persian digits are applied afterwards only
        // when the language is fa, to both the credit text and the phone number.
        String creditStatus = String.format(Locale.US, getString(R.string.str_your_credit), userProfile.getCredit() + "", userProfile.getCoupons() + "");
        if (language.equals("fa")) {
            creditStatus = CommonUtils.toPersianDigitsString(creditStatus);
            mobileText.setText(CommonUtils.toPersianDigitsString(userProfile.getPhoneNumber()));
        } else {
            mobileText.setText(userProfile.getPhoneNumber());
        }
        creditText.setText(creditStatus);
    }

    private void bindViews() {
        mobileText = (TextView) findViewById(R.id.tvMobile);
        logoutText = (TextView) findViewById(R.id.tvLogout);
        fullNameText = (TextView) findViewById(R.id.tvFullName);
        creditText = (TextView) findViewById(R.id.tvCreditStatus);
        avatarView = (ImageView) findViewById(R.id.ivAvatar);
        firstNameEdit = (EditText) findViewById(R.id.txtFirstName);
        lastNameEdit = (EditText) findViewById(R.id.txtLastName);
        emailEdit = (EditText) findViewById(R.id.txtEmail);
        saveButton = (Button) findViewById(R.id.btnSave);
        purchaseButton = (Button) findViewById(R.id.btnPurchase);
        certificateButton = (Button) findViewById(R.id.btnCertificateHistory);


        deleteAvatarText = (TextView) findViewById(R.id.btnDeleteAvatar);
        campaignText = (TextView) findViewById(R.id.tvCampaignDescription);

        discountCountText = (TextView) findViewById(R.id.tvUnusedDiscountCode);
        inviteCountText = (TextView) findViewById(R.id.tvInviteFriendsCount);
        inviteHeaderPanel = findViewById(R.id.panelHeaderInviteFriends);
        informationHeaderPanel = findViewById(R.id.panelHeaderInformation);

        discountPanel = findViewById(R.id.panelDiscountCode);
        invitePanel = findViewById(R.id.panelInviteFriends);
    }

    private void saveProfile() {

        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // On success the caller gets RESULT_OK; the body, if present, is parsed into
                // userProfile, saved to preferences and shown again by populateFields.
                if (response.getStatusCode() == 200) {
                    setResult(RESULT_OK);
                    try {
                        if (response.getBody() != null && !response.getBody().isEmpty()) {
                            BaseActivity.userProfile.parseJson(new JSONObject(response.getBody()));
                        }
                        PreferenceHelper.setString(activity, "userProfile", BaseActivity.userProfile.getRawJson());
                        populateFields();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The fields are locked again even when parsing fails; this also overrides the
                    // editing mode that populateFields turns on for a profile that still lacks a
                    // name and an email.
                    editMode = 0;
                    updateEditMode();
                } else if (response.getStatusCode() == 1600) {
                    // Status 1600 gets the network error message; every other non-200 status gets
                    // the generic service message.
                    Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };
        // The endpoint is formatted with the language code; the key and the three fields are
        // posted exactly as typed.
        String url = String.format(AppConfig.ApiEndpoints.MY_PROFILE, language);
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        params.put(ResponseField.first_name.name(), firstNameEdit.getText().toString());
        params.put(ResponseField.last_name.name(), lastNameEdit.getText().toString());
        params.put(ResponseField.email.name(), emailEdit.getText().toString());
        ApiClient.sendWithDialog(activity, url, params, callback, true);
    }

    private void chooseAvatarSource() {
        new MaterialDialog.Builder(activity)
                .items(R.array.takeAvatarPicture)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Item 0 of the chooser opens the gallery with request 25; any other item
                        // opens the camera with request 26. Both results come back through
                        // onActivityResult.
                        if (which == 0) {
                            Intent choosePictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            startActivityForResult(choosePictureIntent, 25);
                        } else {
                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            startActivityForResult(takePictureIntent, 26);
                        }
                    }
                })
                .typeface(behdadFont, behdadFont)
                .itemsGravity(GravityEnum.END)
                .negativeText(R.string.commons_cancel)
                .show();
    }

    /**
     * Asks the server to remove the picture and, on status 200, clears it locally without reading
     * the response body.
     */
    private void deleteAvatar() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    // The view is reset at once rather than reloaded, and the label switches back
                    // to offering a new picture.
                    avatarView.setImageResource(R.mipmap.img_default_avatar);
                    deleteAvatarText.setText(R.string.str_change_profile_picture);
                    setResult(RESULT_OK);
                    // The stored copy is the raw JSON, so the picture is cleared there as well.
                    try {
                        BaseActivity.userProfile.parseJson(new JSONObject(BaseActivity.userProfile.getRawJson()).put(ResponseField.profile_picture.name(), ""));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PreferenceHelper.setString(activity, "userProfile", BaseActivity.userProfile.getRawJson());
                } else if (response.getStatusCode() == 1600) {
                    Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };

        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        // The Delete flag on the picture endpoint is what marks this request as a removal; the key
        // comes from userProfile.
        params.put(ParamKey.Delete.name(), true);
        String url = AppConfig.ApiEndpoints.MY_PROFILE_PICTURE;
        ApiClient.sendWithDialog(activity, url, params, callback, true);
    }

    /**
     * Called from onActivityResult for requests 25 and 26; isCamera decides how the image URI is
     * obtained before the crop screen opens.
     */
    public void handleImageResult(Intent data, boolean isCamera) {
        Uri imageUri = null;
        if (isCamera) {
            try {
                // The camera intent carries no output URI, so the photo arrives as a Bitmap in the
                // data extra and is written to a cache file to obtain a file URI.
                Bitmap photo = (Bitmap) data.getExtras().get("data");
                File imageFile = saveBitmapToFile(photo);
                imageUri = Uri.fromFile(imageFile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // A gallery pick already carries a URI, which is passed to the crop screen unchanged.
            imageUri = data.getData();
        }
        Intent cropAvatarIntent = new Intent(activity, CropActivity.class);
        cropAvatarIntent.setData(imageUri);
        // The crop screen's result returns as request 27 and leads to uploadAvatar.
        startActivityForResult(cropAvatarIntent, 27);
    }

    private File saveBitmapToFile(Bitmap bitmap) {
        // The file name is fixed, so each capture overwrites the previous one in the cache
        // directory.
        File file = new File(activity.getCacheDir(), "myAvatar.jpg");
        try {
            file.createNewFile();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG at quality 100; the bytes are buffered in memory and then written to the file
            // in one call.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] data = bos.toByteArray();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(data);
            fos.flush();
            fos.close();
        } catch (Exception e) {
        }
        return file;
    }

    /**
     * Uploads the cropped image as the new avatar. The success path mirrors saveProfile but
     * refreshes only the avatar and its label, not the text fields.
     */
    private void uploadAvatar(Uri uri) {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                if (response.getStatusCode() == 200) {
                    setResult(RESULT_OK);
                    try {
                        if (response.getBody() != null && !response.getBody().isEmpty()) {
                            BaseActivity.userProfile.parseJson(new JSONObject(response.getBody()));
                        }
                        PreferenceHelper.setString(activity, "userProfile", BaseActivity.userProfile.getRawJson());
                        deleteAvatarText.setText(R.string.str_delete_avatar);

                        // Only a non-empty picture URL is loaded; the label has already been
                        // switched to deletion before this check.
                        if (!userProfile.getProfilePicture().isEmpty()) {
                            Picasso.with(activity).load(userProfile.getProfilePicture()).placeholder(R.mipmap.img_default_avatar).into(avatarView);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.getStatusCode() == 1600) {
                    Toast.makeText(activity, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };

        File file = new File(uri.getPath());
        String url = String.format(AppConfig.ApiEndpoints.MY_PROFILE, language);
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), userProfile.getKey());
        // The image is sent under the profile_picture field along with the key, to the same
        // language-formatted profile endpoint that saveProfile uses.
        ApiClient.uploadImage(activity, url, params, ResponseField.profile_picture.name(), file, callback, true);
    }
}
