/*
 * Collects gender and a two-character age value on one page of PurchaseUserInfoDialogActivity's
 * form, writing them straight into the activity's gender and birthYear fields. Tapping either
 * panel highlights it, clears the other and sets gender. Next validates both values before
 * advancing, and previous goes back a page. restoreSelection reapplies values already stored on
 * the activity when the view is recreated, so paging back keeps earlier input.
 */
package com.taldetia.college.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.taldetia.college.PurchaseUserInfoDialogActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects user's age.
 */
public class AgeFragment extends Fragment {

    private View malePanel;
    private View femalePanel;
    private EditText ageInput;
    private View nextButton;
    private View previousButton;
    private Context context;
    private PurchaseUserInfoDialogActivity activity;

    @SuppressWarnings("unused")
    private List<String> choices = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The host must be a PurchaseUserInfoDialogActivity; the cast fails for any other host.
        this.activity = (PurchaseUserInfoDialogActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_age, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The views must be bound first, because the listeners and restoreSelection use these
        // fields.
        bindViews(view);
        setupListeners();
        restoreSelection();
    }

    private void bindViews(View mView) {
        malePanel = mView.findViewById(R.id.panelMan);
        femalePanel = mView.findViewById(R.id.panelFemale);
        nextButton = mView.findViewById(R.id.btnNext);
        previousButton = mView.findViewById(R.id.btnPrevious);
        ageInput = (EditText) mView.findViewById(R.id.txtAge);
    }

    private void setupListeners() {
        femalePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setBackgroundResource(R.drawable.selector_line_box);
                malePanel.setBackground(null);
                activity.gender = "female";
            }
        });

        malePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.setBackgroundResource(R.drawable.selector_line_box);
                femalePanel.setBackground(null);
                activity.gender = "male";
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty age or a missing gender shows ageWarning and stays on this page.
                if (CommonUtils.isNullOrEmpty(ageInput.getText().toString()) || CommonUtils
                        .isNullOrEmpty(activity.gender)) {
                    Toast.makeText(context, R.string.ageWarning, Toast.LENGTH_SHORT).show();
                } else {
                    // Only exactly two characters are accepted and stored unchanged; "25" passes,
                    // while "5" or "1990" shows birthYearLengthWarning.
                    if (ageInput.getText().toString().length() == 2) {

                        activity.birthYear = ageInput.getText().toString();
                        activity.nextPage();
                    } else {
                        Toast.makeText(context, R.string.birthYearLengthWarning, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.previousPage();
            }
        });
    }

    private void restoreSelection() {
        if (!CommonUtils.isNullOrEmpty(activity.birthYear)) {
            ageInput.setText(activity.birthYear);
        }
        if (!CommonUtils.isNullOrEmpty(activity.gender)) {
            // Any stored gender other than "male" highlights the female panel.
            if (activity.gender.equals("male")) {
                malePanel.setBackgroundResource(R.drawable.selector_line_box);
                femalePanel.setBackground(null);
            } else {
                femalePanel.setBackgroundResource(R.drawable.selector_line_box);
                malePanel.setBackground(null);
            }
        }
    }
}
