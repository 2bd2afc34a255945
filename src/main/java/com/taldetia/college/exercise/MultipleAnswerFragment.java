/*
 * Shows a multiple-answer question with an optional image, visible or spoken text, and a
 * RecyclerView of options the learner toggles. Parsed options sit in answerItems, and their
 * flagged and correct fields decide how each row is drawn in three modes: selecting, answered
 * after the automatic submit, and showResults after evaluate. When the number of flagged options
 * equals the number of correct ones, the selection is checked, reported to the activity, and the
 * overlay is raised to block further input. The page callback registered with the activity grades
 * the page on demand and resets it for a retry.
 */
package com.taldetia.college.exercise;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.Data.Exercise;
import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.SpeechPlayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultipleAnswerFragment extends Fragment {
    int position;
    /**
     * Created once per fragment and stopped in onDestroy.
     */
    private SpeechPlayer textToSpeech;

    private RecyclerView answersList;
    private TextView questionText;
    private ImageView imageView;
    private LinearLayout speechButton;
    private TextView titleView;
    /**
     * While visible, it covers the list, and both row and checkbox clicks are ignored.
     */
    private View overlay;
    private CardView cardView;

    private ExerciseViewActivity activity;
    private Exercise question;

    /**
     * correctTotal is the number of options marked correct, and selectedCount is the number
     * currently flagged; the automatic submit fires when they are equal.
     */
    int correctTotal = 0;
    int selectedCount = 0;
    private List<Exercise.Answer> answerItems = new ArrayList<>();
    /**
     * answered is set by the automatic submit, and showResults by evaluate; in the row binding,
     * showResults takes priority over answered.
     */
    private boolean answered = false;
    private boolean showResults;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ExerciseViewActivity) context;
    }

    @Override
    public void setUserVisibleHint(boolean visibility) {
        super.setUserVisibleHint(visibility);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_multiple_answers, container, false);
        // question survives a view rebuild, so a null value here means this is the first
        // onCreateView of this instance.
        boolean firstView = question == null;
        if (textToSpeech == null)
            textToSpeech = new SpeechPlayer(activity);
        readArguments();
        if (question == null) return view;
        // Each page that has a parsed question adds one point to the activity's total, once, however
        // many options are correct.
        if (firstView)
            activity.totalScore++;
        bindViews(view);
        // showQuestion needs the bound views and fills answerItems, so it must run before the
        // adapter is created in setupRecyclerView.
        showQuestion();
        setupExerciseCallbacks();
        setupRecyclerView();

        return view;
    }

    private void setupExerciseCallbacks() {
        activity.setPageCallback(position, new ExerciseViewActivity.PracticePage() {

            private int localSelected;
            private int localTotal;

            @Override
            public int evaluate() {
                // Raising the overlay blocks further toggles once the page has been graded.
                overlay.setVisibility(View.VISIBLE);
                revealAnswers();
                // Starts at -1, meaning nothing is flagged yet; it becomes 1 at the first flagged
                // option and 0 when any option's flag does not match its correctness.
                int selectCorrect = -1;
                // For example, with correct options A and B and flagged options A and C,
                // selectCorrect becomes 1 at A and mismatch becomes true at B, so the result is 0
                // and wrongCount grows. With nothing flagged it stays -1.
                boolean mismatch = false;
                for (Exercise.Answer answer : answerItems) {
                    if (answer.flagged && selectCorrect == -1)
                        selectCorrect = 1;
                    if (answer.flagged != answer.correct) {
                        mismatch = true;
                    }
                }
                if (selectCorrect == 1 && mismatch)
                    selectCorrect = 0;
                if (selectCorrect == 1) {
                    activity.answeredCount++;
                    activity.answerStates.put(question.getId(), 1);
                    return 1;
                } else if (selectCorrect == 0) {
                    activity.wrongCount++;
                    activity.answerStates.put(question.getId(), 0);
                } else activity.answerStates.put(question.getId(), -1);

                // Both a wrong answer and an empty one return 0; only the stored state tells them
                // apart.
                return 0;
            }

            @Override
            public void retry() {
                // Unflags every option and returns to selection mode. correctTotal is kept,
                // because the options themselves do not change.
                for (Exercise.Answer answer : answerItems)
                    answer.flagged = false;

                answered = false;
                showResults = false;
                overlay.setVisibility(View.INVISIBLE);
                localTotal = selectedCount = localSelected = 0;
                if (answersList != null && answersList.getAdapter() != null)
                    answersList.getAdapter().notifyDataSetChanged();
            }
        });

        // Swallows touches while the overlay covers the answers
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Opens the full-size image view with the question's image URL.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, PhotoViewActivity.class);
                intent.putExtra(ResponseField.image_url.name(), question.getImage());
                startActivity(intent);
            }
        });
    }

    private void revealAnswers() {
        showResults = true;
        if (answersList != null && answersList.getAdapter() != null)
            answersList.getAdapter().notifyDataSetChanged();
    }

    private void showQuestion() {
        // Without an image, both the image and its card are hidden.
        if (CommonUtils.isNullOrEmpty(question.getImage())) {
            imageView.setVisibility(View.GONE);
            cardView.setVisibility(View.GONE);
        } else
            Picasso.with(activity).load(question.getImage()).into(imageView);

        if (CommonUtils.isNullOrEmpty(question.getText()))
            questionText.setVisibility(View.GONE);
        // The text is set even when hidden, because the speech button reads it back from this
        // view.
        questionText.setText(question.getText());

        titleView.setText(getString(AppConfig.questionTitles.get(Exercise.ExerciseType.multiple_answer.name())));
        if (question.isHiddenText()) {
            questionText.setVisibility(View.GONE);
            speechButton.setVisibility(View.VISIBLE);
            speechButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    textToSpeech.speak(questionText.getText().toString());
                }
            });
        } else {
            speechButton.setVisibility(View.GONE);
        }

        // correctTotal is a field that is recounted here; it drives the automatic submit in the
        // click handler.
        answerItems = new ArrayList<>();
        correctTotal = 0;
        selectedCount = 0;
        try {
            // For example, four options with two marked correct give correctTotal 2. On a parse
            // error only the options read so far are kept and counted.
            JSONArray answers = new JSONArray(question.getAnswers());
            for (int i = 0; i < answers.length(); i++) {
                Exercise.Answer answer = question.parseAnswer(answers.optString(i));
                answerItems.add(answer);
                if (answer.correct)
                    correctTotal++;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void bindViews(View view) {
        answersList = (RecyclerView) view.findViewById(R.id.rvAnswers);
        imageView = (ImageView) view.findViewById(R.id.ivImage);
        questionText = (TextView) view.findViewById(R.id.tvText);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        speechButton = (LinearLayout) view.findViewById(R.id.btnSpeech);
        overlay = view.findViewById(R.id.vTemp);
        cardView = (CardView) view.findViewById(R.id.cardView);

        titleView.setTypeface(BaseActivity.behdadFont);
        questionText.setTypeface(BaseActivity.behdadFont);
    }

    private void readArguments() {
        Bundle bundle = getArguments();

        if (bundle != null) {
            if (bundle.containsKey(ParamKey.PagePosition.name())) {
                position = bundle.getInt(ParamKey.PagePosition.name());
            }

            // A missing or unparseable question leaves question null, and onCreateView then
            // returns the bare layout.
            if (bundle.containsKey(ResponseField.questiontext_set.name())) {
                String json = bundle.getString(ResponseField.questiontext_set.name());
                try {
                    JSONObject jObj = new JSONObject(json);
                    question = new Exercise().parseJson(jObj);
                } catch (JSONException e) {
                }
            }
        }
    }

    private void submitAnswer(boolean correct) {
        // Marks the page answered for the row binding, raises the overlay above the list, and
        // reports 1 or 0. Only a correct result changes a counter here.
        answered = true;

        overlay.setVisibility(View.VISIBLE);
        overlay.bringToFront();

        if (correct)
            activity.answeredCount++;
        activity.answerStates.put(question.getId(), correct ? 1 : 0);
        activity.handleAnswer(correct ? 1 : 0, false);

        if (answersList != null && answersList.getAdapter() != null)
            answersList.getAdapter().notifyDataSetChanged();
    }

    private void setupRecyclerView() {
        answersList.setLayoutManager(new LinearLayoutManager(activity));
        answersList.setAdapter(createAnswerAdapter());
    }

    private RecyclerView.Adapter createAnswerAdapter() {
        // Colours are resolved once and captured by every row binding.
        final int colorCorrect = ContextCompat.getColor(activity, R.color.trueAnswerPictureMultiple);
        final int textColor = ContextCompat.getColor(activity, R.color.darkGrayText);
        final int colorIncorrect = ContextCompat.getColor(activity, R.color.falseAnswerPictureMultiple);
        final int boxColor = ContextCompat.getColor(activity, R.color.evaluationColor);
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(activity);
                View itemView = inflater.inflate(R.layout.lst_item_exercise_multi_answer, parent, false);
                return new AnswerViewHolder(itemView);
            }

            class AnswerViewHolder extends RecyclerView.ViewHolder {
                CardView cardView;
                TextView label;
                AppCompatCheckBox checkBox;

                public AnswerViewHolder(View itemView) {
                    super(itemView);
                    cardView = (CardView) itemView.findViewById(R.id.cardView);
                    label = (TextView) itemView.findViewById(R.id.tvTitle);
                    checkBox = (AppCompatCheckBox) itemView.findViewById(R.id.cbSelect);
                }
            }

            @SuppressLint("RestrictedApi")
            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                // The final local is captured by the click handler below, so toggling changes the
                // same object that is stored in answerItems.
                final Exercise.Answer answer = answerItems.get(position);
                final AnswerViewHolder viewHolder = (AnswerViewHolder) holder;

                viewHolder.label.setText(answer.text);

                // After evaluate, correct options are shown green and checked, and wrongly flagged
                // ones red and unchecked.
                if (showResults) {
                    if (answer.correct) {
                        viewHolder.cardView.setCardBackgroundColor(colorCorrect);
                        viewHolder.checkBox.setChecked(true);
                        viewHolder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(Color.WHITE));
                        viewHolder.label.setTextColor(Color.WHITE);
                    } else if (answer.flagged) {
                        viewHolder.cardView.setCardBackgroundColor(colorIncorrect);
                        viewHolder.checkBox.setChecked(false);
                        viewHolder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(Color.WHITE));
                        viewHolder.label.setTextColor(Color.WHITE);
                    }
                } else if (answered) {
                    if (answer.flagged && answer.correct) {
                        viewHolder.cardView.setCardBackgroundColor(colorCorrect);
                    } else if (answer.flagged) {
                        viewHolder.cardView.setCardBackgroundColor(colorIncorrect);
                    } else {
                        viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
                        viewHolder.label.setTextColor(textColor);
                        viewHolder.checkBox.setChecked(false);
                        viewHolder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(textColor));
                    }
                } else {
                    // Selection mode: flagged rows use the box colour with white text and a
                    // checked box.
                    if (answer.flagged) {
                        viewHolder.cardView.setCardBackgroundColor(boxColor);
                        viewHolder.label.setTextColor(Color.WHITE);
                        viewHolder.checkBox.setChecked(true);
                        viewHolder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(Color.WHITE));
                    } else {
                        viewHolder.cardView.setCardBackgroundColor(Color.WHITE);
                        viewHolder.label.setTextColor(textColor);
                        viewHolder.checkBox.setChecked(false);
                        viewHolder.checkBox.setSupportButtonTintList(ColorStateList.valueOf(textColor));
                    }
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Once the overlay is up the row cannot be toggled, so answers cannot
                        // change after grading.
                        if (overlay.getVisibility() == View.VISIBLE)
                            return;
                        // selectedCount follows each toggle; for example, flagging two options and
                        // unflagging one leaves it at 1.
                        answer.flagged = !answer.flagged;
                        if (answer.flagged)
                            selectedCount++;
                        else selectedCount--;
                        notifyDataSetChanged();

                        // Submit automatically once as many answers are selected as there are correct ones
                        viewHolder.itemView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Runs after the posted redraw. selectCorrect becomes 1 at the
                                // first flagged option and 0 at a later mismatch between flag and
                                // correctness, and the result is reported through submitAnswer.
                                if (selectedCount == correctTotal) {
                                    int selectCorrect = -1;
                                    for (Exercise.Answer answer : answerItems) {
                                        if (answer.flagged && selectCorrect == -1)
                                            selectCorrect = 1;
                                        if (answer.flagged != answer.correct && selectCorrect == 1) {
                                            selectCorrect = 0;
                                        }
                                    }
                                    if (selectCorrect == 1)
                                        submitAnswer(true);
                                    else submitAnswer(false);
                                }
                            }
                        });
                    }
                });

                viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checkbox has already toggled itself by the time this runs, so it is
                        // flipped back to match the locked state.
                        if (overlay.getVisibility() == View.VISIBLE) {
                            viewHolder.checkBox.setChecked(!viewHolder.checkBox.isChecked());
                            return;
                        }
                        // Routes the checkbox click through the row click, so flagging and the
                        // automatic submit have one path.
                        viewHolder.itemView.performClick();
                    }
                });
            }

            @Override
            public int getItemCount() {
                // One row per parsed option; showQuestion replaces the list, so the count follows
                // the latest parse.
                return answerItems.size();
            }

        };
    }

    @Override
    public void onDestroy() {
        // Stops any speech still playing when the fragment is destroyed.
        if (textToSpeech != null)
            textToSpeech.stop();
        super.onDestroy();
    }
}
