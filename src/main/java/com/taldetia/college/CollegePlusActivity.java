/*
 * Shows the media of one course unit as a list of image, audio, video and other items, each
 * opening its own viewer when tapped. onCreate reads the unit id and any media JSON passed in the
 * intent. Only when the unit id is non-zero does it build the list and request the unit's media
 * from the server. Items from the intent and from the response go into the same mediaItems list
 * that the inline adapter reads. View type, thumbnail and click target are all chosen from each
 * item's type string.
 */
package com.taldetia.college;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.Data.MediaItem;
import com.taldetia.college.Data.VideoItem;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig.ApiEndpoints;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollegePlusActivity extends BaseActivity {

    private Context context;
    private RecyclerView recyclerView;
    private View noDataPanel;
    private FirebaseAnalytics analytics;
    /**
     * Zero when the intent has no unit_id extra; onCreate then stops before creating the adapter
     * or making any request.
     */
    private long unitId;

    /**
     * View-type codes returned by getItemViewType and matched in onCreateViewHolder; their values
     * only need to differ from one another.
     */
    public final int TYPE_PDF = 3;
    public final int TYPE_IMAGE = 0;
    public final int TYPE_AUDIO = 1;
    public final int TYPE_VIDEO = 2;

    /**
     * Shared by readIntentExtras, the server callback and the adapter, which reads it by position.
     */
    List<MediaItem> mediaItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_college_plus);
        context = this;
        analytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        analytics.logEvent("college_plus_open", bundle);
        setupToolbar();
        bindLoadingPanel();
        readIntentExtras();
        bindViews();
        // Without a unit id there is nothing to request, so the screen keeps its toolbar and
        // loading panel but gets no list adapter, and any media from the intent is not shown.
        if (unitId == 0) {
            return;
        }
        setupList();
        loadMedia();
    }

    private void setupList() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(createAdapter());
    }

    private RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Placeholder only: getItemViewType returns one of the four codes, so one of the
                // branches below always replaces it.
                View view = new View(context);
                if (viewType == TYPE_IMAGE) {
                    view = getLayoutInflater().inflate(R.layout.lst_item_media_image, parent, false);
                } else if (viewType == TYPE_VIDEO) {
                    view = getLayoutInflater().inflate(R.layout.lst_item_media_video, parent, false);
                } else if (viewType == TYPE_PDF) {
                    view = getLayoutInflater().inflate(R.layout.lst_item_media_pdf, parent, false);
                } else if (viewType == TYPE_AUDIO) {
                    view = getLayoutInflater().inflate(R.layout.lst_item_media_audio, parent, false);
                }
                return new MediaViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                MediaViewHolder viewHolder = (MediaViewHolder) holder;
                final MediaItem item = mediaItems.get(position);

                viewHolder.title.setText(item.getDescription());

                // Image items use their own URL as the thumbnail. Audio and pdf load one only when
                // a thumbnail is set, and video always loads its thumbnail. Unlisted types reach
                // no branch and show no thumbnail, though they still use the pdf layout.
                if (item.getType().equals("image")) {
                    Picasso.with(context).load(item.getUrl()).into(viewHolder.thumbnail);
                } else if (item.getType().equals("audio")) {
                    if (!CommonUtils.isNullOrEmpty(item.getThumbnail())) {
                        Picasso.with(context).load(item.getThumbnail()).into(viewHolder.thumbnail);
                    }
                } else if (item.getType().equals("video")) {
                    Picasso.with(context).load(item.getThumbnail()).into(viewHolder.thumbnail);
                } else if (item.getType().equals("pdf")) {
                    if (!CommonUtils.isNullOrEmpty(item.getThumbnail())) {
                        Picasso.with(context).load(item.getThumbnail()).into(viewHolder.thumbnail);
                    }
                }

                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Images open the photo viewer with their URL, audio passes the item's raw
                        // JSON to the audio player, and video is wrapped in a VideoItem and sent
                        // as Gson JSON. Anything else, pdf included, goes to whatever external app
                        // handles the URL.
                        if (item.getType().equals("image")) {
                            Intent intent = new Intent(context, PhotoViewActivity.class);
                            intent.putExtra(ResponseField.image_url.name(), item.getUrl());
                            startActivity(intent);
                        } else if (item.getType().equals("audio")) {
                            Intent intent = new Intent(context, AudioPlayerActivity.class);
                            intent.putExtra(ResponseField.media.name(), item.getRawJson());
                            startActivity(intent);
                        } else if (item.getType().equals("video")) {
                            VideoItem video = new VideoItem();
                            video.setVideoUrl(item.getUrl());
                            video.setImageUrl(item.getThumbnail());
                            // The title is left empty, so the player receives only the description
                            // text.
                            video.setTitle("");
                            video.setDescription(item.getDescription());
                            Intent intent = new Intent(context, VideoPlayerActivity.class);
                            String objectJson = new com.google.gson.Gson().toJson(video);
                            intent.putExtra(ResponseField.object.name(), objectJson);
                            startActivity(intent);
                        } else {
                            // open the url in an external app
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                            startActivity(intent);
                        }
                        Bundle logBundle = new Bundle();
                        // Logged after every tap, whatever the type.
                        analytics.logEvent("college_plus_item_select", logBundle);
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mediaItems.size();
            }

            @Override
            public int getItemViewType(int position) {
                // Any type string other than image, audio or video falls through to TYPE_PDF, so
                // unknown types still get a row.
                MediaItem item = mediaItems.get(position);
                if (item.getType().equals("image")) {
                    return TYPE_IMAGE;
                } else if (item.getType().equals("audio")) {
                    return TYPE_AUDIO;
                } else if (item.getType().equals("video")) {
                    return TYPE_VIDEO;
                }
                return TYPE_PDF;
            }

            class MediaViewHolder extends RecyclerView.ViewHolder {
                ImageView thumbnail;
                TextView title;

                public MediaViewHolder(View itemView) {
                    super(itemView);
                    thumbnail = (ImageView) itemView.findViewById(R.id.ivImage);
                    title = (TextView) itemView.findViewById(R.id.tvTitle);
                    // Every media layout must contain ivImage and tvTitle, because the title
                    // typeface is set here right after the lookup. behdadFont comes from the base
                    // activity.
                    title.setTypeface(behdadFont);
                }
            }
        };
    }

    private void bindViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        noDataPanel = findViewById(R.id.panelNoData);
    }

    private void loadMedia() {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // On 200, the unit's media array is appended to mediaItems after any items read
                // from the intent. The no-data panel is shown only when the combined list is
                // empty.
                if (response.getStatusCode() == 200) { // SUCCESS
                    try {
                        JSONObject jsonObject = new JSONObject(response.getBody());
                        JSONObject unit = jsonObject.optJSONObject(ResponseField.unit.name());
                        JSONArray media = unit.optJSONArray(ResponseField.media.name());
                        for (int i = 0; i < media.length(); i++) {
                            JSONObject json = media.optJSONObject(i);
                            MediaItem item = new MediaItem();
                            item.fromJson(json);
                            mediaItems.add(item);
                        }

                        if (mediaItems.isEmpty()) {
                            noDataPanel.setVisibility(View.VISIBLE);
                        } else {
                            noDataPanel.setVisibility(View.GONE);
                        }
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.getStatusCode() != 500) { // ERROR
                    showLoadingError(getString(R.string.unableService),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    loadMedia();
                                }
                            });
                }
            }
        };
        ContentValues param = new ContentValues();
        param.put(ParamKey.Authorization.name(), userProfile.getKey());
        String url = ApiEndpoints.UNIT_MEDIA;
        // UNIT_MEDIA is a format pattern. The unit id is passed as a string, so for unit 57 the
        // placeholder receives "57", and Locale.US keeps the formatting independent of the default
        // locale set elsewhere.
        String serviceUrl = String.format(Locale.US, url, String.valueOf(unitId));
        ApiClient.sendWithPanel(this, serviceUrl, param, callback, loadingPanel);
    }

    private void readIntentExtras() {

        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.containsKey(ResponseField.media.name())) {
                try {
                    // The media extra must be a JSON array string. Items parsed before a
                    // JSONException stay in the list, and the rest are skipped.
                    JSONArray response = new JSONArray(extras.getString(ResponseField.media.name()));
                    for (int i = 0; i < response.length(); i++) {
                        JSONObject json = response.optJSONObject(i);
                        MediaItem item = new MediaItem();
                        item.fromJson(json);
                        mediaItems.add(item);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            if (extras.containsKey(ResponseField.unit_id.name())) {
                // Read with getLong, so the sender must put the id as a long; otherwise the
                // default 0 comes back and onCreate stops.
                unitId = extras.getLong(ResponseField.unit_id.name());
            }
        }
    }
}
