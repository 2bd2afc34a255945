/*
 * Shows a single multiple-choice exercise from the host activity's shared questions list, chosen
 * by the Position argument. Only the first question of the chosen PassageSet is rendered, with the
 * set's image inside a card when it has an image URL. Choosing an option stores that option's id
 * back on the question, where the finish fragment later picks it up for submission.
 */
package com.taldetia.college.certificate;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldetia.college.Data.PassageSet;
import com.taldetia.college.R;
import com.taldetia.college.TestingLicenceActivity;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.libs.multipleChoiseQuestion.ReadingQuestion;

import java.util.ArrayList;
import java.util.List;

public class MultipleLicenceExerciseFragment extends Fragment {

    private TestingLicenceActivity activity;
    private Context context;

    private ImageView imageView;
    private TextView titleView;
    private View tempView;
    private CardView cardView;
    private LinearLayout questionsPanel;

    private PassageSet question;
    /**
     * -1 means no Position argument; onViewCreated then leaves the layout without a question.
     */
    private int position = -1;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        this.activity = (TestingLicenceActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_multiple_licence_exercise, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        readPosition();

        bindViews(view);

        if (position == -1)
            return;

        showQuestion();

        resetView();
    }

    private void bindViews(View view) {
        ContextCompat.getColor(context, R.color.evaluationColor);

        imageView = (ImageView) view.findViewById(R.id.ivImage);
        cardView = (CardView) view.findViewById(R.id.cardView);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        questionsPanel = (LinearLayout) view.findViewById(R.id.panelQuestions);
        tempView = view.findViewById(R.id.vTemp);
    }

    private void readPosition() {
        Bundle bundle = getArguments();
        if (bundle != null && bundle.containsKey(ParamKey.Position.name()))
            position = bundle.getInt(ParamKey.Position.name());
    }

    /**
     * The image and card are hidden first and shown again only for a non-empty image URL, so a set
     * without an image never shows an empty card. A null set leaves only the title. A set with no
     * questions adds no row, and an exception while reading the questions is printed and leaves
     * the panel empty.
     */
    private void showQuestion() {

        titleView.setText(R.string.str_multiple_certificate_choice_title);

        question = activity.questions.get(position);

        if (question == null)
            return;

        imageView.setVisibility(View.GONE);
        cardView.setVisibility(View.GONE);

        if (!CommonUtils.isNullOrEmpty(question.getImage())) {
            imageView.setVisibility(View.VISIBLE);
            cardView.setVisibility(View.VISIBLE);

            Picasso.with(context).load(question.getImage()).into(imageView);
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        try {
            List<PassageSet.PassageQuestion> questions = question.getQuestions();
            if (!questions.isEmpty()) {
                addQuestionView(questions.get(0), inflater);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Maps the stored answer id to an option index, so option ids 4, 7 with answer 7 give index 1.
     * That index is both passed to setOptions and selected explicitly, and each later pick writes
     * the chosen option's id back to the question.
     */
    private ReadingQuestion addQuestionView(final PassageSet.PassageQuestion passageQuestion, LayoutInflater
            inflater) {

        List<String> options = new ArrayList<>();
        int index = 0;
        int selectedIndex = -1;
        for (PassageSet.OptionChoice optionChoice : passageQuestion.getOptions()) {
            options.add(optionChoice.getText());
            if (passageQuestion.getAnswerId() == optionChoice.getId()) {
                selectedIndex = index;
            }
            index++;
        }

        View lstItem = inflater.inflate(R.layout.lst_item_reading_question, questionsPanel, false);
        final ReadingQuestion question = ((ReadingQuestion) lstItem.findViewById(R.id.multipleChoice));
        question.setText(passageQuestion.getQuestionText());
        question.setOptions(options, selectedIndex);
        if (selectedIndex != -1) {
            question.setSelectedIndex(selectedIndex);
        }
        question.setAnswerListener(new ReadingQuestion.AnswerListener() {
            @Override
            public void onAnswerSelected(String answer, int index) {
                passageQuestion.setAnswerId(passageQuestion.getOptions().get(index).getId());
            }
        });
        questionsPanel.addView(lstItem);

        return question;
    }

    private void resetView() {
    }
}
