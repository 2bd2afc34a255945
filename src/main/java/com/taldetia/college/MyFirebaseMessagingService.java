/*
 * Turns each incoming push message into a system notification and reports its delivery.
 * onMessageReceived logs the payload and calls showNotification inside a catch-all.
 * showNotification reads options from the data map, picks the tap target by the "type" value, and
 * builds the notification. With an image or thumbnail URL, an ImageDownloadTask fetches the bitmap
 * and posts the notification later; otherwise it is posted at once. reportDelivery then sends the
 * token and the notification id to the server. notificationId and notificationBuilder hold
 * per-message state on the service, which each download task copies when it is created.
 */
package com.taldetia.college;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.gson.Gson;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldetia.college.Data.VideoItem;
import com.taldetia.college.common.ApiClient;
import com.taldetia.college.common.AppConfig;
import com.taldetia.college.common.CommonUtils;
import com.taldetia.college.common.ParamKey;
import com.taldetia.college.common.ResponseField;
import com.taldetia.college.common.ServerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Id of the message being handled, taken from the "id" data field or drawn at random from
     * 0..9998. It is reused as the notify id, the PendingIntent request code and the delivery
     * report value.
     */
    int notificationId;
    /**
     * Builder for the message being handled; the next message replaces it.
     */
    NotificationCompat.Builder notificationBuilder;
    NotificationManager notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d("MyFirebaseMsgService", "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Any exception while building, such as a non-numeric "id" or a "bgColor" that
        // Color.parseColor rejects, is logged and drops the notification. The delivery report is
        // skipped as well, because it runs at the end of showNotification.
        try {
            showNotification(remoteMessage);
        } catch (Exception e) {
            Log.e("Varzeshgah", e.toString());
        }
    }


    private void showNotification(RemoteMessage remoteMessage) {
        String imageUrl = "";
        String bgColor = "#000000";
        String type = "";
        String data = "";
        String thumbnailUrl = "";
        Boolean enableSound = false;
        Boolean enableVibrate = false;
        // Two messages that end up with the same id share one slot, so notify replaces the earlier
        // notification.
        notificationId = new Random().nextInt(9999);

        if (remoteMessage.getData().get("id") != null) {
            notificationId = Integer.valueOf(remoteMessage.getData().get("id"));
        }

        if (remoteMessage.getData().get("imageUrl") != null) {
            imageUrl = remoteMessage.getData().get("imageUrl");
        }

        if (remoteMessage.getData().get("thumbnailUrl") != null) {
            thumbnailUrl = remoteMessage.getData().get("thumbnailUrl");
        }

        if (remoteMessage.getData().get("bgColor") != null) {
            bgColor = remoteMessage.getData().get("bgColor");
        }

        if (remoteMessage.getData().get("type") != null) {
            type = remoteMessage.getData().get("type");
        }

        if (remoteMessage.getData().get("data") != null) {
            data = remoteMessage.getData().get("data");
        }

        if (remoteMessage.getData().get("enableSound") != null) {
            enableSound = Boolean.valueOf(remoteMessage.getData().get("enableSound"));
        }

        if (remoteMessage.getData().get("enableVibrate") != null) {
            enableVibrate = Boolean.valueOf(remoteMessage.getData().get("enableVibrate"));
        }

        // The splash screen is the default target, which the type branches below replace. "web"
        // passes data as the Url extra to WebViewActivity, and "browser" opens data as a URI in an
        // outside viewer. "ticket_answered" opens the chat with unit_id 0 and data parsed as a
        // long ticket id; any other type keeps the splash.
        Intent intent = new Intent(this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (type.equals("video")) {
            // For "video", data is the video URL; title and body come straight from the payload,
            // and the item travels as JSON under the object extra.
            VideoItem videoItem = new VideoItem();
            videoItem.setVideoUrl(data);
            videoItem.setImageUrl(imageUrl);
            videoItem.setTitle(remoteMessage.getData().get("title"));
            videoItem.setDescription(remoteMessage.getData().get("body"));
            intent = new Intent(this, VideoPlayerActivity.class);
            String serverData = new Gson().toJson(videoItem);
            intent.putExtra(ResponseField.object.name(), serverData);
        } else if (type.equals("web")) {
            intent = new Intent(this, WebViewActivity.class);
            intent.putExtra(ParamKey.Url.name(), data);
        } else if (type.equals("browser")) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(data));
        } else if (type.equals("ticket_answered")) {
            intent = new Intent(this, TeacherChatActivity.class);
            intent.putExtra(ResponseField.unit_id.name(), 0);
            intent.putExtra(ResponseField.ticket.name(), CommonUtils.parseLongOrDefault(data));
        }

        // Every target, including the browser intent, carries the notification id.
        intent.putExtra(ResponseField.notificationId.name(), notificationId);

        // The notification id is the request code, so each notification keeps its own extras, and
        // FLAG_ONE_SHOT lets the intent be sent only once.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT);

        // For "payment", tapping launches a stack of three activities, with the last one on top.
        // That last one is AuthenticationActivity at page 1, with data as the discount code. Since
        // "payment" matches none of the branches above, the bottom of the stack is the splash
        // intent.
        if (type.equals("payment")) {
            Intent nationalCodeIntent = new Intent(this, AuthenticationActivity.class);
            nationalCodeIntent.putExtra(ParamKey.PagePosition.name(), 1);
            nationalCodeIntent.putExtra(ParamKey.discountCode.name(), data);
            pendingIntent = PendingIntent.getActivities(this, notificationId,
                    new Intent[]{intent, new Intent(this, MainActivity.class), nationalCodeIntent},
                    PendingIntent.FLAG_ONE_SHOT);
        }

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_notify_icon)
                .setContentTitle(remoteMessage.getData().get("title"))
                .setContentText(remoteMessage.getData().get("body"))
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteMessage.getData().get("body")))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);

        // The first value is the wait before vibrating; after it come vibrate, pause, vibrate,
        // pause, each 500 ms.
        if (enableVibrate)
            notificationBuilder.setVibrate(new long[]{500, 500, 500, 500, 500});
        if (enableSound)
            notificationBuilder.setSound(defaultSoundUri);
        // The "#000000" default doubles as "no colour", so a payload asking for pure black also
        // leaves the colour unset.
        if (!bgColor.equals("#000000"))
            notificationBuilder.setColor(Color.parseColor(bgColor));


        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // An image URL takes precedence and becomes both the large icon and a big picture. A
        // thumbnail becomes only the large icon. With neither, the notification is posted
        // immediately.
        if (!imageUrl.equals("")) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(this, imageUrl, false);
            // The task reads the URL from its constructor and ignores its arguments, so an empty
            // array is enough.
            imageDownloadTask.execute(new String[0]);
        } else if (!thumbnailUrl.equals("")) {
            ImageDownloadTask imageDownloadTask = new ImageDownloadTask(this, thumbnailUrl, true);
            imageDownloadTask.execute(new String[0]);
        } else {
            notificationManager.notify(notificationId, notificationBuilder.build());
        }

        // The delivery is reported as soon as the build path finishes, before any image download
        // completes.
        reportDelivery();
    }

    /**
     * Skips the report when no token is available yet. Otherwise it sends the token and the
     * current notificationId in the background and ignores the reply.
     */
    private void reportDelivery() {
        if (FirebaseInstanceId.getInstance() == null || FirebaseInstanceId.getInstance().getToken() == null)
            return;

        String token = FirebaseInstanceId.getInstance().getToken();
        ApiClient.ResponseCallback callback = new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(ServerResponse response) {

            }
        };

        ContentValues contentValues = new ContentValues();
        contentValues.put(ResponseField.token.name(), token);
        contentValues.put(ResponseField.push_message.name(), notificationId);

        ApiClient.sendInBackground(getBaseContext(), AppConfig.ApiEndpoints.PUSH_DELIVERED, contentValues, callback);
    }


    /**
     * Downloads one image off the main thread. When done it posts the builder and id that the
     * service held when the task was made, so a later push cannot replace them.
     */
    public class ImageDownloadTask extends AsyncTask {
        private Context context;
        private String url;
        private boolean isThumbnail;
        private NotificationCompat.Builder builder = notificationBuilder;
        private int id = notificationId;

        @Override
        protected Object doInBackground(Object[] urls) {
            return downloadBitmap((String[])urls);
        }

        @Override
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void onPostExecute(Object result) {
            showImageNotification((Bitmap) result);
        }

        public ImageDownloadTask(Context context, String content, boolean isThumbnail) {
            this.context = context;
            this.url = content;
            this.isThumbnail = isThumbnail;
        }

        /**
         * Reads the url field rather than its arguments. It returns null on a malformed URL, an
         * I/O failure or undecodable data, and closes the stream and disconnects on every path.
         * onPostExecute still posts the notification with whatever bitmap came back.
         */
        protected Bitmap downloadBitmap(String... urls) {
            try {
                URL uri = new URL(url);
                // Creating an http connection to communicate with url
                HttpURLConnection urlConnection = (HttpURLConnection) uri.openConnection();
                try {
                    // Connecting to url
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    // Reading data from url
                    InputStream iStream = urlConnection.getInputStream();
                    try {
                        // Creating a bitmap from the stream returned from the url
                        return BitmapFactory.decodeStream(iStream);
                    } finally {
                        try {
                            iStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                } finally {
                    urlConnection.disconnect();
                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        // Showing bitmap in the notification
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        protected void showImageNotification(Bitmap result) {
            super.onPostExecute(result);

            // Large icon, plus a big picture style unless the image is a thumbnail
            builder.setLargeIcon(result);

            // A thumbnail keeps the BigTextStyle the service already set, so the body text stays
            // expandable.
            if(!isThumbnail) {
                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle().bigPicture(result);
                builder.setStyle(bigPictureStyle);
            }

            // Showing the notification
            notificationManager.notify(id, builder.build());
        }
    }
}
