/*
 * Shows one vocabulary flash card that flips on tap between its word side and its translation
 * side. onCreateView parses the card from a JSON argument, binds the views, fills in the image and
 * word, and installs the tap and speech handlers. The side field records which face is up (0 for
 * the word, 1 for the translation). Together with the host ReviewViewActivity's alwaysShowText
 * flag, side decides whether the text panel is visible, and setUserVisibleHint, showText, flipCard
 * and updateTextPanel all apply that same rule. Speech goes through the activity's speaker.
 */
package com.taldetia.college.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.picasso.Picasso;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.VocabularyWord;
import com.taldetia.college.R;
import com.taldetia.college.ReviewViewActivity;
import com.taldetia.college.common.ParamKey;

import org.json.JSONException;
import org.json.JSONObject;

public class ReviewViewFragment extends Fragment {

    private View panelText, panelCard, progressView, scrollView;
    private ImageView image;
    private TextView textView, infoView;
    private int side = 0;
    private ReviewViewActivity activity;
    private VocabularyWord flashCard;
    /**
     * Set while a flip is running so that repeated taps do not start overlapping flips.
     */
    private boolean flipping;
    private ImageView btnSpeech; //----speech button

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // The host must be a ReviewViewActivity, since its alwaysShowText flag and speaker are
        // read throughout this fragment.
        this.activity = (ReviewViewActivity) activity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The fragment machinery can call this before attach or before the view exists, which is
        // why activity and panelText are checked for null. On the word side the text panel is
        // hidden unless the activity asks to always show it.
        if (isVisibleToUser) {
            if (this.activity != null && !this.activity.alwaysShowText && panelText != null && side == 0)
                panelText.setVisibility(View.INVISIBLE);
            else if (panelText != null)
                panelText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_view, container, false);
        //------------Read Word Arguments--------------//
        Bundle args = getArguments();
        // A malformed JSON string only prints the stack trace and leaves flashCard null. The bare
        // layout is then returned with no content or listeners.
        if (args != null && args.containsKey(ParamKey.FlashCard.name())) {
            try {
                JSONObject word = new JSONObject(args.getString(ParamKey.FlashCard.name()));
                flashCard = new VocabularyWord().fromJson(word);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //---------------Check card is null---------------//
        if (flashCard == null)
            return view;
        //---------------Initialize Ui---------------//
        side = 0;
        // side is reset to 0 before binding so that showText and the first flip start from the
        // word face. This matters because the field survives when the fragment's view is
        // recreated.
        bindViews(view);
        //---------------Show Text---------------//
        showText();
        //---------------Set Click Listener---------------//
        setClickListeners();
        return view;
    }

    private void setClickListeners() {
        // Both the card and the surrounding scroll view call flipCard, so taps around the card
        // also turn it.
        panelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View View) {
                flipCard();
            }
        });
        // ------------- Listener For speech button ----------//
        btnSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The speech button is hidden on the translation side. When it can be tapped,
                    // textView holds the word, so the word is what gets spoken.
                    activity.speaker.speak(textView.getText().toString());
            }
        });
        scrollView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flipCard();
            }
        });
    }

    private void showText() {
        // Picasso loads the image into the view asynchronously, while the word text and the panel
        // visibility are set straight away.
        Picasso.with(activity).load(flashCard.getImage()).into(image);
        textView.setText(flashCard.getWord());
        if (side == 0 && !activity.alwaysShowText) panelText.setVisibility(View.INVISIBLE);
        else panelText.setVisibility(View.VISIBLE);
    }

    private void bindViews(View v) {
        image = (ImageView) v.findViewById(R.id.ivImage);
        btnSpeech = (ImageView) v.findViewById(R.id.btnSpeech);
        textView = (TextView) v.findViewById(R.id.tvText);
        infoView = (TextView) v.findViewById(R.id.tvInfo);
        panelText = v.findViewById(R.id.panelText);
        panelCard = v.findViewById(R.id.panelCard);
        scrollView = v.findViewById(R.id.scrollView);
        progressView = v.findViewById(R.id.progressLoading);
        // Measuring with UNSPECIFIED gives panelCard a measured size before the first layout pass.
        // flipCard uses that size to place its pivot at the card's centre.
        panelCard.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        textView.setTypeface(BaseActivity.behdadFont);
    }

    private void flipCard() {
        // flipping is checked and set before anything else, so taps during a running flip (100 +
        // 250 + 250 = 600 ms) are ignored.
        if (flipping) return;
        flipping = true;
        panelCard.setPivotX(panelCard.getMeasuredWidth() / 2);
        panelCard.setPivotY(panelCard.getMeasuredHeight() / 2);
        // Moving the camera back to 20 times the card's width keeps the 3D rotation from looking
        // stretched as the card nears 90 degrees.
        panelCard.setCameraDistance(20 * panelCard.getWidth());
        // The flip runs in two halves. First the card rotates from 0 to 90 degrees, where it is
        // edge-on and its content can be swapped unseen. Then it rotates from -90 back to 0 so the
        // new face turns into view.
        ObjectAnimator view1 = ObjectAnimator.ofFloat(panelCard, "rotationY", new float[]{0.0f, 90f}).setDuration(250);
        view1.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                ObjectAnimator.ofFloat(panelCard, "rotationY", new float[]{-90f, 0f}).setDuration(250).start();

                // Turning to the translation hides the speech button and the progress view and
                // always shows the text panel. Turning back shows the progress view, hides
                // infoView, restores the word and the speech button, and hides the text panel
                // again unless alwaysShowText is set.
                if (side == 0) {
                    textView.setText(flashCard.getTranslation());
                    btnSpeech.setVisibility(View.GONE);
                    side = 1;
                    //------------Show Text Panel--------------//
                    panelText.setVisibility(View.VISIBLE);
                    progressView.setVisibility(View.GONE);
                } else {
                    progressView.setVisibility(View.VISIBLE);
                    textView.setText(flashCard.getWord());
                    infoView.setVisibility(View.GONE);
                    //-----------show speech button again----------- //
                    btnSpeech.setVisibility(View.VISIBLE);
                    if (!activity.alwaysShowText) panelText.setVisibility(View.INVISIBLE);
                    side = 0;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        view1.setStartDelay(100);
        view1.start();
        // flipping is cleared on a fixed timer covering the start delay and both rotations,
        // independent of the animation callbacks.
        panelCard.postDelayed(new Runnable() {
            @Override
            public void run() {
                flipping = false;
            }
        }, 100 + 250 + 250);
    }

    /**
     * updates the visibility of the textPanel based on side and the activity's setting
     */
    public void updateTextPanel() {
        //-----------Show Text Panel--------------//
        if (activity != null &&
                panelText != null
                && side == 0 && !activity.alwaysShowText)
            panelText.setVisibility(View.INVISIBLE);
        else panelText.setVisibility(View.VISIBLE);
    }
}
