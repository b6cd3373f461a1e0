/*
 * Builds and posts one notification from a JSON push payload. show turns the payload into a
 * StandardCreative, finds or creates a channel, chooses the Android id, and sets up a
 * NotificationCompat builder. The builder's content, delete and button intents all point at
 * ActionReceiver and carry a shared bundle of extras. The payload type then chooses the expanded
 * layout. Each PendingIntent comes from actionIntent, which derives a separate request code for
 * each action, link and button. show reads the payload field directly, so setPayload has to come
 * before it.
 */
package coordinator;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import app.R;
import app.cache.ImageLoader;
import app.coordinator.SdkHelper;
import app.coordinator.StandardCreative;
import app.notification.ChannelRegistry;
import com.minevel.aiqua.sdk.NotificationJobIntentService;

import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one push notification for its payload type: "basic" (and the copyText / fetchEmail /
 * fetchPhone quick actions, which are basic notifications with a click action), "banner" (big
 * picture), "carousel" / "slider" (one frame with previous/next buttons), "animation" (one frame)
 * and text only when the network type does not fit. Clicks, buttons and dismissal come back to
 * NotificationJobIntentService through {@link ActionReceiver}. An image that cannot be loaded
 * makes show() throw, so the caller can fall back to a text notification.
 */
public final class PushNotification {
    /** Id of the SDK's notification; a "pileUp" push uses its own notificationId instead. */
    public static final int DEFAULT_ANDROID_ID = 281739;

    private final Context context;
    private final String type;
    /**
     * A private copy set by setPayload. show and its helpers read it for values StandardCreative
     * does not carry, such as "contentImageUrl", "iconImage", "pos" and the carousel items.
     */
    private JSONObject payload;
    /**
     * May stay null; source() then uses payload instead.
     */
    private JSONObject originalPayload;

    public PushNotification(Context context, String type) {
        this.context = context;
        // A null type becomes "basic". Like any type not matched in show, it gets the plain
        // BigTextStyle layout.
        this.type = type == null ? "basic" : type;
    }

    /** Keeps a copy, so later changes to the caller's object do not reach this notification. */
    public void setPayload(JSONObject payload) throws JSONException {
        this.payload = new JSONObject(payload.toString());
    }

    /** The whole carousel/slider payload a frame was cut from. */
    public void setOriginalPayload(JSONObject originalPayload) {
        this.originalPayload = originalPayload;
    }

    public void show() throws IOException, JSONException {
        StandardCreative creative = new StandardCreative(payload);
        ChannelRegistry registry = ChannelRegistry.getInstance(context);

        String channelId = SdkHelper.resolveChannelId(payload);
        String sdkChannelId = null;
        if (channelId == null) {
            // A channel is made for each notificationId under the SDK prefix; for example,
            // notificationId 42 gives SDK_CHANNEL_PREFIX + "42". The builder then uses the id that
            // createChannel returns.
            sdkChannelId = ChannelRegistry.SDK_CHANNEL_PREFIX + creative.notificationId;
            channelId = registry.createChannel(sdkChannelId, appName(), creative.headsUp);
        }
        // Without pileUp, every push shares DEFAULT_ANDROID_ID, so a new push replaces the one on
        // screen. With pileUp, the long notificationId is cast to int, which keeps its low 32
        // bits.
        int androidId = creative.pileUp ? (int) creative.notificationId : DEFAULT_ANDROID_ID;
        Bundle extras = baseExtras(creative, androidId, sdkChannelId);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon())
                .setContentTitle(creative.title)
                .setContentText(creative.message)
                .setAutoCancel(true)
                .setPriority(creative.headsUp ? NotificationCompat.PRIORITY_HIGH : NotificationCompat.PRIORITY_DEFAULT)
                .setDeleteIntent(actionIntent("notification_deleted", extras, null, androidId));
        if (!creative.subText.isEmpty()) {
            builder.setSubText(creative.subText);
        }
        if (!creative.accentColor.isEmpty()) {
            try {
                // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB"; anything else throws
                // the IllegalArgumentException caught below.
                builder.setColor(Color.parseColor(creative.accentColor));
            } catch (IllegalArgumentException e) {
                // An unreadable colour keeps the system's.
            }
        }

        // The quick-action flags go only on this copy for the content click, so the delete intent
        // and the buttons, which are built from extras, do not carry them.
        Bundle clickExtras = new Bundle(extras);
        addQuickAction(clickExtras);
        builder.setContentIntent(actionIntent(
                "notification_clicked", clickExtras, creative.deepLink.isEmpty() ? null : creative.deepLink, androidId));
        addActionButtons(builder, creative, extras, androidId);

        // An incompatible network type leaves only the text.
        if (!creative.compatibleNetworkType) {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(creative.message));
        } else if ("banner".equalsIgnoreCase(type)) {
            // A banner prefers bigImageUrl and falls back to imageUrl. Only this picture must
            // load; a large icon that fails to load is just left out.
            String url = creative.bigImageUrl.isEmpty() ? creative.imageUrl : creative.bigImageUrl;
            builder.setLargeIcon(optionalBitmap(iconUrl(creative)));
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(requireBitmap(url))
                    .setSummaryText(creative.message));
        } else if ("animation".equalsIgnoreCase(type)) {
            builder.setOnlyAlertOnce(true);
            // An animation frame takes its image from "contentImageUrl" in the raw payload, not
            // from the creative.
            builder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(requireBitmap(payload.optString("contentImageUrl")))
                    .setSummaryText(creative.message));
        } else if ("carousel".equalsIgnoreCase(type) || "slider".equalsIgnoreCase(type)) {
            builder.setOnlyAlertOnce(true);
            builder.setLargeIcon(optionalBitmap(iconUrl(creative)));
            builder.setCustomBigContentView(carouselView(creative, extras, androidId));
        } else {
            builder.setLargeIcon(optionalBitmap(iconUrl(creative)));
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(creative.message));
        }

        Notification notification = builder.build();
        // Posting under the same androidId replaces the earlier notification, which is how
        // carousel and animation frames update in place.
        registry.notify(androidId, notification);
    }

    private Bundle baseExtras(StandardCreative creative, int androidId, String sdkChannelId) throws JSONException {
        Bundle extras = new Bundle();
        extras.putLong("notificationId", creative.notificationId);
        // NotificationJobIntentService and QuickReplyActivity read this back to cancel exactly
        // this notification.
        extras.putInt("androidNotificationId", androidId);
        if (sdkChannelId != null) {
            // Set only for a channel this class created, never for one the payload named.
            extras.putString("androidNotificationChannelId", sdkChannelId);
        }
        extras.putString("title", creative.title);
        extras.putString("message", creative.message);
        extras.putBoolean("poll", creative.poll);
        if (creative.qgPayload != null) {
            // The nested qgPayload is flattened through toBundle, so copyText can later find
            // "qgTextToCopy" in it.
            extras.putBundle("qgPayload", toBundle(creative.qgPayload));
        }
        return extras;
    }

    /** copyText copies qgPayload's "qgTextToCopy", fetchEmail/fetchPhone open QuickReplyActivity. */
    private void addQuickAction(Bundle extras) {
        // A missing "persistent" key counts as false.
        boolean persistent = payload.optBoolean("persistent", false);
        if ("copyText".equalsIgnoreCase(type)) {
            extras.putBoolean("copyCode", true);
            extras.putBoolean("copyPersistent", persistent);
        } else if ("fetchEmail".equalsIgnoreCase(type)) {
            extras.putBoolean("shareEmail", true);
            extras.putBoolean("shareEmailPersistent", persistent);
        } else if ("fetchPhone".equalsIgnoreCase(type)) {
            // fetchPhone gets no persistent flag.
            extras.putBoolean("sharePhoneNumber", true);
        }
    }

    /** Buttons from "actions": [{"actionId", "title", "deepLink"}], at most three. */
    private void addActionButtons(NotificationCompat.Builder builder, StandardCreative creative,
                                  Bundle extras, int androidId) {
        JSONArray actions = creative.actions;
        if (actions == null) {
            return;
        }
        // At most the first three entries are read, and a null entry still uses up one of the
        // three places, so such an entry can leave fewer than three buttons.
        for (int i = 0; i < actions.length() && i < 3; i++) {
            JSONObject action = actions.optJSONObject(i);
            if (action == null) {
                continue;
            }
            Bundle actionExtras = new Bundle(extras);
            // A missing actionId becomes the index, so a second action without one gets "1". The
            // actionId is also part of the request code, which keeps each button's PendingIntent
            // separate.
            actionExtras.putString("actionId", action.optString("actionId", String.valueOf(i)));
            String deepLink = action.optString("deepLink", "");
            builder.addAction(0, action.optString("title", ""),
                    actionIntent("actionClicked", actionExtras, deepLink.isEmpty() ? null : deepLink, androidId));
        }
    }

    /**
     * One frame: the payload holds the frame's items under its type (three for a carousel, one for
     * a slider), starting at "pos"; the buttons ask NotificationJobIntentService for the
     * neighbouring frames.
     */
    private RemoteViews carouselView(StandardCreative creative, Bundle extras, int androidId) throws IOException {
        // The items sit under a key equal to the type, for example "carousel": [...].
        JSONArray items = payload.optJSONArray(type);
        if (items == null || items.length() == 0) {
            // Thrown as IOException so the caller falls back to text, the same as for an image
            // that cannot be loaded.
            throw new IOException("no " + type + " items");
        }
        int pos = payload.optInt("pos", 0);
        boolean v2 = payload.optBoolean("isCarouselV2", false);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.push_notification_carousel);

        JSONObject first = items.optJSONObject(0);
        String title = creative.title;
        String message = creative.message;
        // Only a V2 carousel takes its texts from the first item; a key the item lacks keeps the
        // creative's text.
        if (v2 && first != null) {
            title = first.optString("title", title);
            message = first.optString("message", message);
        }
        views.setTextViewText(R.id.push_title, title);
        views.setTextViewText(R.id.push_message, message);

        int[] imageIds = {R.id.push_image, R.id.push_image_second, R.id.push_image_third};
        for (int i = 0; i < imageIds.length; i++) {
            // Image slots beyond the number of items are hidden, so a slider with one item shows
            // only the first slot.
            JSONObject item = i < items.length() ? items.optJSONObject(i) : null;
            if (item == null) {
                views.setViewVisibility(imageIds[i], View.GONE);
                continue;
            }
            String image = item.optString("image", "");
            // Only the first image must load. A later image that fails leaves its slot without a
            // bitmap instead of making show throw.
            Bitmap bitmap = i == 0 ? requireBitmap(image) : optionalBitmap(image);
            views.setImageViewBitmap(imageIds[i], bitmap);
            // Each image carries its own link, so the request codes differ and clicks on different
            // images do not replace each other.
            views.setOnClickPendingIntent(imageIds[i],
                    actionIntent("notification_clicked", extras, itemClickLink(item), androidId));
        }

        views.setOnClickPendingIntent(R.id.push_prev,
                actionIntent("notification_browsed", extras, browseLink("prev", pos - 1), androidId));
        views.setOnClickPendingIntent(R.id.push_next,
                actionIntent("notification_browsed", extras, browseLink("next", pos + 1), androidId));
        return views;
    }

    private String itemClickLink(JSONObject item) {
        Uri.Builder link = new Uri.Builder()
                .scheme("notify")
                .authority("click")
                .appendQueryParameter("deepLink", item.optString("deepLink", "home"))
                .appendQueryParameter("pos", String.valueOf(item.optInt("pos", 0)))
                .appendQueryParameter("type", type)
                .appendQueryParameter("image", item.optString("image", ""))
                .appendQueryParameter("closeNotificationOnItemClick",
                        String.valueOf(source().optBoolean("closeNotificationOnItemClick", false)));
        if (item.has("title")) {
            link.appendQueryParameter("title", item.optString("title"));
        }
        if (item.has("message")) {
            link.appendQueryParameter("message", item.optString("message"));
        }
        return link.build().toString();
    }

    private static String browseLink(String direction, int pos) {
        return new Uri.Builder()
                .scheme("notify")
                .authority(direction)
                .appendQueryParameter("pos", String.valueOf(pos))
                .build().toString();
    }

    private JSONObject source() {
        return originalPayload != null ? originalPayload : payload;
    }

    private String iconUrl(StandardCreative creative) {
        String icon = payload.optString("iconImage", "");
        // An empty or missing "iconImage" falls back to the creative's imageUrl.
        return icon.isEmpty() ? creative.imageUrl : icon;
    }

    private PendingIntent actionIntent(String action, Bundle extras, String deepLink, int androidId) {
        Intent intent = new Intent(context, ActionReceiver.class);
        intent.setAction(action);
        intent.putExtras(extras);
        if (deepLink != null) {
            intent.putExtra("deepLink", deepLink);
        }
        // Extras are not part of a PendingIntent's identity, so the request code tells them apart.
        int requestCode = (action + "|" + deepLink + "|" + androidId + "|" + extras.getString("actionId")).hashCode();
        // With FLAG_UPDATE_CURRENT, an existing PendingIntent with the same request code gets
        // these new extras. FLAG_IMMUTABLE is added from API 23 on, the first level that has it.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getBroadcast(context, requestCode, intent, flags);
    }

    private Bitmap requireBitmap(String url) throws IOException {
        Bitmap bitmap = optionalBitmap(url);
        if (bitmap == null) {
            // Turning the missing bitmap into an IOException is what lets the caller fall back to
            // a text notification.
            throw new IOException("image not loaded: " + url);
        }
        return bitmap;
    }

    private Bitmap optionalBitmap(String url) {
        if (url == null || url.isEmpty()) {
            // A null or empty URL gives null without trying to load anything.
            return null;
        }
        return ImageLoader.getBitmap(context, url);
    }

    private int smallIcon() {
        int icon = context.getApplicationInfo().icon;
        // An app that declares no icon gets the system info icon, so the builder always has a
        // small icon.
        return icon != 0 ? icon : android.R.drawable.ic_dialog_info;
    }

    private String appName() {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    /**
     * Booleans, ints, longs and doubles keep their types, JSON null is dropped, and anything else
     * is stored as its text. For example, {"a":1,"b":null,"c":[1]} gives int a=1, no b, and the
     * string c="[1]".
     */
    private static Bundle toBundle(JSONObject json) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value != JSONObject.NULL) {
                bundle.putString(key, String.valueOf(value));
            }
        }
        return bundle;
    }

    /**
     * Receives the notification's clicks, buttons and dismissal and hands them to
     * NotificationJobIntentService, which does the work off the main thread.
     */
    public static final class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Intent work = new Intent(context, NotificationJobIntentService.class);
            // The action string is copied unchanged, so the service can tell a click, a button,
            // browsing and a dismissal apart.
            work.setAction(intent.getAction());
            if (intent.getExtras() != null) {
                work.putExtras(intent.getExtras());
            }
            // All work, including deep links and the next carousel frames, happens in the service
            // and not in this receiver.
            NotificationJobIntentService.enqueueIntent(context, work);
        }
    }
}
