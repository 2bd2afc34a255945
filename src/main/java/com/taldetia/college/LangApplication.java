/*
 * Runs once at process start: it registers the Crashlytics and Answers kits, has Cache set up the
 * video, exercise, session and unit caches under fixed names and prefixes, and starts Branch with
 * logging enabled. Extending MultiDexApplication lets the app load classes from more than one dex
 * file.
 */
package com.taldetia.college;

import android.support.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.taldetia.college.common.Cache;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

public class LangApplication extends MultiDexApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        Fabric.with(this, new Answers());

        // init caching.
        Cache.createVideoCache(getBaseContext(), "CACHED_VIDEO_LIST", "video", 15);
        Cache.createExerciseCache(getBaseContext(), "CACHED_EXERCISES_LIST", "exercise", 3);
        Cache.createSessionsCache(getBaseContext(), "CACHED_SESSIONS_LIST", "session", 3);
        Cache.createUnitsCache(getBaseContext(), "CACHED_UNITS_LIST", "unit", 3);

        // register Branch.
        setupIntegrations();
    }

    private void setupIntegrations() {
        Branch.enableLogging();

        Branch.getAutoInstance(this);
    }
}
