/*
 * Shows the placement outcome using the level and score fields stored on the host
 * PlacementActivity. The level is shown when the view is created and refreshed whenever the page
 * becomes visible to the user; showLevel maps selectLevel 1–4 to a name, an icon and a color. The
 * return button closes the activity without setting a result. The level button stores the level in
 * shared preferences under "level" and finishes with RESULT_OK. A looping background-color
 * animation on the card runs while the view exists and is cancelled in onDestroyView.
 */
package com.taldetia.college;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetia.college.common.SharedPreferencesHelper;

public class PlacementResultFragment extends Fragment {
    private CardView btnReturn, cardView;
    private TextView tvTitle, tvReturn, tvLevelName;
    private ImageView ivLevel;
    private View lineColor;
    private LinearLayout btnLevel;
    /**
     * Kept in a field so onDestroyView can stop the infinite animation; otherwise it would keep
     * recoloring the card of a destroyed view.
     */
    private ValueAnimator colorAnimation;

    private PlacementActivity placementActivity;

    @Override
    public void onAttach(Context context) {
        placementActivity = (PlacementActivity) context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // placementActivity is null until onAttach, so an early visibility hint changes nothing.
        if (isVisibleToUser && placementActivity != null) {
            // 20 or more total correct answers forces level 4. Below that, a level of 4 is lowered
            // to 3 and lower levels are kept. For example, totalCorrectAnswer 15 with selectLevel
            // 4 gives 3, and with selectLevel 2 it stays 2.
            if (placementActivity.totalCorrectAnswer >= 20) {
                placementActivity.selectLevel = 4;
            }else{
                if(placementActivity.selectLevel == 4){
                    placementActivity.selectLevel = 3;
                }
            }
            showLevel();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_placement_result, container, false);

        init(v);

        initEvents();

        // Shows the level as soon as the views exist, whether or not a visibility hint has
        // arrived.
        showLevel();

        showHandAnim();
        return v;
    }

    @Override
    public void onDestroyView() {
        if (colorAnimation != null) {
            colorAnimation.cancel();
            colorAnimation = null;
        }
        super.onDestroyView();
    }

    private void showHandAnim() {
        int colorFrom = Color.parseColor("#FFF8b8");
        int colorTo = Color.WHITE;
        colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        // Each cycle fades from the pale yellow to white over 2000 ms, then restarts from yellow
        // instead of reversing.
        colorAnimation.setDuration(2000); // milliseconds
        colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                cardView.setCardBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        colorAnimation.setRepeatMode(ValueAnimator.RESTART);
        colorAnimation.start();
    }

    private void initEvents() {
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placementActivity.finish();
            }
        });
        btnLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves whatever selectLevel holds after the adjustments in setUserVisibleHint and
                // showLevel.
                SharedPreferencesHelper.putInt(placementActivity, "level", placementActivity.selectLevel);
                placementActivity.setResult(Activity.RESULT_OK);
                placementActivity.finish();
            }
        });
    }

    private void init(View v) {
        tvTitle = v.findViewById(R.id.tvTitle);
        tvReturn = v.findViewById(R.id.tvReturn);
        tvLevelName = v.findViewById(R.id.tvLevelName);
        ivLevel = v.findViewById(R.id.ivLevel);
        lineColor = v.findViewById(R.id.lineColor);
        btnReturn = v.findViewById(R.id.btnReturn);
        btnLevel = v.findViewById(R.id.btnLevel);

        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tvLevelName.setTypeface(BaseActivity.DEFAULT_FONT);
        tvReturn.setTypeface(BaseActivity.DEFAULT_FONT);
        cardView = v.findViewById(R.id.cardView);
    }

    private void showLevel() {

        String title = getString(R.string.str_your_level);

        // A level of 0 is treated as 1, so the lowest level is both shown and later saved. Any
        // value outside 1–4 leaves the name, icon and color as the layout set them.
        if(placementActivity.selectLevel == 0){
            placementActivity.selectLevel = 1;
        }

        if (placementActivity.selectLevel == 1) {
            tvLevelName.setText(R.string.level_very_easy);
            ivLevel.setImageResource(R.drawable.ic_level_very_easy);
            lineColor.setBackgroundColor(ContextCompat.getColor(placementActivity, R.color.level_very_easy));
        } else if (placementActivity.selectLevel == 2) {
            tvLevelName.setText(R.string.level_easy);
            ivLevel.setImageResource(R.drawable.ic_level_easy);
            lineColor.setBackgroundColor(ContextCompat.getColor(placementActivity, R.color.level_easy));
        } else if (placementActivity.selectLevel == 3) {
            tvLevelName.setText(R.string.level_medium);
            ivLevel.setImageResource(R.drawable.ic_level_medium);
            lineColor.setBackgroundColor(ContextCompat.getColor(placementActivity, R.color.level_medium));
        } else if (placementActivity.selectLevel == 4) {
            tvLevelName.setText(R.string.level_hard);
            ivLevel.setImageResource(R.drawable.ic_level_hard);
            lineColor.setBackgroundColor(ContextCompat.getColor(placementActivity, R.color.level_hard));
        }

        // Uses correctAnswer, not totalCorrectAnswer: 4 or more switches the heading to the second
        // title string.
        if(placementActivity.correctAnswer>=4){
            title = getString(R.string.str_your_level_2);
        }

        tvTitle.setText(title);
    }
}
