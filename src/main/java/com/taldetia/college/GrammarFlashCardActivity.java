/*
 * Shows a set of grammar flash-card images from a JSON array string in the launching intent as
 * swipeable pages. onCreate parses the extra first and returns before binding views if no array
 * results, so bindViews, setupPager and setupAdapter can assume flashCards is non-null. The pager
 * builds one ImageFragment per array element and hands it that element's image field. A
 * page-change listener keeps the "n/total" label and the progress bar in step with the selected
 * page, using Persian digits when the language is fa.
 */
package com.taldetia.college;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zhy.magicviewpager.transformer.ScaleInTransformer;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.fragments.ImageFragment;

import org.json.JSONArray;
import org.json.JSONException;

public class GrammarFlashCardActivity extends BaseActivity {

    private GrammarFlashCardActivity activity;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private TextView indicatorText;
    private String cardsJson = "";
    /**
     * Stays null when the extra is absent or is not valid JSON, which makes onCreate stop early.
     */
    private JSONArray flashCards;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grammar_flash_card);
        activity = this;

        setupToolbar();

        readIntentExtras();
        // Without a parsed array the screen keeps only its layout and toolbar, because every later
        // setup step dereferences flashCards.
        if (flashCards == null) return;

        bindViews();
        setupPager();
        setupAdapter();
    }

    private void bindViews() {
        viewPager = (ViewPager)findViewById(R.id.viewPager);
        progressBar = (ProgressBar)findViewById(R.id.progress);
        indicatorText = (TextView)findViewById(R.id.tvIndicator);
        indicatorText.setTypeface(behdadFont);
    }

    private void setupPager() {
        // Keeps up to three pages on each side of the current one alive, so nearby cards are ready
        // while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setPageTransformer(true, new ScaleInTransformer());

        // The bar's range equals the card count and starts at 1 because the first card is shown
        // first, e.g. 12 cards give max 12 and progress 1.
        progressBar.setMax(flashCards.length());
        progressBar.setProgress(1);

        String index = "1/" + flashCards.length();
        // For the fa language the label, e.g. "1/12", is converted to Persian digits; otherwise it
        // keeps ASCII digits.
        String indexText = language.equals("fa") ? CommonUtils.toPersianDigitsString(index) : index;

        indicatorText.setText(indexText);
    }

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if(bundle.containsKey(ResponseField.grammarflashcard_set.name())){
                cardsJson = bundle.getString(ResponseField.grammarflashcard_set.name());
                try {
                    flashCards = new JSONArray(cardsJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setupAdapter() {
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ImageFragment imageFragment = new ImageFragment();
                Bundle bundle = new Bundle();
                // Each array element must be a JSON object, and optString yields an empty string
                // when it has no image field.
                bundle.putString(ResponseField.image_url.name(),
                        flashCards.optJSONObject(position).optString(ResponseField.image.name()));

                imageFragment.setArguments(bundle);
                return imageFragment;
            }

            @Override
            public int getCount() {
                return flashCards.length();
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes the pager recreate its pages whenever the adapter reports a
                // change, instead of keeping existing fragments.
                return POSITION_NONE;
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Pager positions are zero-based while the label and progress are one-based, so
                // selecting position 4 of 12 shows "5/12" and progress 5.
                int _position = position + 1;
                String index = _position + "/" + flashCards.length();
                String indexText = language.equals("fa") ? CommonUtils.toPersianDigitsString(index) : index;

                indicatorText.setText(indexText);
                progressBar.setProgress(_position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
    }
}
