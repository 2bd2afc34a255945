/*
 * Shows one image in a fragment. The URL comes from the argument bundle under the image_url key,
 * and Picasso loads it into the layout's image view once the view has been inflated.
 */
package com.taldetia.college;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taldetia.college.common.ServerKeys;
import com.squareup.picasso.Picasso;

public class GrammarFlashCardFragment extends Fragment {

    private Context mContext;
    /**
     * Starts empty, so a missing bundle or key leaves it empty and no image load is attempted.
     */
    private String imageUrl = "";

    private ImageView ivImage;

    @Override
    public void onAttach(Context context) {
        mContext = context;
        super.onAttach(context);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_grammer_falsh_card, container, false);

        initArguments();

        // ivImage is looked up only inside this branch, so it stays null when no URL was given.
        if (!imageUrl.isEmpty()) {
            init(v);
            Picasso.with(mContext).load(imageUrl).into(ivImage);
        }
        return v;
    }

    private void initArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey(ServerKeys.image_url.name())) {
                imageUrl = bundle.getString(ServerKeys.image_url.name());
            }
        }
    }

    private void init(View v) {
        ivImage = v.findViewById(R.id.ivImage);
    }
}
