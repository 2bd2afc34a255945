/*
 * Shows one image from a URL passed in the launch extras, loaded by Picasso into the main view,
 * with an optional caption below. onCreate reads the image_url and description extras, binds the
 * views and starts the load; without a description, the caption view is hidden.
 */
package com.taldetia.college;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;

public class PhotoViewActivity extends BaseActivity {
    private TextView descriptionView;
    private ImageView imageView;
    private ProgressBar progressBar3;
    private Context context;
    private String imageUrl = "";
    private String description = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        context = this;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            imageUrl = extras.getString(ResponseField.image_url.name());

            // description keeps its empty default when the key is absent.
            if (extras.containsKey(ResponseField.description.name()))
                description = extras.getString(ResponseField.description.name());
        }

        setupToolbar();
        bindViews();
        loadImage();
    }

    private void bindViews() {
        imageView = (ImageView) findViewById(R.id.img);
        // The spinner is looked up inside the toolbar field, and onCreate calls setupToolbar
        // before bindViews.
        progressBar3 = (ProgressBar) toolbar.findViewById(R.id.progress_spinner);
        descriptionView = (TextView) findViewById(R.id.tvDescription);
        descriptionView.setTypeface(behdadFont);
    }

    private void loadImage() {
        Picasso.with(context)
                .load(imageUrl)
                .into(imageView);

        // A null or empty description removes the caption from the layout (GONE), so it takes no
        // space.
        if (!CommonUtils.isNullOrEmpty(description))
            descriptionView.setText(description);
        else
            descriptionView.setVisibility(View.GONE);
    }
}
