package com.taldetia.college.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.a.i;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taldetia.college.BaseActivity;
import com.taldetia.college.R;
import com.taldetia.college.common.ParamKey;

/**
 * One tutorial page whose layout is chosen by the Position argument.
 */
public class TutorialPageFragment extends i {

    private Context context;
    private int position;

    @Override
    public void a(Context activity) {
        this.context = activity;
        super.a(activity);
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //-------------Read Position-------------//
        Bundle args = i();
        if (args != null && args.containsKey(ParamKey.Position.name()))
            position = args.getInt(ParamKey.Position.name());
        //-------------Change Layout-------------//
        View view = inflater.inflate(R.layout.fragment_tutorial_page_first, container, false);
        // The first layout is always inflated first, then replaced for positions 1 to 3. Position
        // 0, a missing argument or any other value keeps the first page.
        if (position == 1)
            view = inflater.inflate(R.layout.fragment_tutorial_page_second, container, false);
        else if (position == 2)
            view = inflater.inflate(R.layout.fragment_tutorial_page_third, container, false);
        else if (position == 3)
            view = inflater.inflate(R.layout.fragment_tutorial_page_fourth, container, false);
        return view;
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        // Every page layout must contain a TextView with id tvTitle, or this line fails.
        super.a(view, savedInstanceState);
        //-------------Initialize View---------------//
        ((TextView) view.findViewById(R.id.tvTitle)).setTypeface(BaseActivity.behdadFont);
    }
}
