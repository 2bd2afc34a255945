package com.taldetia.college;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * About us: what the app is, who makes it and the version, with the way back in the toolbar.
 */
public class AboutUsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        setupToolbar();

        TextView aboutText = (TextView) findViewById(R.id.tvAbout);
        aboutText.setTypeface(behdadFont);
        TextView versionText = (TextView) findViewById(R.id.tvVersion);
        try {
            versionText.setText(getString(R.string.str_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
