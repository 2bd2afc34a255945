package com.taldetia.college;

import android.os.Bundle;

import com.taldetia.college.fragments.SessionListFragment;

/**
 * The sessions of one unit as pages (fragments/SessionListFragment). The extras are the fragment's
 * arguments: id (the unit id), support (the teacher's user JSON) and new_message (unread count).
 */
public class SessionListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_list);
        setupToolbar();
        bindLoadingPanel();

        if (savedInstanceState == null) {
            SessionListFragment fragment = new SessionListFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_holder, fragment, "SessionListFragment").commit();
        }
    }
}
