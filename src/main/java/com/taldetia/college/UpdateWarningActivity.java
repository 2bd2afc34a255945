/*
 * Shows an update warning with a download button and a cancel button. onCreate reads the new
 * version name and download URL from the intent extras. The OK button passes them to a download
 * helper, and the cancel button closes the screen.
 */
package com.taldetia.college;

import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetia.college.libs.NetworkUtils;

public class UpdateWarningActivity extends BaseActivity {

    private Button okButton, cancelButton;
    private TextView helpText;
    String versionName, downloadUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_warning);
        setupToolbar();
        // The keys version_name and url must match what the sender put in the intent; without
        // extras both fields stay null.
        Bundle data=getIntent().getExtras();
        if(data!=null){
            versionName = data.getString("version_name");
            downloadUrl = data.getString("url");

        }
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        findViews();
        setupListeners();
    }

    private void findViews() {
        okButton = (Button) findViewById(R.id.btnOk);
        // Each view gets the base activity's behdadFont right after lookup.
        okButton.setTypeface(behdadFont);
        cancelButton = (Button) findViewById(R.id.btnCancel);
        cancelButton.setTypeface(behdadFont);
        helpText = (TextView) findViewById(R.id.tvHelpMessage);
        helpText.setTypeface(behdadFont);
    }

    private void setupListeners() {

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try{
                    // The saved file name is the English app name, an underscore, the version name
                    // and .apk, so version 2.1 gives <name>_2.1.apk; any exception thrown here
                    // shows a long toast instead of ending the app.
                    NetworkUtils.download(getApplicationContext(),downloadUrl,getString(R.string.app_name_en)+"_"+versionName+".apk");
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(),getString(R.string.problem_in_download_update),Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });
    }
}
