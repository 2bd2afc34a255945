/*
 * Runs a flashcard review over a JSON array of words passed in the intent. A ViewPager shows one
 * ReviewViewFragment per word, and every page change goes through showWord. showWord updates the
 * "n/total" indicator and the progress bar and, when auto-play is on, speaks the word and
 * schedules nextWord to move one page on. The chain keeps itself going because each automatic page
 * change fires onPageSelected, which calls showWord again, until the last page, where nextWord
 * does nothing. The show-text toggle flips the shared alwaysShowText flag and tells each live card
 * to redraw its panel; onDestroy cancels any pending step and stops speech.
 */
package com.taldetia.college;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.fragments.ReviewViewFragment;
import com.taldetia.college.libs.SpeechPlayer;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reviews a session's words: one ReviewViewFragment card a page, the text shown or hidden for all
 * cards, each word spoken; with AutoPlay the pages step on by themselves.
 */
public class ReviewViewActivity extends BaseActivity {

    /** Time a word stays on screen when the pages play by themselves. */
    private static final long AUTO_PLAY_DELAY = 3000;

    /** Shows the word panel on the word side of every card; read by ReviewViewFragment. */
    public boolean alwaysShowText = false;
    /**
     * Created only after the word list is known to be non-empty, so it stays null when onCreate
     * finishes early; onDestroy checks for that.
     */
    public SpeechPlayer speaker;

    private JSONArray words;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private TextView indicatorText;
    private TextView showTextButton;
    private boolean autoPlay;
    private final Handler handler = new Handler();
    /**
     * Advances one page with animation; on the last page it does nothing, so auto-play stops there
     * instead of wrapping around.
     */
    private final Runnable nextWord = new Runnable() {
        @Override
        public void run() {
            if (viewPager.getCurrentItem() < words.length() - 1)
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_view);
        setupToolbar();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            autoPlay = extras.getBoolean(ParamKey.AutoPlay.name());
            try {
                // A missing extra parses as an empty string, which throws JSONException and leaves
                // words null, so the check below closes the screen.
                words = new JSONArray(extras.getString(ResponseField.flashcard_set.name(), ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (words == null || words.length() == 0) {
            finish();
            return;
        }

        speaker = new SpeechPlayer(this);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        progressBar = (ProgressBar) findViewById(R.id.progress);
        indicatorText = (TextView) findViewById(R.id.tvIndicator);
        indicatorText.setTypeface(behdadFont);
        showTextButton = (TextView) findViewById(R.id.btnShowText);
        showTextButton.setTypeface(behdadFont);
        showTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setAlwaysShowText(!alwaysShowText);
            }
        });
        // Auto-play starts with the text shown. No card fragments exist yet at this point, so only
        // the flag and the button label change; cards read the flag when they are built.
        setAlwaysShowText(autoPlay);

        progressBar.setMax(words.length());
        viewPager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                ReviewViewFragment fragment = new ReviewViewFragment();
                Bundle args = new Bundle();
                args.putString(ParamKey.FlashCard.name(), words.optJSONObject(position).toString());
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                return words.length();
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showWord(position);
            }
        });
        // The listener does not fire for the page shown first, so the first word is shown by hand;
        // with auto-play this also starts the timed chain.
        showWord(0);
    }

    /** Shows or hides the word panel of every card; the button says what a tap will do. */
    private void setAlwaysShowText(boolean show) {
        alwaysShowText = show;
        showTextButton.setText(show ? R.string.hide_text : R.string.show_text);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ReviewViewFragment)
                ((ReviewViewFragment) fragment).updateTextPanel();
        }
    }

    private void showWord(int position) {
        // Pages are 0-based: position 0 of 5 words reads "1/5", and the progress bar, whose
        // maximum is the word count, is full on the last page.
        String index = (position + 1) + "/" + words.length();
        indicatorText.setText(language.equals("fa") ? CommonUtils.toPersianDigitsString(index) : index);
        progressBar.setProgress(position + 1);
        if (autoPlay) {
            speaker.speak(words.optJSONObject(position).optString(ResponseField.word.name()));
            // Removing the pending step first means a manual swipe restarts the full delay,
            // instead of leaving an earlier step that would turn the page too soon.
            handler.removeCallbacks(nextWord);
            handler.postDelayed(nextWord, AUTO_PLAY_DELAY);
        }
    }

    @Override
    protected void onDestroy() {
        // A step still queued would otherwise run after the pager is gone.
        handler.removeCallbacks(nextWord);
        if (speaker != null)
            speaker.stop();
        super.onDestroy();
    }
}
