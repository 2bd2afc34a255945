/*
 * Shows a paged feed of media posts (images, audio, video, PDFs and text) in a RecyclerView, and
 * opens a viewer for the type of the card that is tapped. onViewCreated binds the views, installs
 * the adapter and the scroll listener, then requests the first page. Each successful response
 * appends parsed MediaItems to the shared items list, stores the server's next-page URL and
 * refreshes the adapter. The scroll listener requests that next URL once the list reaches the
 * bottom, and uses the loading flag so that pages arrive one at a time. The adapter reads items on
 * every call, so that list alone decides item counts, view types and binding.
 */
package com.taldetia.college.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.ContentViewEvent;
import com.squareup.picasso.Picasso;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldetia.college.AudioPlayerActivity;
import com.taldetia.college.BaseActivity;
import com.taldetia.college.CafeActivity;
import com.taldetia.college.Data.MediaItem;
import com.taldetia.college.Data.VideoItem;
import com.taldetia.college.PhotoViewActivity;
import com.taldetia.college.R;
import com.taldetia.college.VideoPlayerActivity;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.PreferenceHelper;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;
import com.taldetia.college.libs.DateFormatter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CafeFragment extends Fragment {
    private CafeActivity activity;
    private Context context;
    /**
     * View-type codes returned by getItemViewType and switched on in onCreateViewHolder; a record
     * whose type string matches none of them gets -10 instead.
     */
    public final int TYPE_PDF = 3;
    public final int TYPE_IMAGE = 0;
    public final int TYPE_AUDIO = 1;
    public final int TYPE_VIDEO = 2;
    public final int TYPE_TEXT = 5;
    private RecyclerView recyclerView;
    private View loadingView;
    /**
     * Set when a next-page request starts and cleared when its response arrives, so the scroll
     * listener keeps at most one page request in flight.
     */
    private boolean loading = false;

    /**
     * URL of the next page as the server sent it. It is empty until a response arrives, and again
     * whenever a response has no next field (optString yields ""), which stops the scroll listener
     * from paging.
     */
    private String nextUrl = "";
    /**
     * The network callback appends to this list and the adapter reads it by position.
     * onViewCreated replaces it with a fresh list, and the adapter sees that list because it reads
     * the field on each call rather than a captured reference.
     */
    private List<MediaItem> items = new ArrayList<>();
    /**
     * 0 means no category filter. A positive value is added as a category query parameter to the
     * first URL and to any next URL that has no query of its own.
     */
    private long categoryId = 0;
    private FirebaseAnalytics analytics;

    public CafeFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // The host must be a CafeActivity, or this cast throws ClassCastException; the scroll
        // listener calls showTooltip and hideTooltip on it.
        activity = (CafeActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cafe, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(context);

        // Arguments are read before the URL is built, because categoryId decides whether the
        // filter is added. The adapter is installed before loadCafeItems, so the response has an
        // adapter to notify.
        loadArguments();
        bindViews(view);
        setupRecyclerView();

        // For example, categoryId 7 gives CONTENT_STREAM + "?category=7"; with 0 the bare endpoint
        // is requested.
        String url = AppConfig.ApiEndpoints.CONTENT_STREAM;
        if (categoryId > 0)
            url += "?category=" + categoryId;

        // Starting from an empty list means a recreated view loads page one again instead of
        // appending to the items of an earlier view.
        items = new ArrayList<>();
        loadCafeItems(url, true);
    }

    private void loadArguments() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing bundle or key leaves categoryId at 0, which requests the unfiltered
            // stream.
            if (bundle.containsKey(ResponseField.category.name()))
                categoryId = bundle.getLong(ResponseField.category.name());
        }
    }

    private void bindViews(View view) {
        recyclerView = view.findViewById(R.id.rvCafe);
        loadingView = view.findViewById(R.id.panelLoadingView);
    }

    /**
     * Fetches one page from url and appends its results to items. showPanel selects the inline
     * loadingView for the first page and a dialog-style request for later pages. The callback
     * clears loading at its end whatever the status code, so a page that came back without 200 can
     * be requested again by scrolling.
     */
    private void loadCafeItems(String url, boolean showPanel) {
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {
                // Only a 200 response updates the list and the next URL.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject object = new JSONObject(response.getBody());
                        // A response without next sets nextUrl to "", which ends paging.
                        nextUrl = object.optString(ResponseField.next.name());
                        JSONArray array = object.optJSONArray(ResponseField.result.name());
                        for (int index = 0; index < array.length(); index++) {
                            MediaItem item = new MediaItem();
                            item.fromJson(array.optJSONObject(index));
                            // Items are appended and never deduplicated, so a page that comes back
                            // twice is shown twice.
                            items.add(item);
                        }

                        if (!items.isEmpty()) {
                            // items.get(0) is the first item of the whole feed, not of this page.
                            // After page one, later pages store the same time again under
                            // lastSeenCafeTime.
                            PreferenceHelper.setLong(context, "lastSeenCafeTime", items.get(0).getTime());
                        }

                        // The whole data set is reported as changed, so every visible card is
                        // rebound, not only the appended ones.
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }

                        loading = false;
                    } catch (JSONException ex){

                    }
                }
                loading = false;
            }
        };

        if (showPanel)
            ApiClient.sendWithPanel(activity, url, new ContentValues(), callback, loadingView);
        else
            ApiClient.sendWithDialog(activity, url, new ContentValues(), callback, true);
    }

    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(createAdapter());

        // One listener handles both paging and the tooltip on every scroll event.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // canScrollVertically(1) is false once the list can't move further down. That,
                // plus a non-empty nextUrl and no request in flight, starts one page load. loading
                // is set first so that later scroll events in the same gesture don't start it
                // again.
                if (!recyclerView.canScrollVertically(1) && !CommonUtils.isNullOrEmpty(nextUrl) && !loading) {
                    loading = true;
                    // Adds the category filter only when the next URL has no query. For example,
                    // ".../stream" becomes ".../stream?category=7", while ".../stream?page=2" is
                    // used as it is. nextUrl itself is changed here, and the response later
                    // replaces it.
                    if (!nextUrl.contains("?") && categoryId > 0)
                        nextUrl += "?category=" + categoryId;
                    loadCafeItems(nextUrl, false);
                }

                // Movements from -1 to 1 pixels leave the tooltip as it is; scrolling down shows
                // it and scrolling up hides it.
                if (dy > 1)
                    activity.showTooltip();
                else if (dy < -1)
                    activity.hideTooltip();
            }
        });
    }

    private RecyclerView.Adapter createAdapter() {
        return new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Each type code maps to its own card layout. Unknown codes get an empty
                // LinearLayout, which is never bound because onBindViewHolder returns early for
                // -10.
                View view = new View(context);
                if (viewType == TYPE_IMAGE)
                    view = LayoutInflater.from(context).inflate(R.layout.lst_item_cafe_image, parent, false);
                else if (viewType == TYPE_VIDEO)
                    view = LayoutInflater.from(context).inflate(R.layout.lst_item_cafe_video, parent, false);
                else if (viewType == TYPE_PDF)
                    view = LayoutInflater.from(context).inflate(R.layout.lst_item_cafe_pdf, parent, false);
                else if (viewType == TYPE_AUDIO)
                    view = LayoutInflater.from(context).inflate(R.layout.lst_item_cafe_audio, parent, false);
                else if (viewType == TYPE_TEXT)
                    view = LayoutInflater.from(context).inflate(R.layout.lst_item_cafe_text, parent, false);
                else
                    view = new LinearLayout(context);

                return new CafeViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                // Unknown types are skipped before the cast and any field access, because their
                // empty layout has none of the holder's views.
                if (getItemViewType(position) == -10)
                    return;

                CafeViewHolder h = (CafeViewHolder) holder;

                // The item is captured as final so that the click and share listeners below act on
                // the item this holder shows now.
                final MediaItem item = items.get(position);
                h.title.setText(item.getDescription());
                h.category.setText(item.getCategoryName());
                String time = DateFormatter.format(item.getTime()).toString();
                // Digits of the formatted time are turned into Persian digits only when the app
                // language is fa.
                if (BaseActivity.language.equals("fa"))
                    time = CommonUtils.toPersianDigitsString(time);
                h.date.setText(time);

                // Type strings are matched exactly and case-sensitively, the same ones
                // getItemViewType uses. An image card loads the full url; audio and video cards
                // load the thumbnail, audio only when it is non-empty.
                if (item.getType().equals("image")) {
                    Picasso.with(context).load(item.getUrl()).into(h.image);
                }

                else if (item.getType().equals("audio")) {
                    h.name.setText(item.getName());
                    if (!CommonUtils.isNullOrEmpty(item.getThumbnail()))
                        Picasso.with(context).load(item.getThumbnail()).into(h.image);
                }

                else if (item.getType().equals("video")) {
                    Picasso.with(context)
                            .load(item.getThumbnail())
                            .into(h.image, createImageCallback(h));
                }

                else if (item.getType().equals("pdf")) {
                    h.name.setText(item.getName());
                }

                else if (item.getType().equals("text")) {
                    h.name.setText(item.getName());
                }

                // Listeners are set again on every bind, so a recycled holder never keeps the
                // listener of the item it showed before.
                h.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // Shares the item's share URL as plain text, with its name as the subject,
                        // through the system chooser.
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, item.getName());
                        shareIntent.putExtra(Intent.EXTRA_TEXT, item.getShareUrl());
                        startActivity(Intent.createChooser(shareIntent, getString(R.string.shareVia)));

                        analytics.logEvent("cafe_share_select", new Bundle());
                    }
                });

                // Each type opens its own target: images open the photo viewer; audio and text
                // open the audio player with the raw JSON; video opens the video player with a
                // serialized VideoItem; PDFs open an ACTION_VIEW on the URL.
                h.cardPanel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.getType().equals("image")) {
                            Intent intent = new Intent(context, PhotoViewActivity.class);
                            intent.putExtra(ResponseField.image_url.name(), item.getUrl());
                            intent.putExtra(ResponseField.description.name(), item.getDescription());
                            startActivity(intent);

                            analytics.logEvent("cafe_image_select", new Bundle());
                            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(item.getName()).putContentType("Image"));
                        }

                        else if (item.getType().equals("audio")) {
                            Intent intent = new Intent(context, AudioPlayerActivity.class);
                            intent.putExtra(ResponseField.media.name(), item.getRawJson());
                            startActivity(intent);

                            analytics.logEvent("cafe_audio_select", new Bundle());
                            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(item.getName()).putContentType("Audio"));
                        }

                        else if (item.getType().equals("video")) {
                            // The title is left empty; the player gets the description, URL,
                            // thumbnail and, as its extra, the media JSON for the share panel.
                            // The string from gson.toJson(videoItem) goes under the object key.
                            VideoItem videoItem = new VideoItem();
                            videoItem.setVideoUrl(item.getUrl());
                            videoItem.setImageUrl(item.getThumbnail());
                            videoItem.setTitle("");
                            videoItem.setDescription(item.getDescription());
                            videoItem.setExtra(item.getRawJson());
                            Intent intent = new Intent(context, VideoPlayerActivity.class);
                            com.google.gson.Gson gson = new com.google.gson.Gson();
                            String videoJson = gson.toJson(videoItem);
                            intent.putExtra(ResponseField.object.name(), videoJson);
                            startActivity(intent);

                            analytics.logEvent("cafe_video_select", new Bundle());
                        }

                        else if (item.getType().equals("pdf")) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(item.getUrl()));
                            startActivity(browserIntent);

                            analytics.logEvent("cafe_pdf_select", new Bundle());
                            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(item.getName()).putContentType("Pdf"));
                        }

                        else if (item.getType().equals("text")) {
                            // Text items go to the same audio player as audio items, with the same
                            // raw JSON extra under the media key.
                            Intent intent = new Intent(context, AudioPlayerActivity.class);
                            intent.putExtra(ResponseField.media.name(), item.getRawJson());
                            startActivity(intent);

                            analytics.logEvent("cafe_text_select", new Bundle());
                            Answers.getInstance().logContentView(new ContentViewEvent().putContentName(item.getName()).putContentType("Text"));
                        }
                    }
                });
            }

            private com.squareup.picasso.Callback createImageCallback(final CafeViewHolder holder) {
                return new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError() {
                    }
                };
            }

            @Override
            public int getItemCount() {
                return items.size();
            }

            @Override
            public int getItemViewType(final int position) {
                // Computed from items on every call, so the type of a position always follows the
                // current list contents; -10 marks a type string that no card layout handles.
                MediaItem item = items.get(position);

                if (item.getType().equals("image"))
                    return TYPE_IMAGE;
                else if (item.getType().equals("audio"))
                    return TYPE_AUDIO;
                else if (item.getType().equals("video"))
                    return TYPE_VIDEO;
                else if (item.getType().equals("pdf"))
                    return TYPE_PDF;
                else if (item.getType().equals("text"))
                    return TYPE_TEXT;
                else
                    return -10;
            }

            // Looks up every field by id in whatever layout it was given. A field whose id is
            // absent from that layout stays null, so binding code touches only the views that its
            // type's layout is expected to have.
            class CafeViewHolder extends RecyclerView.ViewHolder {
                ImageView image;
                TextView title, name, category, date;
                View shareButton, cardPanel;

                public CafeViewHolder(View itemView) {
                    super(itemView);

                    image = itemView.findViewById(R.id.ivImage);
                    title = itemView.findViewById(R.id.tvTitle);
                    name = itemView.findViewById(R.id.tvName);
                    category = itemView.findViewById(R.id.tvCategory);
                    date = itemView.findViewById(R.id.tvDate);
                    shareButton = itemView.findViewById(R.id.btnShare);
                    cardPanel = itemView.findViewById(R.id.panelCard);

                    // Unknown item types get an empty layout without these views
                    if (title != null) title.setTypeface(BaseActivity.behdadFont);
                    if (date != null) date.setTypeface(BaseActivity.behdadFont);
                    if (category != null) category.setTypeface(BaseActivity.behdadFont);

                    if (name != null) name.setTypeface(BaseActivity.behdadFont);
                }
            }
        };
    }
}
