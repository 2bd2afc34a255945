/*
 * Drives the app's media screens under Robolectric against the backend the tests share, covering
 * sessions, online and downloaded video, grammar and word cards, the cafe, adviser questions,
 * audio, unit media, the web view and tutorial videos. Most tests sign in as a guest, read fixture
 * data through get and getJson with that guest's key, then build an activity from an intent or
 * from the intent that a click started. start checks each started intent's target before the
 * activity is built. Work that finishes later is polled with waitFor, and any test that sets
 * backend.down clears it again in a finally block.
 */
package com.taldetia.college;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.taldetia.college.Data.DownloadedVideo;
import com.taldetia.college.common.Cache;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.libs.SpeechPlayer;
import com.taldetia.college.libs.videoPlayer.SharifPlayerView;
import com.taldetia.college.storage.ProcessingDataSource;
import com.taldetia.college.storage.VideoDownloaderService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Jobs 4, 6 and 12: a session and its videos, flash cards and review, the cafe and extra media. */
public class MediaTest extends AppTestBase {

    /**
     * Guest profile whose "key" get sends as a token. A test must assign it through signedInGuest
     * before its first get or getJson call. Tests that never fetch leave whatever value an earlier
     * assignment left.
     */
    private JSONObject user;

    /** GET of the stand-in as the signed-in user. */
    private byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The key goes out as "Token <key>", so every fetch is made as the signed-in guest.
        connection.setRequestProperty("Authorization", "Token " + user.getString("key"));
        // The whole body is buffered into memory. For an error status HttpURLConnection throws
        // from getInputStream, so callers get an exception instead of an error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1 at end of stream, or 0.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The path is relative to backend.baseUrl(), for example "/v1/faq/list". The body is decoded
     * as UTF-8 and must be a JSON object, or parsing throws.
     */
    private JSONObject getJson(String path) throws Exception {
        return new JSONObject(new String(get(backend.baseUrl() + path), "UTF-8"));
    }

    /** The session as the unit list has it (UNITS_V2) and opens it: session, Position, Title. */
    private SessionViewActivity openFirstSession() throws Exception {
        user = signedInGuest();
        // Takes the first unit of the level-1 list requested with lang=fa, and opens that unit's
        // first session.
        JSONObject unit = getJson("/v2/lesson/units?lang=fa&level=1").getJSONArray("units").getJSONObject(0);
        Intent intent = new Intent(context(), SessionViewActivity.class)
                .putExtra(ResponseField.session.name(), unit.getJSONArray("sessions").getJSONObject(0).toString())
                .putExtra(ParamKey.Position.name(), 0)
                .putExtra(ParamKey.Title.name(), unit.getString("name"));
        final SessionViewActivity activity = Robolectric.buildActivity(SessionViewActivity.class, intent).setup().get();
        // Waits for the loading panel to be GONE, which marks the end of the screen's load.
        // Without it, the assertions would read views that are not filled yet.
        waitFor(() -> activity.loadingPanel.getVisibility() == View.GONE);
        return activity;
    }

    private static String title(Activity activity, int item) {
        // Looks up tvTitle only inside the given item panel, because several panels each contain a
        // view with that id.
        return ((TextView) activity.findViewById(item).findViewById(R.id.tvTitle)).getText().toString();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Fails with a plain class-name mismatch when a click started some other screen, before
        // any activity is built. setup() runs the activity through to resumed and visible.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static Player player(SharifPlayerView view) {
        // Reaches the player through the view's fragment and its inner player view.
        return view.getFragment().getPlayerView().getPlayer();
    }

    /** Taps the play button over the thumbnail. */
    private static void play(SharifPlayerView view) {
        // Assumes the play button is the view's last child, drawn over the thumbnail.
        view.getChildAt(view.getChildCount() - 1).performClick();
    }

    @Test
    public void sessionPlaysItsVideoOnlineAndTheStandInStoresTheGrade() throws Exception {
        SessionViewActivity session = openFirstSession();
        assertEquals("Hello", ((TextView) session.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Hello 1", ((TextView) session.findViewById(R.id.tvSubTitle)).getText().toString());
        assertEquals("Teacher", title(session, R.id.panelItemLearning1));
        // Only the first learning item is expected for this session, so the second panel stays
        // hidden.
        assertEquals(View.GONE, session.findViewById(R.id.panelItemLearning2).getVisibility());

        session.findViewById(R.id.panelItemLearning1).performClick();
        // Takes the intent that the click queued on the session's shadow.
        Intent videoIntent = shadowOf(session).getNextStartedActivity();
        VideoPlayerActivity video = start(VideoPlayerActivity.class, videoIntent);
        assertEquals("Lesson", ((TextView) video.findViewById(R.id.tvTitle)).getText().toString());

        SharifPlayerView playerView = (SharifPlayerView) video.findViewById(R.id.jc_video);
        play(playerView);
        // The online stream URL is built from the video's id 1111 on the backend.
        assertEquals(Uri.parse(backend.baseUrl() + "/video/stream/1111/video.mp4"),
                player(playerView).getCurrentMediaItem().playbackProperties.uri);
        waitFor(() -> player(playerView).getPlaybackState() == Player.STATE_ENDED);

        video.finish();
        // The result is read only after finish() and then handed to the session, which is how the
        // session learns the video was watched.
        shadowOf(session).receiveResult(videoIntent, shadowOf(video).getResultCode(), shadowOf(video).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(video).getResultCode());
        // The grade is stored asynchronously, so the test polls the session until
        // learning_video_grade reads 100. The checked exception from getJson is wrapped because
        // the condition cannot throw it.
        waitFor(() -> {
            try {
                return getJson("/v1/lesson/sessions/111?lang=fa").getJSONObject("session").optInt("learning_video_grade") == 100;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void conversationVideoOfACachedSessionWithoutExercisesOpensWithoutAutoPlay() throws Exception {
        user = signedInGuest();
        JSONObject session = getJson("/v1/lesson/sessions/111?lang=fa").getJSONObject("session");
        // Caches session 111 with an empty exercise array. This is what later makes the exercise
        // panel GONE.
        Cache.putSession(context(), 111, session.put("exercise", new JSONArray()).toString());
        // The screen must load while backend.down is set, with only the cached session and the
        // intent's JSON available. The finally block clears the flag even when an assertion fails.
        backend.down = true;
        try {
            Intent intent = new Intent(context(), SessionViewActivity.class)
                    .putExtra(ResponseField.session.name(), session.toString()).putExtra(ParamKey.Title.name(), "Hello");
            SessionViewActivity activity = Robolectric.buildActivity(SessionViewActivity.class, intent).setup().get();
            waitFor(() -> activity.loadingPanel.getVisibility() == View.GONE);
            assertEquals(View.GONE, activity.findViewById(R.id.panelExercise).getVisibility());

            activity.findViewById(R.id.panelItemLearning3).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(VideoPlayerActivity.class.getName(), next.getComponent().getClassName());
            // The default passed here is true, so the assertion passes only when AutoPlay was put
            // explicitly as false; a missing extra fails.
            assertFalse(next.getBooleanExtra(ParamKey.AutoPlay.name(), true));
        } finally {
            backend.down = false;
        }
    }

    @Test
    public void downloadedVideoIsInvertedOnDiskPlaysOfflineAndIsDeleted() throws Exception {
        Application app = (Application) context();
        // Grants the storage permission and registers 100000 total, free and available blocks for
        // external storage. This lets the download's permission and space checks pass.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        user = signedInGuest();
        JSONObject lesson = getJson("/v1/lesson/sessions/111?lang=fa").getJSONObject("session").getJSONObject("learning_video");
        Intent intent = new Intent(context(), VideoPlayerActivity.class)
                .putExtra(ResponseField.video_url.name(), lesson.toString())
                .putExtra(ResponseField.session_id.name(), 111L).putExtra(ResponseField.session_position.name(), 0);
        VideoPlayerActivity video = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        video.findViewById(R.id.btnDownload).performClick();
        MaterialDialog qualities = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The first quality item's text is its label, its size (0 here) and the MB unit string.
        assertEquals("High quality 0" + video.getString(R.string.str_MB), qualities.getItems().get(0).toString());
        // Idles the main looper so the dialog's list lays out its rows before the first row is
        // clicked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        qualities.getRecyclerView().getChildAt(0).performClick();
        // Robolectric only records started services, so the test takes the recorded intent and
        // runs the service itself.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(VideoDownloaderService.class.getName(), download.getComponent().getClassName());

        // Runs the service by hand with flags 0 and startId 1, then polls the video cache until
        // item 1111 appears.
        Robolectric.buildService(VideoDownloaderService.class, download).create().startCommand(0, 1);
        waitFor(() -> Cache.getVideoCache().getItem(1111L) != null);
        DownloadedVideo saved = Cache.getVideoCache().getItem(1111L);
        assertEquals(1, saved.getVersion());
        // Fetches the same download URL directly, so the file on disk can be compared with what
        // was served.
        byte[] served = get(lesson.getJSONArray("download_urls").getJSONObject(0).getString("url"));
        byte[] onDisk = Files.readAllBytes(new File(saved.getDownloadPath()).toPath());
        assertEquals(served.length, onDisk.length);
        // Same length, but the stored first byte is the bitwise complement of the served one. For
        // example, a served 0x00 is stored as 0xFF. Only this byte is checked here; the full
        // content is checked by reading it back.
        assertEquals((byte) ~served[0], onDisk[0]);
        // Reads the file back through ProcessingDataSource over a FileDataSource. The loop keeps
        // calling read because a single call may return fewer bytes than asked.
        ProcessingDataSource source = new ProcessingDataSource(null, new FileDataSource(), 0);
        source.open(new DataSpec(Uri.fromFile(new File(saved.getDownloadPath()))));
        byte[] read = new byte[served.length];
        for (int done = 0; done < read.length; ) {
            done += source.read(read, done, read.length - done);
        }
        source.close();
        // Equal bytes show that the read path undoes the on-disk transform for the whole file.
        assertArrayEquals(served, read);

        // the list of downloads plays it from its file, and removes it
        VideoDownloadActivity downloads = Robolectric.buildActivity(VideoDownloadActivity.class).setup().get();
        RecyclerView list = (RecyclerView) downloads.findViewById(R.id.recyclerView);
        // A RecyclerView creates its child views only after measure and layout. Without these two
        // calls getChildAt(0) would be null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(0).performClick();
        VideoPlayerActivity offline = start(VideoPlayerActivity.class, shadowOf(downloads).getNextStartedActivity());
        SharifPlayerView playerView = (SharifPlayerView) offline.findViewById(R.id.jc_video);
        play(playerView);
        // Offline playback uses the file URI of the download path, not the stream URL.
        assertEquals(Uri.fromFile(new File(saved.getDownloadPath())), player(playerView).getCurrentMediaItem().playbackProperties.uri);
        waitFor(() -> player(playerView).getPlaybackState() == Player.STATE_ENDED);

        // Remove asks for confirmation first, and the test confirms with the dialog's positive
        // button. Afterwards both the cache entry and the file must be gone.
        list.getChildAt(0).findViewById(R.id.btnRemove).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(Cache.getVideoCache().getItem(1111L));
        assertFalse(new File(saved.getDownloadPath()).exists());
    }

    @Test
    public void grammarCardsPageAndOpenTheirPhoto() throws Exception {
        SessionViewActivity session = openFirstSession();
        assertEquals("Grammar review", title(session, R.id.panelItemReview2));
        session.findViewById(R.id.panelItemReview2).performClick();
        GrammarFlashCardActivity cards = start(GrammarFlashCardActivity.class, shadowOf(session).getNextStartedActivity());

        ViewPager pager = (ViewPager) cards.findViewById(R.id.viewPager);
        TextView indicator = (TextView) cards.findViewById(R.id.tvIndicator);
        // Two grammar cards. The indicator shows position/count in Persian digits, so it reads 1/2
        // on the first card and 2/2 after moving to index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("۱/۲", indicator.getText().toString());
        pager.setCurrentItem(1);
        assertEquals("۲/۲", indicator.getText().toString());

        // Idles so the pager creates its page views. The pager's last child is then taken as the
        // card that holds the photo.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View image = pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.ivImage);
        image.performClick();
        Intent photo = shadowOf(cards).getNextStartedActivity();
        // The photo screen receives the backend's media URL for package_banner.png.
        assertEquals(backend.media("package_banner.png"), photo.getStringExtra(ResponseField.image_url.name()));
        assertNotNull(start(PhotoViewActivity.class, photo).findViewById(R.id.img));
    }

    @Test
    public void reviewShowsHidesAndSpeaksTheWords() throws Exception {
        // a fresh speech engine and no animations left running by earlier tests, as at the app's start
        SpeechPlayer.textToSpeech = null;
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
        SessionViewActivity session = openFirstSession();
        assertEquals("Word review", title(session, R.id.panelItemReview1));
        session.findViewById(R.id.panelItemReview1).performClick();
        ReviewViewActivity review = start(ReviewViewActivity.class, shadowOf(session).getNextStartedActivity());
        // Opening the review stored a new engine in SpeechPlayer.textToSpeech. The shadow never
        // reports initialisation by itself, so the test calls onInit with SUCCESS and then idles.
        TextToSpeech engine = SpeechPlayer.textToSpeech;
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(android.os.Looper.getMainLooper()).idle();

        View card = ((ViewPager) review.findViewById(R.id.viewPager)).getChildAt(0);
        assertEquals("hello", ((TextView) card.findViewById(R.id.tvText)).getText().toString());
        // The text panel starts INVISIBLE, and btnShowText makes it VISIBLE.
        assertEquals(View.INVISIBLE, card.findViewById(R.id.panelText).getVisibility());
        review.findViewById(R.id.btnShowText).performClick();
        assertEquals(View.VISIBLE, card.findViewById(R.id.panelText).getVisibility());

        card.findViewById(R.id.btnSpeech).performClick();
        // The speech button speaks the card's front text.
        assertEquals("hello", shadowOf(engine).getLastSpokenText());

        card.findViewById(R.id.panelCard).performClick();
        // Tapping the card flips it to the other side. The test polls because the flip completes
        // later.
        waitFor(() -> "salam".equals(((TextView) card.findViewById(R.id.tvText)).getText().toString()));
    }

    @Test
    public void reviewWithAutoPlayStepsOnByItself() throws Exception {
        SpeechPlayer.textToSpeech = null; // a fresh engine, as at the app's start
        user = signedInGuest();
        JSONArray words = getJson("/v1/lesson/sessions/111?lang=fa").getJSONObject("session").getJSONArray("flashcard_set");
        Intent intent = new Intent(context(), ReviewViewActivity.class)
                .putExtra(ParamKey.AutoPlay.name(), true).putExtra(ResponseField.flashcard_set.name(), words.toString());
        // Built with create, start and resume only, not setup.
        ReviewViewActivity review = Robolectric.buildActivity(ReviewViewActivity.class, intent).create().start().resume().get();
        TextToSpeech engine = SpeechPlayer.textToSpeech;
        // As in the previous test, the engine only starts once onInit is delivered by hand.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ViewPager pager = (ViewPager) review.findViewById(R.id.viewPager);
        // AutoPlay turns alwaysShowText on.
        assertTrue(review.alwaysShowText);
        assertEquals(0, pager.getCurrentItem());
        // With no input, the pager moves from page 0 to page 1, and the second word, "friend", is
        // the last text spoken.
        waitFor(() -> pager.getCurrentItem() == 1);
        assertEquals("friend", shadowOf(engine).getLastSpokenText());
    }

    /** The cafe's list that shows count items, laid out tall enough for all of them. */
    private static RecyclerView shownStream(ViewPager pager, int count) {
        // One-element array, because the polling lambda cannot assign a local variable.
        final RecyclerView[] shown = new RecyclerView[1];
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                RecyclerView list = (RecyclerView) pager.getChildAt(i).findViewById(R.id.rvCafe);
                // The pager keeps several pages alive, so the list is picked by item count. If two
                // pages have the same count, the first child found wins.
                if (list.getAdapter() != null && list.getAdapter().getItemCount() == count) {
                    shown[0] = list;
                    return true;
                }
            }
            return false;
        });
        // Exact 1000x5000 bounds give every item a child view, so getChildAt works for each row.
        shown[0].measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        shown[0].layout(0, 0, 1000, 5000);
        return shown[0];
    }

    @Test
    public void cafeListsTheStreamAndOpensEachKindOfItem() throws Exception {
        user = signedInGuest();
        CafeActivity cafe = Robolectric.buildActivity(CafeActivity.class).setup().get();
        RecyclerView tabs = (RecyclerView) cafe.findViewById(R.id.rvTabBar);
        // Polls until the tab bar has 4 tabs. The pager then opens on index 3, whose stream shows
        // 3 items.
        waitFor(() -> tabs.getAdapter() != null && tabs.getAdapter().getItemCount() == 4);
        ViewPager pager = (ViewPager) cafe.findViewById(R.id.viewPager);
        assertEquals(3, pager.getCurrentItem());
        RecyclerView stream = shownStream(pager, 3);
        assertEquals("Tips", ((TextView) stream.getChildAt(0).findViewById(R.id.tvCategory)).getText().toString());
        // Showing the stream stores the expected value under "lastSeenCafeTime".
        assertEquals(1530000000000L, com.taldetia.college.common.PreferenceHelper.getLong(context(), "lastSeenCafeTime", 0));

        // Each getNextStartedActivity call takes the intent of the click just before it, which
        // pairs the three rows with photo, audio and video in that order.
        stream.getChildAt(0).findViewById(R.id.panelCard).performClick();
        Intent photo = shadowOf(cafe).getNextStartedActivity();
        stream.getChildAt(1).findViewById(R.id.panelCard).performClick();
        Intent audio = shadowOf(cafe).getNextStartedActivity();
        stream.getChildAt(2).findViewById(R.id.panelCard).performClick();
        Intent videoIntent = shadowOf(cafe).getNextStartedActivity();

        assertEquals(backend.media("cafe_photo.png"), photo.getStringExtra(ResponseField.image_url.name()));
        PhotoViewActivity photoView = start(PhotoViewActivity.class, photo);
        // The cafe photo screen shows its description.
        assertEquals(View.VISIBLE, photoView.findViewById(R.id.tvDescription).getVisibility());
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        assertEquals("A short song", new JSONObject(audio.getStringExtra(ResponseField.media.name())).getString("name"));
        VideoPlayerActivity video = start(VideoPlayerActivity.class, videoIntent);
        // A cafe video shows the cafe panel and category and hides the download button. It plays
        // the media URL of lesson_video.mp4.
        assertEquals(View.VISIBLE, video.findViewById(R.id.panelCafe).getVisibility());
        assertEquals("Stories", ((TextView) video.findViewById(R.id.tvCategory)).getText().toString());
        assertEquals(View.GONE, video.findViewById(R.id.btnDownload).getVisibility());
        SharifPlayerView playerView = (SharifPlayerView) video.findViewById(R.id.jc_video);
        play(playerView);
        assertEquals(Uri.parse(backend.media("lesson_video.mp4")), player(playerView).getCurrentMediaItem().playbackProperties.uri);

        // a category page lists only its items
        pager.setCurrentItem(0);
        // Page 0 is one category, expected to list 1 item. shownStream fails through waitFor if no
        // page shows that count.
        shownStream(pager, 1);
    }

    @Test
    public void cafeQuestionIsSentToTheAdviser() throws Exception {
        user = signedInGuest();
        CafeActivity cafe = Robolectric.buildActivity(CafeActivity.class).setup().get();
        cafe.findViewById(R.id.fabFaq).performClick();
        AdviserQuestionActivity faq = start(AdviserQuestionActivity.class, shadowOf(cafe).getNextStartedActivity());
        RecyclerView list = (RecyclerView) faq.findViewById(R.id.recyclerView);
        // One question exists before sending.
        waitFor(() -> list.getAdapter().getItemCount() == 1);

        ((TextView) faq.findViewById(R.id.txtQuestion)).setText("How do I download a video?");
        faq.findViewById(R.id.btnSend).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        // After a send the field is cleared, the list grows to 2, and the backend returns the new
        // question as the second result.
        assertEquals("", ((TextView) faq.findViewById(R.id.txtQuestion)).getText().toString());
        assertEquals("How do I download a video?", getJson("/v1/faq/list").getJSONArray("results").getJSONObject(1).getString("question"));
    }

    @Test
    public void audioPlayerPlaysPausesAndSeeks() throws Exception {
        user = signedInGuest();
        // The second item of content stream 1 is the audio item.
        JSONObject media = getJson("/v2/content_stream/1").getJSONArray("result").getJSONObject(1);
        // Registers the URL with ShadowMediaPlayer as 600000 ms long with no preparation delay.
        // Without this entry the shadow has no media to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media.getString("url")), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Intent intent = new Intent(context(), AudioPlayerActivity.class).putExtra(ResponseField.media.name(), media.toString());
        AudioPlayerActivity audio = Robolectric.buildActivity(AudioPlayerActivity.class, intent).create().start().resume().get();
        assertEquals("A short song", ((TextView) audio.findViewById(R.id.tvName)).getText().toString());

        android.widget.SeekBar seekBar = (android.widget.SeekBar) audio.findViewById(R.id.seekBar);
        TextView time = (TextView) audio.findViewById(R.id.tvTime);
        android.widget.ImageView playButton = (android.widget.ImageView) audio.findViewById(R.id.btnPlay);
        // The seek bar's maximum is the duration in ms. The pause icon shows while playing, and a
        // click switches it to play.
        waitFor(() -> seekBar.getMax() == 600000);
        assertEquals(R.drawable.ic_pause, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        playButton.performClick();
        assertEquals(R.drawable.ic_play, shadowOf(playButton.getDrawable()).getCreatedFromResId());
        // Simulates a user seek to 63000 ms. 63 s is 1:03 and 600000 ms is 10:00, so the label
        // reads 1:03 / 10:00 in Persian digits.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 63000, true);
        waitFor(() -> time.getText().toString().equals("۱:۰۳ / ۱۰:۰۰"));
    }

    @Test
    public void unitMediaOpenLikeTheCafe() throws Exception {
        user = signedInGuest();
        Intent intent = new Intent(context(), CollegePlusActivity.class).putExtra(ResponseField.unit_id.name(), 11L);
        CollegePlusActivity media = Robolectric.buildActivity(CollegePlusActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) media.findViewById(R.id.recyclerView);
        // Waits for both the 3 adapter items and 3 laid-out child views before the rows are
        // clicked.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        assertEquals(View.GONE, media.findViewById(R.id.panelNoData).getVisibility());

        list.getChildAt(1).performClick();
        Intent audio = shadowOf(media).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), audio.getComponent().getClassName());
        list.getChildAt(2).performClick();
        Intent video = shadowOf(media).getNextStartedActivity();
        // The video's intent carries the item's JSON under ResponseField.object.
        assertTrue(video.getStringExtra(ResponseField.object.name()).contains("lesson_video.mp4"));
    }

    @Test
    public void webViewShowsThePageAndGoesBack() throws Exception {
        Intent intent = new Intent(context(), WebViewActivity.class).putExtra(ParamKey.Url.name(), backend.baseUrl() + "/pages/about");
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        WebView webView = (WebView) page.findViewById(R.id.wvContent);
        // The page is loaded from the Url extra unchanged.
        assertEquals(backend.baseUrl() + "/pages/about", shadowOf(webView).getLastLoadedUrl());
        // With nothing to go back to in the web view, back finishes the activity.
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    /** Waits until the player is ready or done (or fails) and checks it reported no error. */
    private static void assertPlays(Player player) {
        // An error also ends the wait, so a failing player is reported by the assertion instead of
        // waiting out the timeout.
        waitFor(() -> player.getPlayerError() != null || player.getPlaybackState() == Player.STATE_READY
                || player.getPlaybackState() == Player.STATE_ENDED);
        assertNull(player.getPlayerError());
    }

    @Test
    public void theDrawersHelpPlaysTheTutorialVideoFromTheServer() throws Exception {
        // Writes a profile from backend.newUser(false) and level 1 straight into preferences, so
        // MainActivity opens already signed in.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("userProfile", backend.newUser(false).toString()).putInt("level", 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView drawer = (ListView) main.findViewById(R.id.lvDrawer);
        // drawerPosition turns drawer item 5 into the list position that is clicked.
        int help = drawerPosition(main, 5);
        drawer.performItemClick(null, help, help);
        TutorialListActivity tutorials = start(TutorialListActivity.class, shadowOf(main).getNextStartedActivity());
        tutorials.findViewById(R.id.btnTutorialVideo).performClick();

        TutorialVideoActivity tutorial = start(TutorialVideoActivity.class, shadowOf(tutorials).getNextStartedActivity());
        SharifPlayerView playerView = (SharifPlayerView) tutorial.findViewById(R.id.player_view);
        play(playerView);
        // The tutorial streams the master.m3u8 playlist of video 2400.
        assertEquals(Uri.parse(backend.baseUrl() + "/video/stream/2400/master.m3u8"), player(playerView).getCurrentMediaItem().playbackProperties.uri);
        assertPlays(player(playerView));
    }

    @Test
    public void certificateTutorialStreamsItsVideoAndOffersThePurchase() {
        // No fetch follows, so the returned profile is not kept.
        signedInGuest();
        CertificateTutorialVideoActivity tutorial = Robolectric.buildActivity(CertificateTutorialVideoActivity.class).setup().get();
        SharifPlayerView playerView = (SharifPlayerView) tutorial.findViewById(R.id.player_view);
        play(playerView);
        assertEquals(Uri.parse(backend.baseUrl() + "/video/stream/4043/master.m3u8"), player(playerView).getCurrentMediaItem().playbackProperties.uri);
        assertPlays(player(playerView));

        tutorial.findViewById(R.id.btnPurchase).performClick();
        Intent next = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), next.getComponent().getClassName());
        // Purchase opens authentication at page position 1.
        assertEquals(1, next.getIntExtra(ParamKey.PagePosition.name(), 0));
    }

    @Test
    public void theUnitsIntroVideoPlaysInTheDialogPlayer() throws Exception {
        signedInGuest();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView units = ((com.taldetia.galleryview.GalleryView) main.findViewById(R.id.galleryView)).getRecyclerView();
        // Polls until the first unit has a view holder, then polls again after the click until the
        // sessions panel is visible.
        waitFor(() -> units.getAdapter() != null && units.findViewHolderForAdapterPosition(0) != null);
        units.findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> main.findViewById(R.id.panelSessions).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.ivPlay).performClick();

        VideoPlayerDialogActivity dialog = start(VideoPlayerDialogActivity.class, shadowOf(main).getNextStartedActivity());
        SharifPlayerView playerView = (SharifPlayerView) dialog.findViewById(R.id.player_view);
        play(playerView);
        String url = player(playerView).getCurrentMediaItem().playbackProperties.uri.toString();
        // The URL is only checked for its prefix. The backend log showing a GET of its path proves
        // the player actually fetched it.
        assertTrue(url.startsWith(backend.baseUrl() + "/video/stream/"));
        waitFor(() -> backend.log.contains("GET " + Uri.parse(url).getPath()));

        // a bare link instead of the video's JSON closes the dialog
        Intent bare = new Intent(main, VideoPlayerDialogActivity.class).putExtra(ResponseField.video_url.name(), backend.baseUrl() + "/intro.mp4");
        // A plain URL string instead of the video's JSON makes the dialog finish.
        VideoPlayerDialogActivity closed = Robolectric.buildActivity(VideoPlayerDialogActivity.class, bare).setup().destroy().get();
        assertTrue(closed.isFinishing());
    }
}
