/*
 * Collects the details needed for a certificate and sends them to the server. The host must be a
 * TestingLicenceActivity: its static userProfile prefills the name and identity code fields and
 * supplies the authorization key, and the host is finished with RESULT_OK after a successful send.
 * Picking an identity card image copies it into the app cache and shows it. submit then checks
 * that all five text fields are filled and posts either an upload that carries the image or a
 * plain request without it.
 */
package com.taldetia.college.certificate;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.User;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.dialogs.Translator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Certificate request for a passed test (argument certificate_test_id): the holder's details and
 * identity card image are posted to CERTIFICATE_USER_INFO, then the host returns RESULT_OK so the
 * certificate page reloads at its "complete information" step.
 */
public class CertificateFragment2 extends Fragment {
    /**
     * Request code for the image picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int REQUEST_IDENTITY_CARD = 1008;

    private TestingLicenceActivity activity;
    private Context context;
    private long certificateTestId;
    /**
     * Set only when a picked image was copied to the cache; while null, submit sends no image.
     */
    private File identityCardFile;

    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText identityCodeInput;
    private EditText postalCodeInput;
    private EditText addressInput;
    private ImageView identityCardView;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The cast makes a host of any other type fail when the fragment attaches, rather than
        // later when the user submits.
        this.activity = (TestingLicenceActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_certificate2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            // Without arguments the id stays 0, and 0 is what gets sent.
            certificateTestId = getArguments().getLong(ResponseField.certificate_test_id.name());
        }
        ((TextView) view.findViewById(R.id.tvMessage)).setText(Translator.translate(context,
                "certificateUserInfoDescription", BaseActivity.language, R.string.certificateUserInfoDescription));
        firstNameInput = (EditText) view.findViewById(R.id.txtFirstName);
        lastNameInput = (EditText) view.findViewById(R.id.txtLastName);
        identityCodeInput = (EditText) view.findViewById(R.id.txtIdentityCode);
        postalCodeInput = (EditText) view.findViewById(R.id.txtPostalCode);
        addressInput = (EditText) view.findViewById(R.id.txtAddress);
        identityCardView = (ImageView) view.findViewById(R.id.ivIdentityCard);

        // details given for an earlier certificate are offered again
        User user = TestingLicenceActivity.userProfile;
        firstNameInput.setText(user.getLicenceFirstName());
        lastNameInput.setText(user.getLicenceLastName());
        identityCodeInput.setText(user.getIdentityCode());

        identityCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker returns a content Uri; the result handler copies its bytes into a
                // local file so that the image can later be uploaded as a File.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                startActivityForResult(intent, REQUEST_IDENTITY_CARD);
            }
        });
        ((Button) view.findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or an empty result leaves the earlier image, if any, unchanged.
        if (requestCode == REQUEST_IDENTITY_CARD && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            identityCardFile = copyToCache(data.getData());
            if (identityCardFile != null) {
                identityCardView.setImageURI(Uri.fromFile(identityCardFile));
            }
        }
    }

    private File copyToCache(Uri uri) {
        // Every pick writes to the same cache file name, so a new pick overwrites the previous
        // copy.
        File file = new File(context.getCacheDir(), "identity_card.jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read reports the end of the stream; try-with-resources
            // closes both streams whether or not the copy succeeds.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void submit() {
        final String firstName = firstNameInput.getText().toString().trim();
        final String lastName = lastNameInput.getText().toString().trim();
        final String identityCode = identityCodeInput.getText().toString().trim();
        String postalCode = postalCodeInput.getText().toString().trim();
        String address = addressInput.getText().toString().trim();
        // The fields are trimmed first, so input made only of spaces counts as empty and stops the
        // request with a toast.
        if (CommonUtils.isNullOrEmpty(firstName) || CommonUtils.isNullOrEmpty(lastName) || CommonUtils.isNullOrEmpty(identityCode)
                || CommonUtils.isNullOrEmpty(postalCode) || CommonUtils.isNullOrEmpty(address)) {
            Toast.makeText(context, R.string.completeTheInformation, Toast.LENGTH_SHORT).show();
            return;
        }
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Only status 200 counts as success; 1600 is the code this handler treats as a
                // network failure, and any other status gets the generic service error.
                if (response.getStatusCode() == 200) {
                    // Storing the sent values on the shared profile means the form is prefilled
                    // with them the next time it opens.
                    User user = TestingLicenceActivity.userProfile;
                    user.setLicenceFirstName(firstName);
                    user.setLicenceLastName(lastName);
                    user.setIdentityCode(identityCode);
                    Toast.makeText(context, R.string.certificateUserInfoSent, Toast.LENGTH_SHORT).show();
                    // RESULT_OK tells the activity that started the host that the information was
                    // sent.
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                } else if (response.getStatusCode() == 1600) {
                    Toast.makeText(context, R.string.str_error_in_network, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, R.string.unableService, Toast.LENGTH_SHORT).show();
                }
            }
        };
        ContentValues params = new ContentValues();
        params.put(ParamKey.Authorization.name(), TestingLicenceActivity.userProfile.getKey());
        // The id read from the certificate_test_id argument is sent under the licence_test_id key.
        params.put(ResponseField.licence_test_id.name(), certificateTestId);
        params.put(ResponseField.first_name.name(), firstName);
        params.put(ResponseField.last_name.name(), lastName);
        params.put(ResponseField.identity_code.name(), identityCode);
        params.put(ResponseField.postal_code.name(), postalCode);
        params.put(ResponseField.address.name(), address);
        // With a picked image, the request goes as an upload that carries the file under
        // identity_card_image; otherwise the same fields go as a plain request.
        if (identityCardFile != null) {
            ApiClient.uploadImage(activity, AppConfig.ApiEndpoints.CERTIFICATE_USER_INFO, params,
                    ResponseField.identity_card_image.name(), identityCardFile, callback, true);
        } else {
            ApiClient.sendWithDialog(activity, AppConfig.ApiEndpoints.CERTIFICATE_USER_INFO, params, callback, true);
        }
    }
}
