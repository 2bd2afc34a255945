/*
 * Extends ExoPlayer's PlayerControlView so that each show and hide of the controls is reported to
 * an optional ChangeVisibility listener, after the base class has changed the view. Every
 * constructor runs init, which looks up the play, pause and progress views by id in the controller
 * layout the base class has already inflated.
 */
package com.taldetia.college.libs.videoPlayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ui.PlayerControlView;
import com.taldetia.college.R;

public class MyPlayBackControlView extends PlayerControlView {
    private ImageButton btnPlay;
    private ImageButton btnPause;
    ProgressBar progressLoading;
    private ChangeVisibility changeVisibility;

    /**
     * Receives true after show and false after hide. It is set through setChangeVisibility, and
     * while it is null no one is told.
     */
    interface ChangeVisibility {
        void onChangeVisibility(boolean visible);
    }
    public MyPlayBackControlView(Context context) {
        super(context);
        init(context , null);
    }

    public MyPlayBackControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context , attrs);
    }

    public MyPlayBackControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context , attrs);
    }

    /**
     * Runs after the super constructor so the lookups find children of the inflated layout; the
     * attrs argument is not read.
     */
    private void init(Context context, AttributeSet attrs){
        Log.d("@Message" , "OK");
        btnPlay = (ImageButton ) findViewById(R.id.exo_play);
        btnPause =  (ImageButton) findViewById(R.id.exo_pause);
        progressLoading = (ProgressBar) findViewById(R.id.progressBar);
    }

    public ChangeVisibility getChangeVisibility() {
        return changeVisibility;
    }

    public void setChangeVisibility(ChangeVisibility changeVisibility) {
        this.changeVisibility = changeVisibility;
    }

    @Override
    public void show() {
        super.show();
        if (changeVisibility!=null) changeVisibility.onChangeVisibility(true);
    }

    @Override
    public void hide() {
        super.hide();
        if (changeVisibility!=null) changeVisibility.onChangeVisibility(false);

    }

}
