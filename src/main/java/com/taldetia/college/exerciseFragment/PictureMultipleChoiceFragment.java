/*
 * Shows a picture multiple-choice practice page with four fixed image choices, the third of which
 * is marked correct. It registers a PracticePage callback with ExerciseViewActivity under its page
 * position. The activity can then score the current selection and reset it, and nothing is stored
 * on the activity beyond that callback.
 */
package com.taldetia.college.exerciseFragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.taldetia.college.ExerciseViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.Keys;
import com.taldetia.college.libs.multipleChoiseQuestion.PictureMultipleChoice;

import java.util.ArrayList;

public class PictureMultipleChoiceFragment extends Fragment {

    private ExerciseViewActivity mContext;
    private int position;

    /**
     * Cast at attach time, so the host must be an ExerciseViewActivity or a ClassCastException is
     * thrown.
     */
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = (ExerciseViewActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_picture_multiple_choices, container, false);
        Bundle args = getArguments();
        // Without the argument, position stays 0 and the callback is registered for page 0.
        if (args != null && args.containsKey(Keys.PagePosition.name()))
            position = args.getInt(Keys.PagePosition.name());
        final PictureMultipleChoice controller = (PictureMultipleChoice) v.findViewById(R.id.multipleChoice);
        // The order of additions sets each choice's index, and evaluate checks for index 2.
        ArrayList<PictureMultipleChoice.Choice> pictures = new ArrayList<>();
        pictures.add(controller.createChoice(
                "https://encrypted-tbn0.gstatic.com/images?q=tbn:ANd9GcSLoBn5r9fQzuTsPuZM48LbnpT8KhgvyEvVRtS0d9sN7ght2uMblvhDiGg",
                "Text", false));
        pictures.add(controller.createChoice(
                "https://encrypted-tbn2.gstatic.com/images?q=tbn:ANd9GcSlK657GixzY4p3dQzDOJzojhFjvACDPd5MflpFqKT2cYinUfl6sg",
                "Text", false));
        pictures.add(controller.createChoice(
                "http://www.californiaavocado.com/blog/wp-content/uploads/2015/01/avocado-fruit-berry.jpg",
                "Text", true));
        pictures.add(controller.createChoice(
                "http://dingo.care2.com/pictures/greenliving/1170/1169742.large.jpg",
                "Text", false));
        controller.setListPictures(pictures);

        mContext.setPageCallback(position, new ExerciseViewActivity.PracticePage() {
            // Reveals the correct choice before scoring, so it is shown whether the pick was right
            // or not.
            @Override
            public int evaluate() {
                controller.setShowCorrectAnswer(true);
                // Index 2 must match the entry created with true; reordering the list requires
                // changing this. Returns 1 when correct, otherwise 0, and records nothing in
                // answerStates.
                return controller.getSelectedIndex() == 2 ? 1 : 0;
            }

            @Override
            public void retry() {
                // Clears the selection so the page can be answered again.
                controller.reset();
            }
        });
        return v;
    }

}
