/*
 * Shows one flash card that flips between a word and its translation. The card arrives as JSON in
 * the arguments; if it parses, Picasso loads its image. Tapping the card runs a two-step rotation
 * that swaps the shown side halfway through. The speech button reads the shown text through the
 * host ReviewViewActivity's textToSpeak. On the word side, whether the text panel is hidden
 * follows the activity's showingText flag, which is applied on creation, on each visibility hint,
 * and in the public checkVisibilityText.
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
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.taldetia.college.Data.FlashCard;
import com.taldetia.college.common.Keys;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewViewFragment extends Fragment {

    private FlashCard flashCard;
    /**
     * 0 means the word side is shown and 1 the translation side; after creation only
     * changeStatusCard changes it.
     */
    private int cardStatus = 0;

    private ReviewViewActivity mContext;
    private ImageView ivImage, btnSpeech;
    private TextView tvText, tvInfo;

    private View panelText, panelCard, loadingProgress;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (ReviewViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // The text panel is hidden only on the word side, and only when the activity and views
            // exist and showingText is false. In every other case the panel is shown, if it
            // exists.
            if (mContext == null || mContext.showingText || panelText == null || cardStatus != 0) {
                if (panelText != null) {
                    panelText.setVisibility(View.VISIBLE);
                }
            } else {
                panelText.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_review_view, container, false);


        final Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey(Keys.FlashCard.name())) {
                try {
                    JSONObject json = new JSONObject(bundle.getString(Keys.FlashCard.name()));
                    flashCard = new FlashCard().setJson(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        // Without a parsed card, no views are looked up and no listeners are set, so the inflated
        // layout stays untouched.
        if (flashCard != null) {
            cardStatus = 0;
            init(v);
            initData();

            panelCard.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changeStatusCard();
                }
            });
            btnSpeech.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Speaks whatever tvText holds. The button is hidden on the translation side,
                    // so in practice this reads the word.
                    mContext.textToSpeak.speak(tvText.getText().toString());
                }
            });
        }

        return v;
    }

    private void initData() {
        Picasso.with(mContext).load(flashCard.getImage()).into(ivImage);
        tvText.setText(flashCard.getWord());

        if ((cardStatus == 0) && !mContext.showingText) {
            panelText.setVisibility(View.INVISIBLE);
        } else {
            panelText.setVisibility(View.VISIBLE);
        }
    }

    private void init(View v) {
        ivImage = v.findViewById(R.id.ivImage);
        btnSpeech = v.findViewById(R.id.btnSpeech);
        tvText = v.findViewById(R.id.tvText);
        tvInfo = v.findViewById(R.id.tvInfo);
        panelText = v.findViewById(R.id.panelText);
        panelCard = v.findViewById(R.id.panelCard);
        loadingProgress = v.findViewById(R.id.progressLoading);

        // Measuring with 0 specs (UNSPECIFIED) gives the measured sizes that the flip later uses
        // as its pivot.
        panelCard.measure(0, 0);
        tvText.setTypeface(BaseActivity.DEFAULT_FONT);
    }

    /**
     * Blocks new taps while a flip is running; cleared by a delayed runnable once the flip time
     * has passed.
     */
    private boolean clicked;

    private void changeStatusCard() {

        if (!clicked) {
            clicked = true;
            // Flip the card around its center: rotate out, swap content, rotate back in
            panelCard.setPivotX(panelCard.getMeasuredWidth() / 2);
            panelCard.setPivotY(panelCard.getMeasuredHeight() / 2);
            // Camera distance scales with width; a 400 px card gets 8000. A larger distance
            // reduces perspective distortion during the rotation.
            panelCard.setCameraDistance(panelCard.getWidth() * 20);

            // The first half turns the card from 0° to 90°, edge-on, in 250 ms. The content swap
            // at its end happens while the face cannot be seen.
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(panelCard, "rotationY", 0f, 90f).setDuration(250);
            objectAnimator.addListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {
                }

                @Override
                public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
                    // The second half starts at -90° so the card appears to keep turning into view
                    // rather than spinning back.
                    ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(panelCard, "rotationY", -90f, 0f).setDuration(250);
                    objectAnimator2.start();
                    // Word to translation: shows the translation, hides the speech button and
                    // always shows the panel. Translation to word: restores the word and the
                    // speech button, hides tvInfo, and hides the panel again unless showingText is
                    // set. The progress view is gone on the translation side and visible on the
                    // word side.
                    if (cardStatus == 0) {
                        tvText.setText(flashCard.getTranslation());
                        btnSpeech.setVisibility(View.GONE);
                        cardStatus = 1;
                        panelText.setVisibility(View.VISIBLE);
                        loadingProgress.setVisibility(View.GONE);
                    } else {
                        loadingProgress.setVisibility(View.VISIBLE);
                        tvText.setText(flashCard.getWord());
                        tvInfo.setVisibility(View.GONE);
                        btnSpeech.setVisibility(View.VISIBLE);
                        if (!mContext.showingText) {
                            panelText.setVisibility(View.INVISIBLE);
                        }
                        cardStatus = 0;
                    }
                }

                @Override
                public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

                }

                @Override
                public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

                }
            });
            objectAnimator.setStartDelay(100);
            objectAnimator.start();

            // 100 + 250 + 250 = 600 ms matches the start delay plus both rotations, so the next
            // tap is accepted only after the flip should have ended.
            panelCard.postDelayed(new Runnable() {
                @Override
                public void run() {
                    clicked = false;
                }
            }, 100 + 250 + 250);
        }
    }

    /**
     * Applies the same visibility rule as setUserVisibleHint, for callers outside the paging
     * callbacks.
     */
    public void checkVisibilityText() {
        if (mContext == null || panelText == null || cardStatus != 0 || mContext.showingText) {
            if (panelText != null) {
                panelText.setVisibility(View.VISIBLE);
            }
        } else {
            panelText.setVisibility(View.INVISIBLE);
        }
    }
}
