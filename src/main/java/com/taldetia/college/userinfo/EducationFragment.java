/*
 * Final page of the user-info form. It loads education levels from a translated JSON string into a
 * spinner, tracks the selected position in activity.pendingCount and a value in
 * activity.educationLevel, and on end submits the collected info. loadEducations builds two
 * parallel lists, display names and EducationItem entries with ids, each starting with a blank
 * entry at index 0. Selecting an item stores its display name, while the end button replaces it
 * with the matching id. A previously chosen position is restored when educationLevel is not empty.
 */
package com.taldetia.college.userinfo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.PurchaseUserInfoDialogActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.dialogs.Translator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Education level page.
 */
public class EducationFragment extends Fragment {

    private Spinner educationSpinner;
    private String[] educationNames;
    private View endButton;
    private View previousButton;
    private Context context;
    private PurchaseUserInfoDialogActivity activity;
    private List<EducationItem> educationItems;

    @Override
    public void onAttach(Context context) {
        this.context = context;
        // The host must be a PurchaseUserInfoDialogActivity for the cast to succeed.
        this.activity = (PurchaseUserInfoDialogActivity) context;
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_education, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bindViews(view);
        setupListeners();
        populateSpinner();
    }

    private void bindViews(View view) {
        educationSpinner = (Spinner) view.findViewById(R.id.sEducation);
        endButton = view.findViewById(R.id.btnEnd);
        previousButton = view.findViewById(R.id.btnPrevious);
    }

    private void setupListeners() {
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A count above 0 means a real level is chosen; position 0 is the blank entry, and
                // onNothingSelected sets -1.
                if (activity.pendingCount > 0) {
                    activity.pendingCount = educationSpinner.getSelectedItemPosition();
                    // Replaces the display name set by onItemSelected with the id at the same
                    // position; educationItems and educationNames line up index for index.
                    activity.educationLevel = educationItems.get(educationSpinner.getSelectedItemPosition()).id;
                    InputMethodManager imm = (InputMethodManager) context.getSystemService
                            (Context.INPUT_METHOD_SERVICE);
                    // The soft keyboard is hidden before the info is submitted.
                    imm.hideSoftInputFromWindow(educationSpinner.getWindowToken(), 0);
                    activity.submitUserInfo();
                } else {
                    Toast.makeText(context, R.string.educationWarning, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.previousPage();
            }
        });

        educationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                activity.pendingCount = i;
                // Stores the display name; the end button later overwrites it with the item's id.
                activity.educationLevel = educationNames[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                activity.educationLevel = "";
                activity.pendingCount = -1;
            }
        });
    }

    private void populateSpinner() {
        educationNames = loadEducations();
        ArrayAdapter<String> educationAdapter = new ArrayAdapter<>(context, R.layout.lst_text_item, educationNames);
        educationSpinner.setAdapter(educationAdapter);

        if (!CommonUtils.isNullOrEmpty(activity.educationLevel)) {
            // Restores the earlier position, which pendingCount holds.
            educationSpinner.setSelection(activity.pendingCount);
        }
    }

    private String[] loadEducations() {
        educationItems = new ArrayList<>();
        String s = null;

        s = Translator.translate(context, "educations", BaseActivity.language, R.string.educations);
        try {
            JSONArray jArray = new JSONArray(s);
            // The array is one longer than the JSON array: index 0 is blank and JSON entry i goes
            // to i + 1, so three levels give four names.
            String[] educations = new String[jArray.length() + 1];
            educations[0] = "";
            educationItems.add(new EducationItem());
            for (int i = 0; i < jArray.length(); i++) {
                // Missing name or id fields are read as empty strings by optString.
                JSONObject obj = jArray.optJSONObject(i);
                EducationItem item = new EducationItem();
                item.name = obj.optString("name");
                item.id = obj.optString("id");
                educations[i + 1] = item.name;
                educationItems.add(item);
            }
            return educations;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Name and id of one education level; the first entry is a blank placeholder whose fields stay
     * null.
     */
    class EducationItem {
        String name, id;
    }

}
