/*
 * Lets the user choose a province from the keys of the host activity's citiesByProvince map. It
 * restores an earlier choice and stores the chosen name in activity.state before moving to the
 * next page. The spinner's list is a prompt followed by the sorted province names, so spinner
 * positions and provinceNames indices match one to one.
 */
package com.taldetia.college.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.taldetia.college.PurchaseUserInfoDialogActivity;
import com.taldetia.college.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * First page: the province, by name, which picks the city list of the next page.
 */
public class NameStepFragment extends Fragment {

    private Spinner provinceSpinner;
    private View nextButton;
    private Context context;
    private PurchaseUserInfoDialogActivity activity;
    private List<String> provinceNames;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        this.activity = (PurchaseUserInfoDialogActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_name_step, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        provinceSpinner = (Spinner) view.findViewById(R.id.sProvince);
        nextButton = view.findViewById(R.id.btnNext);

        // Position 0 is the "choose province" entry.
        List<String> provinces = new ArrayList<>(activity.citiesByProvince.keySet());
        // Sorting the key set gives a fixed String order whatever map type holds the provinces.
        Collections.sort(provinces);
        provinceNames = new ArrayList<>();
        provinceNames.add(getString(R.string.chooseProvince));
        provinceNames.addAll(provinces);
        provinceSpinner.setAdapter(new ArrayAdapter<>(context, R.layout.lst_text_item, provinceNames));
        // Restores the earlier choice by its name; a name no longer among the keys leaves the
        // prompt selected.
        if (activity.state != null && provinceNames.contains(activity.state)) {
            provinceSpinner.setSelection(provinceNames.indexOf(activity.state));
        }

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Position 0, the prompt, never advances; the user gets a warning toast instead.
                if (provinceSpinner.getSelectedItemPosition() > 0) {
                    // Stores the name rather than the position, so the choice can still be found
                    // if the province list changes.
                    activity.state = provinceNames.get(provinceSpinner.getSelectedItemPosition());
                    activity.nextPage();
                } else {
                    Toast.makeText(context, R.string.provinceWarning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
