/*
 * Shows one reading passage and its multiple-choice questions, taken from the host activity's
 * shared question list at the index passed in the fragment arguments. onAttach keeps the host
 * activity, which must be a TestingLicenceActivity. onCreateView then reads the index, binds the
 * views, renders the passage, builds one question view per question and wires the touch handling.
 * Picking an option writes that option's id back into the shared PassageSet, so the activity's
 * list holds the answers. activity.questions must already be filled before the view is created.
 */
package com.taldetia.college.certificate;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.PassageSet;
import com.taldetia.college.Data.PassageSet.OptionChoice;
import com.taldetia.college.Data.PassageSet.PassageQuestion;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import java.util.ArrayList;
import java.util.List;

public class ReadingLicenceFragment extends Fragment {
    private TestingLicenceActivity activity;
    private Context context;
    private View tempView;
    private TextView textView, titleView;
    private LinearLayout questionsPanel;
    private int position;
    private int expandSize = 20;
    private boolean hasScrolled = true;
    private boolean ready = true;

    private NestedScrollView scrollView;

    private PassageSet exercise;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The cast throws ClassCastException when the fragment is attached to any other host.
        this.activity = (TestingLicenceActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reading_licence_exercise, container, false);
        ready = true;

        // The order matters: position must be read before renderExercise looks it up, and the
        // views must be bound before rendering or setting listeners touches them.
        loadPosition();
        bindViews(view);
        renderExercise();
        setListeners();

        return view;
    }

    private void loadPosition() {
        Bundle bundle = getArguments();
        // Without a Position argument, position keeps its int default of 0, so the first passage
        // is shown.
        if (bundle != null && bundle.containsKey(ParamKey.Position.name())) {
            position = bundle.getInt(ParamKey.Position.name());
        }
    }

    private void setListeners() {
        tempView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Swallows clicks on the placeholder view
            }
        });

        // Keeps the outer scroll containers from stealing touches meant for the passage
        textView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Asks both the scroll view and its parent not to intercept this gesture, so the
                // passage's own ScrollingMovementMethod can scroll it. Returning false leaves the
                // event to the TextView.
                scrollView.requestDisallowInterceptTouchEvent(true);
                scrollView.getParent().requestDisallowInterceptTouchEvent(true);

                return false;
            }
        });
    }

    private void bindViews(View view) {
        textView = (TextView) view.findViewById(R.id.tvText);
        titleView = (TextView) view.findViewById(R.id.tvTitle);

        questionsPanel = (LinearLayout) view.findViewById(R.id.panelQuestions);
        tempView = view.findViewById(R.id.vTemp);

        textView.setTypeface(BaseActivity.robotoLightFont);

        scrollView = (NestedScrollView) view.findViewById(R.id.scrollView);
    }

    private void renderExercise() {
        // Lets the passage scroll inside its TextView rather than only with the surrounding scroll
        // view.
        textView.setMovementMethod(new ScrollingMovementMethod());

        // Throws IndexOutOfBoundsException if position is past the end of the activity's list.
        exercise = activity.questions.get(position);

        // Clears question views from an earlier render so a re-created view does not show
        // duplicates.
        questionsPanel.removeAllViews();

        // Replaces the field's initial 20 with the dimension resource in pixels.
        expandSize = context.getResources().getDimensionPixelSize(R.dimen.reading_expand_size);
        textView.setText(exercise.getPassage());

        LayoutInflater inflater = activity.getLayoutInflater();
        titleView.setText(getString(R.string.msg_reading_certificate_title));

        for (final PassageQuestion questionData : exercise.getQuestions()) {
            addQuestion(questionData, inflater);
        }
    }

    private ReadingQuestion addQuestion(final PassageSet.PassageQuestion questionData, LayoutInflater inflater) {
        List<String> options = new ArrayList<>();

        // Finds the list index of the option whose id matches the stored answer, or -1 when none
        // does. For example, option ids 5, 7 and 9 with stored answer 7 give index 1. If ids
        // repeat, the last match wins.
        int selectedIndex = -1;
        int i = 0;
        for (OptionChoice option : questionData.getOptions()) {
            options.add(option.getText());
            if (questionData.getAnswerId() == option.getId())
                selectedIndex = i;
            i++;
        }
        View questionView = inflater.inflate(R.layout.lst_item_reading_question, questionsPanel, false);
        final ReadingQuestion question = (ReadingQuestion) questionView.findViewById(R.id.multipleChoice);
        question.setText(questionData.getQuestionText());
        question.setOptions(options, selectedIndex);
        // A previous selection is restored only when an earlier answer matched an option.
        if (selectedIndex != -1)
            question.setSelectedIndex(selectedIndex);
        question.setAnswerListener(new ReadingQuestion.AnswerListener() {
            @Override
            public void onAnswerSelected(String answerText, int selectedIndex) {
                // Maps the chosen position back to an option id. This relies on getOptions()
                // keeping the same order used to build the options list above.
                questionData.setAnswerId(questionData.getOptions().get(selectedIndex).getId());
            }
        });
        // The view was inflated with attachToRoot false, so it must be added here explicitly.
        questionsPanel.addView(questionView);
        return question;
    }
}
