/*
 * Shows a translated message saying that the submitted test is under evaluation, with a button
 * that closes the host activity.
 */
package com.taldetia.college.certificate;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.dialogs.Translator;

/**
 * Tells the user that the submitted test is being evaluated; its button closes the test screen.
 */
public class EvaluationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain tvMessage and btnCancel, which onViewCreated looks up.
        return inflater.inflate(R.layout.fragment_evaluation, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.tvMessage)).setText(Translator.translate(getContext(),
                "certificateEvaluationDescription", BaseActivity.language, R.string.certificateEvaluationDescription));
        // Finishes the whole host activity rather than removing only this fragment.
        view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }
}
