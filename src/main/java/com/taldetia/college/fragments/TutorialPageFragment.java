/*
 * Inflates one of four static tutorial page layouts, chosen by the Position argument, and applies
 * the app's title font.
 */
package com.taldetia.college.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ParamKey;

public class TutorialPageFragment extends Fragment {

    private Context context;
    private int position;

    @Override
    public void onAttach(Context activity) {
        this.context = activity;
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //-------------Read Position-------------//
        Bundle args = getArguments();
        // Without a Position argument, position keeps its default of 0. That value, like any value
        // outside 1 to 3, gives the first page; 1, 2 and 3 select the second, third and fourth
        // layouts.
        if (args != null && args.containsKey(ParamKey.Position.name()))
            position = args.getInt(ParamKey.Position.name());
        //-------------Change Layout-------------//
        View view = inflater.inflate(R.layout.fragment_tutorial_page_first, container, false);
        if (position == 1)
            view = inflater.inflate(R.layout.fragment_tutorial_page_second, container, false);
        else if (position == 2)
            view = inflater.inflate(R.layout.fragment_tutorial_page_third, container, false);
        else if (position == 3)
            view = inflater.inflate(R.layout.fragment_tutorial_page_fourth, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every layout that can be chosen must contain tvTitle. If it is missing, findViewById
        // returns null and setTypeface throws a NullPointerException.
        super.onViewCreated(view, savedInstanceState);
        //-------------Initialize View---------------//
        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(BaseActivity.behdadFont);
    }
}
