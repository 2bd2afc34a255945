/*
 * Shows the closing message of a certificate test with a single button whose click asks the host
 * activity to show the result, passing an empty grade and test id 0.
 */
package com.taldetia.college.certificate;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.dialogs.Translator;

public class StartingDegreeTestFragment extends Fragment {

    /**
     * Cast in onAttach, so this fragment needs a TestingLicenceActivity host.
     */
    private TestingLicenceActivity activity;
    private Context context;

    private TextView messageView;
    private Button startButton;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        this.activity = (TestingLicenceActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_starting_degree_test, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);

        setupContent();
    }

    private void setupContent() {
        startButton.setText(R.string.persianEnd);

        // Translated with the language currently held by BaseActivity, with the bundled string
        // resource passed alongside the key.
        messageView.setText(Translator.translate(context, "endCertificateTestDescription",
                BaseActivity.language, R.string.endCertificateTestDescription));

        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arguments are fixed: this screen always passes an empty grade and test id 0.
                activity.showResult("", 0);
            }
        });
    }

    private void bindViews(View view) {
        messageView = (TextView) view.findViewById(R.id.tvMessage);
        startButton = (Button) view.findViewById(R.id.btnStart);
    }
}
