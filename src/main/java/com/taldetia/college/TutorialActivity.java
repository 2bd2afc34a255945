/*
 * Runs a four-page swipe tutorial whose background colour follows the swipe. A
 * FragmentPagerAdapter builds one TutorialPageFragment per index, and pageColors holds one colour
 * per page. The page listener blends neighbouring colours while scrolling and turns the next icon
 * into an accept icon on the last page. That icon moves forward one page, or on the last page
 * closes the activity.
 */
package com.taldetia.college;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.nineoldandroids.animation.ArgbEvaluator;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.fragments.TutorialPageFragment;

import me.relex.circleindicator.CircleIndicator;

public class TutorialActivity extends AppCompatActivity {

    private AppCompatImageView nextIcon;
    private View clickPanel;
    public ViewPager viewPager;
    private CircleIndicator pageIndicator;
    private View container;
    /**
     * One colour per page, indexed like the pager; its length must stay equal to getCount, since
     * onPageScrolled reads it at position and position + 1.
     */
    private int[] pageColors;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // Built before setupListeners, which paints the first colour from it.
        pageColors = new int[]{
                ContextCompat.getColor(this, R.color.tutorial_first_page_color),
                ContextCompat.getColor(this, R.color.tutorial_second_page_color),
                ContextCompat.getColor(this, R.color.tutorial_third_page_color),
                ContextCompat.getColor(this, R.color.tutorial_fourth_page_color),
        };
        findViews();
        setupListeners();

        setupPager();
    }

    private void setupPager() {

        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {

                // Each page gets only its index, as the Position argument.
                TutorialPageFragment tutorialPageFragment = new TutorialPageFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(ParamKey.Position.name(), position);
                tutorialPageFragment.setArguments(bundle);
                return tutorialPageFragment;
            }

            @Override
            public int getCount() {

                return 4;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                int startColor = pageColors[position];
                Log.d("@lang-percent", (Math.abs(1 - (2 * positionOffset)) + "") + " - " + (positionOffset + "") + " - " + position);
                // positionOffset is above zero only while moving toward a following page, so
                // position + 1 stays inside the array. Example: position 1 at offset 0.25 gives a
                // colour a quarter of the way from the second to the third page colour.
                if (positionOffset > 0) {

                    // blend between this page's color and the next one while scrolling
                    int endColor = pageColors[position + 1];
                    int intEvaluate = (int) new ArgbEvaluator().evaluate(positionOffset, startColor, endColor);
                    container.setBackgroundColor(intEvaluate);
                } else {

                    container.setBackgroundColor(pageColors[position]);
                }
            }

            @Override
            public void onPageSelected(int position) {

                // Index 3 is the last of the four pages, where the icon switches to accept.
                if (viewPager.getCurrentItem() == 3) {

                    nextIcon.setImageResource(R.drawable.ic_accept);
                } else {

                    nextIcon.setImageResource(R.drawable.ic_next);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                Log.d("@lang_state", state + "");
            }
        });
        pageIndicator.setViewPager(viewPager);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    private void setupListeners() {

        nextIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (viewPager != null) {

                    // Pages 0 to 2 advance with animation; on page 3 the same icon ends the
                    // tutorial.
                    if (viewPager.getCurrentItem() < 3) {

                        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
                    } else {

                        finish();
                    }
                }
            }
        });
        clickPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        // Returning true consumes every touch on the panel, so touches there never reach the views
        // beneath it.
        clickPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                return true;
            }
        });
        // Paints the first page's colour up front, because no scroll callback has run yet.
        container.setBackgroundColor(pageColors[0]);
    }

    private void findViews() {

        nextIcon = (AppCompatImageView) findViewById(R.id.ivNext);
        clickPanel = findViewById(R.id.panelClick);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        pageIndicator = (CircleIndicator) findViewById(R.id.indicator);
        container = findViewById(R.id.container);
    }
}
