/*
 * Shows one image, loaded with Picasso from the image_url argument, and opens it in
 * PhotoViewActivity when tapped.
 */
package com.taldetia.college.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ResponseField;

public class ImageFragment extends Fragment {
    private Context context;
    private ImageView imageView;
    private String imageUrl = "";

    @Override
    public void onAttach(Context context) {
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_grammer_falsh_card, container, false);
        loadArguments();
        // Without an image_url argument, the layout is returned as it is: no view lookup, no click
        // handler and no load.
        if (imageUrl.isEmpty())
            return view;

        bindViews(view);

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PhotoViewActivity.class);
                // The viewer gets only the URL, under the same image_url key that this fragment
                // reads its argument from.
                intent.putExtra(ResponseField.image_url.name(), imageUrl);
                startActivity(intent);
            }
        });

        // Picasso loads the image asynchronously and sets it on the view once it arrives.
        Picasso.with(context).load(imageUrl).into(imageView);

        return view;
    }

    private void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ResponseField.image_url.name()))
                imageUrl = bundle.getString(ResponseField.image_url.name());
        }
    }

    private void bindViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.ivImage);
    }
}
