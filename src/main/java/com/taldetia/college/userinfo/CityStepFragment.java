/*
 * Asks whether the user lives in a city or a village. It preselects the answer from the host
 * activity's isRural flag and writes the choice back to it only when the user moves forward.
 */
package com.taldetia.college.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.taldetia.college.PurchaseUserInfoDialogActivity;
import com.taldetia.college.R;

/**
 * Third page: whether the user lives in the city or in a village (isRural).
 */
public class CityStepFragment extends Fragment {

    /**
     * The host activity holds the shared answers and the paging; onAttach casts to it, so this
     * page can only be attached to that activity.
     */
    private PurchaseUserInfoDialogActivity activity;

    @Override
    public void onAttach(Context context) {
        this.activity = (PurchaseUserInfoDialogActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_city_step, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RadioGroup placeGroup = (RadioGroup) view.findViewById(R.id.rgPlace);
        // Coming back to this page shows the last stored answer.
        placeGroup.check(activity.isRural ? R.id.rbRural : R.id.rbUrban);

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.isRural = placeGroup.getCheckedRadioButtonId() == R.id.rbRural;
                activity.nextPage();
            }
        });
        view.findViewById(R.id.btnPrevious).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back leaves the stored answer unchanged, discarding any change made on
                // this page.
                activity.previousPage();
            }
        });
    }
}
