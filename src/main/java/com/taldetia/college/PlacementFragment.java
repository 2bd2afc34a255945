/*
 * Shows one placement-test question as a text-only multiple-choice page. onCreateView reads a
 * position and a JSON-encoded question from the arguments and binds the views. Only when the
 * question parsed does it fill the option list and attach the answer listener. Picking an option
 * raises the host PlacementActivity's counters when that option is the correct one, then asks the
 * activity to advance. All scoring state therefore lives in the activity, not in this fragment.
 */
package com.taldetia.college;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldetia.college.Data.PlacementQuestion;
import com.taldetia.college.common.Keys;
import com.taldetia.college.libs.multipleChoiseQuestion.PictureMultipleChoice;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacementFragment extends Fragment {

    /**
     * Set by a cast in onAttach, so attaching this fragment to any other activity throws
     * ClassCastException.
     */
    private PlacementActivity mContext;

    private LinearLayout btnSpeech;
    private ImageView ivImage;
    private TextView tvTitle, tvText;
    private PictureMultipleChoice multipleChoice;
    private View vTemp;
    private CardView imageCardView;

    private int position;

    private PlacementQuestion placementQuestion;

    @Override
    public void onAttach(Context context) {
        mContext = (PlacementActivity) context;
        super.onAttach(context);
    }


    /**
     * Only delegates to super; nothing here reacts to visibility.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_multiple_choices, container, false);

        initArguments();

        init(v);

        // A missing key or unparsable JSON leaves placementQuestion null. The page then shows the
        // bare layout with no options and no listener.
        if (placementQuestion != null) {
            initData();
            initEvents();
        }
        return v;
    }

    private void initEvents() {
        multipleChoice.setSelectedAnswerListener(new PictureMultipleChoice.SelectedAnswerListener() {
            @Override
            public void onSelectedAnswer(PictureMultipleChoice.PictureData pictureData) {
                // Both counters go up together on a correct pick. gotoNextQuestion runs for every
                // pick, right or wrong.
                if (pictureData.isAnswer()) {
                    mContext.correctAnswer++;
                    mContext.totalCorrectAnswer++;
                }
                mContext.gotoNextQuestion();
            }
        });
    }

    private void initArguments() {
        Bundle extras = getArguments();
        if (extras != null) {
            if (extras.containsKey(Keys.Position.name())) {
                position = extras.getInt(Keys.Position.name());
            }

            if (extras.containsKey(Keys.PlacementQuestion.name())) {
                try {
                    // Parse failures are swallowed, which leaves the question null.
                    placementQuestion = new PlacementQuestion().getByJson(new JSONObject(extras.getString(Keys.PlacementQuestion.name())));
                } catch (JSONException e) {
                }
            }
        }
    }

    private void init(View v) {
        multipleChoice = v.findViewById(R.id.multipleChoice);
        multipleChoice.setTypeFace(BaseActivity.Roboto_Light);
        ivImage = v.findViewById(R.id.ivImage);
        tvText = v.findViewById(R.id.tvText);
        tvTitle = v.findViewById(R.id.tvTitle);
        btnSpeech = v.findViewById(R.id.btnSpeech);
        vTemp = v.findViewById(R.id.vTemp);
        int selectedColor = ContextCompat.getColor(mContext, R.color.evaluationColor);
        multipleChoice.setSelectedColor(selectedColor);
        multipleChoice.setMode(1);

        imageCardView = v.findViewById(R.id.cardView);

        tvTitle.setTypeface(BaseActivity.DEFAULT_FONT);
        tvText.setTypeface(BaseActivity.DEFAULT_FONT);

        View panelMain = v.findViewById(R.id.panelMain);
        panelMain.setPadding(0, 0, 0, 0);
    }

    private void initData() {
        // Placement questions carry only text, so the image, its card and the speech button are
        // hidden.
        ivImage.setVisibility(View.GONE);
        imageCardView.setVisibility(View.GONE);
        tvText.setText(placementQuestion.getQuestionText());
        btnSpeech.setVisibility(View.GONE);

        ArrayList<PictureMultipleChoice.PictureData> list = new ArrayList<>();
        try {
            JSONArray answers = placementQuestion.getOptions();
            // Each option becomes an entry with an empty image and the option text, flagged as the
            // answer when its index equals getAnswer(). For example, an answer of 2 marks the
            // third option. optString yields an empty string for a missing entry.
            for (int i = 0; i < answers.length(); i++) {
                PictureMultipleChoice.PictureData data = multipleChoice.createPictureData("", answers.optString(i), placementQuestion.getAnswer() == i);
                list.add(data);
            }
            multipleChoice.setListPictures(list);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
