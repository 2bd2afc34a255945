/*
 * Lets the user pick a city from the list the activity holds for its current state, storing the
 * choice in activity.city before moving on. The spinner list is rebuilt on view creation and again
 * each time the page becomes visible, so a state chosen on an earlier page is reflected. Position
 * 0 holds a prompt entry, so next accepts only a selection after it.
 */
package com.taldetia.college.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.PurchaseUserInfoDialogActivity;
import com.taldetia.college.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * City selection page.
 */
public class CityFragment extends Fragment {

    private Spinner citySpinner;
    private View nextButton;
    private View previousButton;
    private Context context;
    private PurchaseUserInfoDialogActivity activity;
    private TextView description;

    private List<String> cityNames;


    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The host must be a PurchaseUserInfoDialogActivity for the cast to succeed.
        this.activity = (PurchaseUserInfoDialogActivity) context;
        super.onAttach(context);
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // Rebuilds the list on each display so it follows the current activity.state.
            populateCities();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_city, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
        populateCities();
        setupListeners();
    }

    private void bindViews(final View view) {
        citySpinner = (Spinner) view.findViewById(R.id.txtCity);
        nextButton = view.findViewById(R.id.btnNext);
        previousButton = view.findViewById(R.id.btnPrevious);
        description = (TextView) view.findViewById(R.id.tvDescription);
        description.setTypeface(BaseActivity.createBehdadTypeface(context));
        // Posted so the focus request runs once the view is attached.
        view.post(new Runnable() {
            @Override
            public void run() {
                view.requestFocus();
            }
        });
    }

    private void setupListeners() {
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.previousPage();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 is the chooseCity prompt, so only positions above it count as a
                // choice.
                if (citySpinner.getSelectedItemPosition() > 0) {
                    // The spinner's adapter was built from cityNames, so the selected position
                    // indexes the same list.
                    activity.city = cityNames.get(citySpinner.getSelectedItemPosition());
                    activity.nextPage();
                } else {
                    Toast.makeText(context, R.string.cityWarning, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void populateCities() {
        String provinceDesc = context.getString(R.string.provinceDescription);
        // The format fills the description's two placeholders with opening and closing red font
        // tags, and Html.fromHtml renders them.
        description.setText(Html.fromHtml(String.format(provinceDesc, "<font color='#EE0000'>", "</font>")));
        List<String> cities = activity.citiesByProvince.get(activity.state);
        // If there is no city list for the state, the spinner keeps its previous adapter.
        if (cities != null) {
            // Sorts the activity's stored list in place before it is copied after the prompt
            // entry.
            Collections.sort(cities);
            cityNames = new ArrayList<>();
            cityNames.add(getString(R.string.chooseCity));
            cityNames.addAll(cities);
            ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(context, R.layout.lst_text_item, cityNames);
            citySpinner.setAdapter(cityAdapter);
        }
    }
}
