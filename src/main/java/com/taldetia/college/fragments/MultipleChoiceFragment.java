/*
 * Shows one placement-test question as a list of text choices and reports the user's pick to the
 * hosting PlacementActivity. onCreateView parses the question from a JSON string in the arguments,
 * binds and styles the views, fills the choice list, and then installs the answer listener. The
 * fragment does no scoring of its own: it writes the activity's public correctCount and
 * furthestPosition counters directly, then asks the activity to move on.
 */
package com.taldetia.college.fragments;

import android.content.Context;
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
import com.taldetia.college.Data.QuizQuestion;
import com.taldetia.college.PlacementActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.libs.multipleChoiseQuestion.PictureMultipleChoice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleChoiceFragment extends Fragment {

    private PlacementActivity activity;
    private View tempView;
    private QuizQuestion question;
    private PictureMultipleChoice choiceView;
    private LinearLayout speechButton;
    private int questionPosition;
    private TextView text, title;
    private ImageView image;
    private CardView cardView; //=============CardView Objects==============//


    @Override
    public void onAttach(Context context) {
        // The host must be a PlacementActivity, or this cast throws ClassCastException. bindViews
        // needs the reference for its colour lookup, and the answer listener needs it to update
        // the counters.
        activity = (PlacementActivity) context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments are read before binding, and binding runs before the null check. A missing or
        // unparsable question therefore still returns the styled layout, just without choices or a
        // listener.
        View view = inflater.inflate(R.layout.fragment_multiple_choices, container, false);
        //-------------Read Arguments-------------//
        readArguments();
        //-------------Initialize Views-------------//
        bindViews(view);
        //-------------Check Validation-------------//
        if (question == null) return view;
        //-----------Show Question-----------//
        showQuestion();
        //----------SetUp Listener---------//
        setupListener();
        return view;
    }


    private void setupListener() {
        // Only a correct pick advances both counters. Any pick, right or wrong, then calls
        // nextQuestion, so the activity decides what follows each answer.
        choiceView.setSelectedAnswerListener(new PictureMultipleChoice.OnAnswerSelectedListener() {
            @Override
            public void onAnswerSelected(PictureMultipleChoice.Choice choice) {
                //---------Check Correct---------//
                if (choice.isCorrect()) {
                    activity.correctCount++;
                    activity.furthestPosition++;
                }
                //-----------Next Question-----------//
                activity.nextQuestion();
            }
        });
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            //-------------Read Position-------------//
            if (args.containsKey(ParamKey.Position.name()))
                questionPosition = args.getInt(ParamKey.Position.name());
            //-------------Read Question-------------//
            if (args.containsKey(ParamKey.PlacementQuestion.name())) {
                try {
                    // If the string is not valid JSON, the exception is dropped and question stays
                    // null. onCreateView then skips showQuestion and setupListener.
                    question = new QuizQuestion().fromJson(new JSONObject(args.getString(ParamKey.PlacementQuestion.name())));
                } catch (JSONException e) {

                }
            }
        }
    }

    private void bindViews(View view) {
        choiceView = (PictureMultipleChoice) view.findViewById(R.id.multipleChoice);
        choiceView.setTypeFace(BaseActivity.robotoLightFont);
        //----------------------------------------------------------------//
        image = (ImageView) view.findViewById(R.id.ivImage);
        text = (TextView) view.findViewById(R.id.tvText);
        title = (TextView) view.findViewById(R.id.tvTitle);
        speechButton = (LinearLayout) view.findViewById(R.id.btnSpeech);
        tempView = view.findViewById(R.id.vTemp);
        // This colour lookup needs activity. The fragment lifecycle runs onAttach before
        // onCreateView, so activity is set by the time bindViews runs.
        int color = ContextCompat.getColor(activity, R.color.evaluationColor);
        choiceView.setSelectedColor(color);
        choiceView.setMode(1);
        cardView = (CardView) view.findViewById(R.id.cardView);
        title.setTypeface(BaseActivity.behdadFont);
        text.setTypeface(BaseActivity.behdadFont);
        //------------Change Padding----------//
        view.findViewById(R.id.panelMain).setPadding(0, 0, 0, 0);
    }

    private void showQuestion() {
        // Only the question text and the choice list are shown here. The image, card and speech
        // button are hidden.
        image.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);
        text.setText(question.getQuestionText());
        speechButton.setVisibility(View.GONE);
        ArrayList<PictureMultipleChoice.Choice> items = new ArrayList<PictureMultipleChoice.Choice>();
        try {
            JSONArray options = question.getOptions();
            // Each option becomes one choice, marked correct when its index equals the question's
            // answer index. For example, with answer 2 and four options, only the third choice is
            // correct. Any exception while reading the options leaves the list unset and only
            // prints the stack trace.
            for (int k = 0; k < options.length(); k++) {
                items.add(choiceView.createChoice("", options.optString(k), question.getAnswer() == k));
            }
            choiceView.setListPictures(items);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
