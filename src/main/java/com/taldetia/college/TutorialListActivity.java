/*
 * Shows the tutorial list screen, logs an analytics event when it opens, and opens the video
 * tutorial screen when its video button is tapped.
 */
package com.taldetia.college;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

public class TutorialListActivity extends BaseActivity {


    private FirebaseAnalytics analytics;
    private Context context;
    private View videoButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial_list);
        context = this;
        analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        // The open event is logged with an empty parameter bundle.
        analytics.logEvent("video_tutorial_list_open", bundle);
        setupToolbar();
        findViews();
        setupListeners();
    }

    private void findViews() {

        videoButton = findViewById(R.id.btnTutorialVideo);
    }

    private void setupListeners() {

        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Uses the activity kept in context, since this inside the listener refers to the
                // listener.
                startActivity(new Intent(context, TutorialVideoActivity.class));
            }
        });
    }
}
