/*
 * Shows the placement result: the level reached in the test, a matching name, icon and accent
 * colour, and two buttons that close the hosting PlacementActivity. Score and level live in the
 * activity's public fields level, furthestPosition and correctCount. The fragment reads level and
 * adjusts it both when its view is created and whenever it becomes visible to the user. The level
 * button saves the level to preferences and answers RESULT_OK, while the return button answers
 * RESULT_CANCELED without saving. A repeating colour animation on the card runs from onCreateView
 * until onDestroyView cancels it.
 */
package com.taldetia.college.fragments;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.PlacementActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;

public class PlacementResultFragment extends Fragment {

    private PlacementActivity activity;
    //-------------View Objects--------------//
    private TextView titleView;
    private TextView returnView;
    private TextView levelName;
    private ImageView levelImage;
    private View lineView;
    private View returnButton;
    private LinearLayout levelButton;
    //=============CardView Objects==============//
    private CardView cardView;
    private ValueAnimator colorAnim;


    @Override
    public void onAttach(Context context) {
        // The cast requires a PlacementActivity host. Every method here reads or writes that
        // activity's fields.
        activity = (PlacementActivity) context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The level is recomputed each time the page becomes visible. A furthestPosition of 20 or
        // more forces level 4; otherwise a level of 4 drops to 3, so only a long enough run keeps
        // the top level. For example, furthestPosition 12 with level 4 becomes 3, while level 2
        // stays 2.
        if (isVisibleToUser) {
            // activity is null until onAttach(Context) has assigned it, so nothing is changed before
            // then.
            if (activity != null) {
                //---------------Check Level--------------//
                if (activity.furthestPosition >= 20) activity.level = 4;
                else if (activity.level == 4) activity.level--;
                showLevel();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are bound before the listeners are set and before showLevel, which writes into
        // them. The animation starts last, after cardView is bound.
        View view = inflater.inflate(R.layout.fragment_placement_result, container, false);
        //------------Initialize View-----------------//
        bindViews(view);
        //------------Set Click Listeners-----------//
        setClickListeners();
        //-------------Show Level-----------//
        showLevel();
        //-------------Start Card Background Color Animation-------------//
        startBorderAnimation();
        //------------Return View---------------//
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the infinite animator stops its update listener from touching the card after
        // the view is gone. Setting the field to null lets the next onCreateView start a fresh
        // animator.
        if (colorAnim != null) {
            colorAnim.cancel();
            colorAnim = null;
        }
        super.onDestroyView();
    }

    /**
     * Fades the card from pale yellow to white every 2000 ms until the view is destroyed. RESTART jumps back to the
     * start colour each cycle instead of reversing.
     */
    private void startBorderAnimation() {
        final int startColor = Color.parseColor("#FFF8b8");
        final int endColor = 0xFFFFFFFF;
        colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(),startColor, endColor);
        colorAnim.setDuration(2000);
        colorAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // Each frame sets the interpolated ARGB value as the card background.
                // ArgbEvaluator blends each colour channel separately, so halfway through a cycle
                // the card sits about midway between pale yellow and white.
                cardView.setCardBackgroundColor((int) animator.getAnimatedValue());
            }
        });
        colorAnim.setRepeatCount(ValueAnimator.INFINITE);
        colorAnim.setRepeatMode(ValueAnimator.RESTART);
        colorAnim.start();
    }

    private void setClickListeners() {
        //---------------Return Button Listener---------------//
        returnButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // Returning does not store the level, so it must not answer RESULT_OK, which
                // LevelActivity takes as a level set by the test. The level button stores it.
                intent.putExtra(ResponseField.level.name(), true);
                activity.setResult(Activity.RESULT_CANCELED, intent);
                activity.finish();
            }
        });
        //---------------Set Level Button Listener---------------//
        levelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The level is saved before setResult and finish, so it is already stored when the
                // caller handles RESULT_OK.
                PreferenceHelper.setInt(activity, "level", activity.level);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        });
    }

    private void bindViews(View view) {
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        returnView = (TextView) view.findViewById(R.id.tvReturn);
        levelName = (TextView) view.findViewById(R.id.tvLevelName);
        levelImage = (ImageView) view.findViewById(R.id.ivLevel);
        lineView = view.findViewById(R.id.lineColor);
        returnButton = view.findViewById(R.id.btnReturn);
        levelButton = (LinearLayout) view.findViewById(R.id.btnLevel);
        titleView.setTypeface(BaseActivity.behdadFont);
        levelName.setTypeface(BaseActivity.behdadFont);
        returnView.setTypeface(BaseActivity.behdadFont);
        cardView = (CardView) view.findViewById(R.id.cardView);
    }

    private void showLevel() {
        String title;
        // The title starts with the default wording and switches to the second wording when
        // correctCount is 4 or more, whatever the level. For example, 3 correct keeps the default
        // title, while 4 or 5 switch it.
        title = getString(R.string.str_your_level);
        // A level of 0 is treated as 1, and that value is written back to the activity. Levels 1
        // to 4 choose the name, icon and line colour; any other value leaves those views as the
        // layout defines them.
        if (activity.level == 0) activity.level = 1;
        //---------------Show Level---------------//
        if (activity.level == 1) {
            levelName.setText(R.string.level_very_easy);
            levelImage.setImageResource(R.drawable.ic_level_very_easy);
            lineView.setBackgroundColor(ContextCompat.getColor(activity, R.color.level_very_easy));
        } else if (activity.level == 2) {
            levelName.setText(R.string.level_easy);
            levelImage.setImageResource(R.drawable.ic_level_easy);
            lineView.setBackgroundColor(ContextCompat.getColor(activity, R.color.level_easy));
        } else if (activity.level == 3) {
            levelName.setText(R.string.level_medium);
            levelImage.setImageResource(R.drawable.ic_level_medium);
            lineView.setBackgroundColor(ContextCompat.getColor(activity, R.color.level_medium));
        } else if (activity.level == 4) {
            levelName.setText(R.string.level_hard);
            levelImage.setImageResource(R.drawable.ic_level_hard);
            lineView.setBackgroundColor(ContextCompat.getColor(activity, R.color.level_hard));
        }
        //---------------Show Title---------------//
        if (activity.correctCount >= 4) title = getString(R.string.str_your_level_2);
        titleView.setText(title);
    }
}
