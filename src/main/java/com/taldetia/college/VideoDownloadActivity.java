/*
 * Lists the downloaded videos held in the video cache and lets the user play or delete each one.
 * On creation it checks that a user profile is stored, fills the activity's video list from the
 * cache and attaches an adapter that reads that list field directly. After any change to the
 * cache, the list is rebuilt and the adapter is notified. Playing a video starts the player with
 * request code 1001, and a successful result from it reloads the list.
 */
package com.taldetia.college;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.squareup.picasso.Picasso;
import com.taldetia.college.Data.DownloadedVideo;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.libs.AutofitRecyclerView;

import java.io.File;
import java.util.ArrayList;

public class VideoDownloadActivity extends BaseActivity{

    private AutofitRecyclerView recyclerView;
    /**
     * Replaced by a new list on each reload rather than changed in place; the adapter reads this
     * field each time, so it sees the new list only after it is notified.
     */
    private ArrayList<DownloadedVideo> videos=new ArrayList<>();
    private Context context;
    private DownloadedVideoAdapter adapter;
    private View noDataPanel;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_download);
        context=this;
        setupToolbar();

        // A missing or empty stored profile sends the user to the authentication screen and
        // finishes this activity.
        String profile = PreferenceHelper.getStringOrDefault(this, "userProfile", "");
        if (CommonUtils.isNullOrEmpty(profile)) {
            startActivity(new Intent(this, AuthenticationActivity.class));
            finish();
        }

        initNoDataView();

        // Creating the adapter before loading is fine, because it reads the videos field only when
        // it binds or counts items.
        adapter=new DownloadedVideoAdapter();
        loadVideos();

        // The empty-state panel is shown only when the cache returned no videos.
        if (videos.isEmpty())
            noDataPanel.setVisibility(View.VISIBLE);
        else
            noDataPanel.setVisibility(View.GONE);

        recyclerView = (AutofitRecyclerView) findViewById(R.id.recyclerView);
        // Tells the RecyclerView that changes to its items do not change its own size.
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

    }

    private void initNoDataView()
    {
        TextView tvNoData = (TextView) findViewById(R.id.tvNoData);
        tvNoData.setTypeface(behdadFont);
        noDataPanel = findViewById(R.id.panelNoData);
    }

    /**
     * Builds a fresh list by asking the cache for its item count and then reading indexes 0 to
     * count-1 in order; a count of 0 leaves the list empty.
     */
    private void loadVideos() {
        videos = new ArrayList<>();

        int count = Cache.getVideoCache().getNumCachedItems(this);
        for (int i = 0; i < count; i++) {
            DownloadedVideo video = Cache.getVideoCache().getItem(i);
            videos.add(video);
        }

        Log.e("VideoDownloadActivity","Downloaded videos: " + videos.size());
    }

    /**
     * The stored session JSON is sent under the video_url key, with autoplay off and grade 0;
     * request code 1001 is the one onActivityResult handles.
     */
    private void playVideo(DownloadedVideo video) {
        String json = video.getSessionJson();

        Intent intent = new Intent(this, VideoPlayerActivity.class);
        intent.putExtra(ParamKey.AutoPlay.name(), false);
        intent.putExtra(ResponseField.session_id.name(), video.getSessionId());
        intent.putExtra(ResponseField.grade.name(), 0);
        intent.putExtra(ResponseField.video_url.name(), json);
        startActivityForResult(intent, 1001);
    }

    class DownloadedVideoAdapter extends RecyclerView.Adapter<DownloadedVideoAdapter.DownloadedVideoHolder> {

        @Override
        public DownloadedVideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.lst_item_video_downloaded, parent, false);
            return new DownloadedVideoHolder(view);
        }

        @Override
        public void onBindViewHolder(DownloadedVideoHolder holder, final int position) {
            // Captured as final so the click listeners set below act on the video bound at this
            // position.
            final DownloadedVideo video = videos.get(position);
            Picasso.with(VideoDownloadActivity.this).load(video.getImageUrl()).into(holder.thumbnail);
            String duration = video.getDuration();
            // With language "fa", the duration's digits are converted to Persian digits before
            // display.
            if (language.equals("fa"))
                duration = CommonUtils.toPersianDigitsString(duration);
            holder.durationText.setText(duration);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    playVideo(video);
                }
            });
            holder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // show confirm dialog
                    MaterialDialog.Builder dialog=new MaterialDialog.Builder(context).content(R.string.msg_remove_video)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no).onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog materialDialog, DialogAction which) {
                                    materialDialog.dismiss();
                                    // The entry is removed from the cache, then its file is
                                    // deleted, then the list is rebuilt from the cache and the
                                    // adapter refreshed. Reloading keeps the list's indexes
                                    // matching the cache's.
                                    Cache.getVideoCache().removeItem(VideoDownloadActivity.this,video);
                                    // remove file
                                    File f = new File(video.getDownloadPath());
                                    f.delete();

                                    loadVideos();
                                    notifyDataSetChanged();
                                    // Deleting can only shrink the list, so this branch only ever
                                    // shows the panel and never hides it.
                                    if (videos.isEmpty())
                                        noDataPanel.setVisibility(View.VISIBLE);
                                }
                            }).typeface(behdadFont,behdadFont);
                    // Item gravity is set to START only for English; other languages keep the
                    // dialog's default.
                    if (language.equals("en"))
                        dialog.itemsGravity(GravityEnum.START);
                    dialog.show();
                }
            });
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }

        public class DownloadedVideoHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail;
            private final int accentColor;
            AppCompatImageView removeButton;
            TextView durationText;

            public DownloadedVideoHolder(View itemView) {
                super(itemView);

                thumbnail = (ImageView) itemView.findViewById(R.id.ivImage);
                removeButton=(AppCompatImageView) itemView.findViewById(R.id.btnRemove);
                durationText=(TextView) itemView.findViewById(R.id.tvDuration);

                // Resolved from the activity context once for each holder that is created, not on
                // each bind.
                accentColor = ContextCompat.getColor(context, R.color.colorPrimary);

                durationText.setTypeface(behdadFont);
            }
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Results other than RESULT_OK leave the list as it is.
        if (resultCode != Activity.RESULT_OK)  return;
        switch (requestCode)
        {
            case 1001:
                loadVideos();
                // The null checks cover the case where the view or its adapter has not been set up
                // yet.
                if (recyclerView != null && recyclerView.getAdapter() != null)
                    recyclerView.getAdapter().notifyDataSetChanged();
                if (videos.isEmpty())
                    noDataPanel.setVisibility(View.VISIBLE);
                else
                    noDataPanel.setVisibility(View.GONE);
                break;
        }
    }
}
