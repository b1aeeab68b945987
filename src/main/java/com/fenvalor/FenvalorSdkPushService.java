/*
 * Turns Firebase data messages into Android notifications and handles what happens when the user
 * taps them. onMessageReceived copies the data map into a Bundle and tags it with a random
 * notification id. Unless the payload marks the push as silent, it hands the Bundle to
 * showSimpleNotification, which picks a renderer by the "template" value and falls back to the
 * basic renderer on older platforms or on any exception. Each renderer attaches a delete intent
 * aimed at FenvalorCancelReceiver and a content intent from createContentIntent, then posts under
 * the Bundle's id. On a tap, openNotification resolves a target URL from the extras, records a
 * rating event for the rating template, launches the app or the URL, fires the tracking and opened
 * hooks, and cancels the notification. The extras Bundle is shared and mutated along the way
 * (button URL, carousel URL, request codes), so the order of key writes and intent creation
 * decides which values each PendingIntent captures.
 */
package com.fenvalor;

import apicompat.ChannelHelper;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fenvalor.PushTemplate.Constants;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class FenvalorSdkPushService extends FirebaseMessagingService {

    /**
     * Logs at debug level; only the carousel renderer writes through it, for the slide count and
     * each resolved image URI.
     */
    private static final Logger logger = Logger.with(FenvalorSdk.LogLevel.DEBUG);
    /**
     * Every builder in this class posts to this channel id, while the NotificationChannel objects
     * themselves come from ChannelHelper, which sets their ids.
     */
    private static final String channelId = "fenvalor_push";

    /**
     * One shared Gson instance parses the action button JSON and the carousel settings for every
     * render.
     */
    static Gson gson = new Gson();

    private static final String URL = "URL";
    private static final String OPEN_URL = "url";
    private static final String OPEN_ACTION = "Open";

    /**
     * Threshold for switching the basic renderer to BigTextStyle: a body of 49 or more characters
     * expands, a 48-character body does not.
     */
    private static final int EXPANDED_TEXT_LENGTH = 49;

    /**
     * Zero is what Resources.getIdentifier returns for no match, so the icon and sound lookups use
     * it for "not found" as well.
     */
    private static final int RESOURCE_NOT_FOUND = 0;

    private static Class<? extends Activity> callbackClass;

    static Integer defaultNotificationIcon = R.drawable.ic_bell_white_24dp;
    static Integer defaultNotificationIconColor = 0x333333;

    /**
     * Delegates straight to the static renderer, so the same permission check and template
     * dispatch apply to callers that hold an extras Bundle without a RemoteMessage.
     */
    public void handleNotification(Context context, Bundle extras) {
        showSimpleNotification(context, extras);
    }

    @Override
    public void onNewToken(@NonNull String s) {
        // Only logs the refreshed token; nothing here stores it or sends it anywhere.
        Log.d("token", s);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Messages with an empty data map are ignored here, so nothing is posted and no handler
        // fires.
        if(remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            // The Bundle is built before the pushId check and already carries the random
            // notification id that the renderers and openNotification read later.
            Bundle extras = getBundle(data);
            String pushId = data.get("pushId");
            // A payload without pushId is dropped completely: no notification and no
            // received-handler call.
            if (pushId == null) {
                return;
            }

            // The comparison ignores case, so "TRUE" and "true" both suppress the notification; a
            // missing or any other value shows it.
            boolean isSilentPush = "true".equalsIgnoreCase(data.get("silentPush"));
            if (!isSilentPush) {
                Context context = getApplicationContext();
                showSimpleNotification(context, extras);
            }
            // Fires for both silent and visible pushes, and also when showSimpleNotification
            // returned early for lack of permission, so the handler cannot assume anything was
            // displayed.
            FenvalorSdk.fireNotificationReceivedHandler(getApplicationContext(), extras);
        }
    }

    @SuppressLint({"NotificationTrampoline", "ResourceAsColor"})
    public static void showSimpleNotification(Context context, Bundle extras) {
        // android 13 need grant by app.
        if (ContextCompat.checkSelfPermission(context, "android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Log.d("notification", extras.toString());

        FenvalorSdk.getSharedPrefsHelper(context);
        String template = extras.getString("template");


        try {
            // Custom templates are only used on API 23 and above; older devices always get the
            // basic layout whatever the template says.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (template !=null) {
                    // Matching is exact and case-sensitive; an unknown name such as "Rating" falls
                    // through to the basic renderer.
                    if (template.equals("simple_image_carousel")) {
                        renderCarouselNotification(context, extras);
                    } else if (template.equals("rating")) {
                        renderRatingNotification(context, extras);
                    } else if (template.equals("timer")) {
                        renderTimerNotification(context, extras);
                    } else if (template.equals("zero_bezel")) {
                        renderZeroBezelNotification(context, extras);
                    } else if (template.equals("stylized_basic")) {
                        renderStyleBasicNotification(context, extras);
                    } else if (template.equals("small_image")) {
                        renderSmallImageNotification(context, extras);
                    } else {
                        renderBasicNotification(context, extras);
                    }
                } else {
                    renderBasicNotification(context, extras);
                }
            } else {
                renderBasicNotification(context, extras);
            }
        } catch (Exception e) {
            // Any exception from a template renderer (bad settings JSON, a null rating type, too
            // many slides) re-renders with the basic layout. Note the extras may already hold keys
            // the failed renderer wrote, such as the carousel click URL or the rating request
            // codes.
            renderBasicNotification(context, extras);
        }
    }

    @SuppressLint({"NotificationTrampoline", "ResourceAsColor"})
    private static void renderBasicNotification(Context context, Bundle extras) {
        FenvalorSdk.getSharedPrefsHelper(context);
        String iconColor = extras.getString("iconColor");
        String pushId = extras.getString("pushId");
        String title = extras.getString("title");
        String body = extras.getString("body");
        String image = extras.getString("image");

        String largeIcon =  extras.getString("largeIcon");
        String actionButtons = extras.getString("actionButtons");
        // getBundle normally supplies this id. When it is absent, the random fallback is used only
        // for posting and is not written back into extras, so openNotification, which cancels by
        // the id read from extras, sees 0.
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        // PendingIntents match on the intent's component and request code, not on extras. Every
        // cancel intent targets the same receiver, so a distinct request code keeps one
        // notification's pushId from being served by another's PendingIntent, which FLAG_IMMUTABLE
        // without FLAG_UPDATE_CURRENT would otherwise reuse unchanged.
        int requestCodeInt = intent.hashCode();
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, requestCodeInt, intent, PendingIntent.FLAG_IMMUTABLE);
        // The content intent copies extras at this point, before any buttonActionUrl is written
        // below, so tapping the body never carries a button URL.
        PendingIntent intenTapActivity = createContentIntent(context, extras);
        // On API 26 and above this registers the channel on every post, applying the
        // lockscreenVisibility value from extras.
        createNotificationChannel(context, extras);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentText(body);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        notificationBuilder.setChannelId(channelId);
        // Priority only affects devices below API 26; from API 26 on, the channel's importance
        // governs how the notification is presented.
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);

        // Creating an Icon Object For Small Icon in Notification
        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, extras, notificationBuilder);
        // Default icon color
        notificationBuilder.setColor(R.color.purple_500);
        if(iconColor != null) {
            // Color.parseColor accepts forms like "#RRGGBB", "#AARRGGBB" or a colour name;
            // anything else throws IllegalArgumentException, which is caught so the default colour
            // stays.
            try {
                notificationBuilder.setColor(Color.parseColor(iconColor));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Set Action Button
        if (!TextUtils.isEmpty(actionButtons)) {
            // actionButtons is a JSON object whose "button1" and "button2" values are themselves
            // PushButton JSON. Each button sits in its own try, so a missing button1 key throws
            // JSONException there without skipping button2.
            try {
                JSONObject actionObject = Utils.toJsonObject(actionButtons);
                try {
                    String button1 = actionObject.getString("button1");
                    if (!TextUtils.isEmpty(button1)) {
                        Type type = new TypeToken<PushButton>() {}.getType();
                        PushButton data = gson.fromJson(button1, type);

                        // A button whose label is empty or absent is not added.
                        if (!TextUtils.isEmpty(data.label)) {
                            Intent buttonIntent = new Intent(context, FenvalorPushReceiver.class);
                            // The URL goes into the shared extras and putExtras copies it into
                            // this intent at once. button2 later overwrites the same key, but
                            // button1's intent keeps its own value.
                            extras.putString("buttonActionUrl", data.url);
                            buttonIntent.putExtras(extras);
                            // PushButton does not override hashCode, so each parsed object
                            // supplies its own request code. Two buttons with the same request
                            // code would resolve to one PendingIntent, and the second would open
                            // the first's URL.
                            PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, data.hashCode(), buttonIntent, PendingIntent.FLAG_IMMUTABLE);
                            notificationBuilder.addAction(R.drawable.ic_launcher_background, data.label, buttonPendingIntent);
                       }
                   }
                } catch (JSONException e) {}

                try {
                    String button2 = actionObject.getString("button2");
                    if (!TextUtils.isEmpty(button2)) {
                        Type type = new TypeToken<PushButton>() {}.getType();
                        PushButton data = gson.fromJson(button2, type);

                        if (!TextUtils.isEmpty(data.label)) {
                            Intent buttonIntent = new Intent(context, FenvalorPushReceiver.class);
                            extras.putString("buttonActionUrl", data.url);
                            buttonIntent.putExtras(extras);
                            PendingIntent buttonPendingIntent = PendingIntent.getBroadcast(context, data.hashCode(), buttonIntent, PendingIntent.FLAG_IMMUTABLE);
                            notificationBuilder.addAction(R.drawable.ic_launcher_background, data.label, buttonPendingIntent);
                        }
                    }
                } catch (JSONException e) {}

            } catch (JSONException ignored) {}
        }

        // Handle Style
        // Big Text
        if (body != null && body.length() >= EXPANDED_TEXT_LENGTH) {
            // Styles applied below replace this one, because the builder keeps only the last
            // setStyle call. For a 60-character body plus an image, BigPictureStyle wins; a
            // groupMessage then replaces either with InboxStyle.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
        }

        // Large Icon
        if (!TextUtils.isEmpty(largeIcon)) {
            // The image is downloaded inline before posting. A null bitmap (failed download)
            // leaves the large icon unset.
            Bitmap bitmap = ImageDownloader.getBitmapFromURL(largeIcon);
            if (bitmap != null) {
                notificationBuilder.setLargeIcon(bitmap);
            }
        }

        // Big Image
        if (image != null) {
            // The download runs whenever the image key is present, and its BigPictureStyle
            // replaces the BigTextStyle set above.
            Bitmap bigImage = ImageDownloader.getBitmapFromURL(image);
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bigImage));
        }

        // Group
        String groupKey = extras.getString("groupKey");
        if(!TextUtils.isEmpty(groupKey)) {
            // Marks this very notification as the summary of its group rather than as a child
            // inside it.
            notificationBuilder.setGroup(groupKey).setGroupSummary(true);
        }

        // Inbox
        String groupMessage = extras.getString("groupMessage");
        if(!TextUtils.isEmpty(groupMessage)) {
            // groupMessage serves as both the expanded title and the summary text, and this style
            // replaces any big-text or big-picture style set earlier.
            notificationBuilder.setStyle(new NotificationCompat.InboxStyle().setBigContentTitle(groupMessage).setSummaryText(groupMessage));
        }

        // Build and post the notification
        NotificationManagerCompat.from(context).notify(notificationId, notificationBuilder.build());
    }

    public static void openNotification(Context context, @NonNull Bundle extras) {
        String imageCarouselUrl = extras.getString(Constants.KEY_CLICKED_IMAGE_CAROUSEL);
        String action = extras.getString("action");
        String buttonUrl = extras.getString("buttonActionUrl");
        String url = "";
        if (imageCarouselUrl != null) {
            url = imageCarouselUrl;
        } else if (buttonUrl != null) {
            url = buttonUrl;
        } else if (action != null) {
            url = action;
        } else {
            url = extras.getString("url");
        }

        // Rating
        String template = extras.getString("template");
        if (TextUtils.equals(template, "rating")) {
            // A missing star value reads as 0, which skips the text lookup below and reports "0"
            // as the selected rating.
            Integer clicked_star = extras.getInt(Constants.KEY_CLICKED_STAR, 0);
            String ratingSettings = extras.getString("ratingSettings");
            // When the payload carries no leadSourceId, the event falls back to "123" as its props
            // id.
            String leadSourceId = extras.getString("leadSourceId", "123");
            String ratingValue = clicked_star + "";
            RatingSetting setting = RatingSetting.fromJson(ratingSettings);
            // The lower bound keeps the index at 0 or more. For textEmoji, star 3 reports the
            // third entry of ratingText instead of "3".
            if(clicked_star>0) {
                if(TextUtils.equals(setting.getType(), "textEmoji")) {
                    ArrayList<String> ratingText = setting.getRatingText();
                    ratingValue = ratingText.get(clicked_star - 1);
                }
            }

            // The submit_rating event carries the scale and the selected value, plus story,
            // campaign and variant ids, each defaulting to an empty string when the push omitted
            // it.
            FenvalorTrackEvent event = new FenvalorTrackEvent("submit_rating");
            event.setPropsId(leadSourceId);
            Bundle bundle = new Bundle();
            bundle.putInt("rating_scale", setting.getScale());
            bundle.putString("selected_rating", ratingValue);
            event.setEventProperties(bundle);

            Bundle objectProps = new Bundle();

            Bundle storyBundle = new Bundle();
            storyBundle.putString("id", extras.getString("storyId", ""));
            Bundle campaignBundle = new Bundle();
            campaignBundle.putString("id", extras.getString("campaignId", ""));
            Bundle variantBundle = new Bundle();
            variantBundle.putString("id", extras.getString("variantId", ""));

            objectProps.putBundle("story", storyBundle);
            objectProps.putBundle("campaign", campaignBundle);
            objectProps.putBundle("variant", variantBundle);

            event.setObjectProperties(objectProps);

            FenvalorSdk.getInstance().track(event);
        }

        // With no activity in the foreground, the app's launcher activity is started first with
        // the full extras. If the package has no launch intent, the method returns here, skipping
        // the URL, tracking, handler and cancel steps.
        Activity currentActivity = ActivityLifecycleCallbacks.getCurrentActivity();
        if(currentActivity == null) {
            Intent launchIntent = getActionIntent(context);
            if (launchIntent == null)
                return;
            launchIntent.putExtras(extras);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(launchIntent);
        }

        // An empty string still passes this check and is parsed; when no installed app handles the
        // resulting URI, ActivityNotFoundException is logged and the flow continues.
        if (url != null) {
            Log.d("finalUrl", url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("finalUrl", "no app opens " + url, e);
            }
        }
        // The click-tracking URL is sent and then removed, so the opened handler receives extras
        // without trackingClickUrl.
        trackingOpenedNotification(extras);
        extras.remove("trackingClickUrl");
        FenvalorSdk.fireNotificationOpenedHandler(context, extras);
        // Cancels by the id stored in extras. Missing ids become 0, which cancels nothing the
        // renderers posted under a random id.
        int nid = extras.getInt(Constants.NOTIFICATION_ID, 0);
        Log.d("notifyId", String.valueOf(nid));
        Log.d("notification", extras.toString());
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(nid);
    }

    @TargetApi(Build.VERSION_CODES.S)
    private static Intent createActivityIntent(final Context currentContext, Bundle extras) {
        String actionType = extras.getString("action");
        if(actionType != null && !actionType.equals("")) {
            Intent targetIntent = getDeepLinkIntent(extras);
            if (targetIntent != null) {
                // Pinning the package routes a deep link this app can handle to its own activity
                // instead of a chooser or another app.
                resolveIntentActivity(currentContext, targetIntent);

                // Deep-link intents only get the push extras when pushId is present; otherwise
                // they carry the URI alone.
                if(extras.getString("pushId") != null) {
                    targetIntent.putExtras(extras);
                }
                return targetIntent;
            }
        }

        // Fall back to the app's launch intent.
        Intent defaultIntent = getActionIntent(currentContext);
        if (defaultIntent == null)
            return null;
        defaultIntent.putExtras(extras);

        // CLEAR_TOP brings an existing instance of the launcher activity forward and clears the
        // activities above it instead of stacking a new copy.
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return defaultIntent;
    }

    public static Intent getActionIntent(Context context) {
        // Returns null when the package declares no launcher activity, which callers treat as
        // "nothing to open".
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    /**
     * Any non-null action, even an empty one, becomes a VIEW intent; createActivityIntent filters
     * out empty values before calling this.
     */
    private static Intent getDeepLinkIntent(Bundle extras) {
        String actionType = extras.getString("action");
        if(actionType != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(actionType));
            // setFlags replaces all existing flags with NEW_TASK rather than adding to them.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return intent;
        } else {
            return null;
        }
    }

    /**
     * Scans the activities that can handle the intent and pins it to the first whose class name
     * contains this app's package name. For example, package "com.app" matches
     * "com.app.LinkActivity". When nothing matches, the intent is left unpinned.
     */
    public static void resolveIntentActivity(Context currentContext, Intent targetIntent) {
        PackageManager packageManager = currentContext.getPackageManager();
        List<ResolveInfo> matchingActivities = packageManager.queryIntentActivities(targetIntent, 0);
        if (matchingActivities == null || matchingActivities.isEmpty()) return ;

        for (ResolveInfo info : matchingActivities) {
            // Skips malformed entries so a single bad ResolveInfo does not stop the scan.
            if (info == null || info.activityInfo == null || info.activityInfo.name == null) continue;
            if (info.activityInfo.name.contains(currentContext.getPackageName())) {
                targetIntent.setPackage(info.activityInfo.packageName);
                break;
            }

        }
    }

    /**
     * The broadcast target for the trampoline route: FenvalorPushReceiver receives a copy of the
     * extras as they stand at this call.
     */
    private static Intent createBroadcastIntent(Context context, Bundle extras) {
        Intent intent = new Intent(context, FenvalorPushReceiver.class);
        intent.putExtras(extras);
        return intent;
    }

    /**
     * Chooses how a tap is delivered. When BuildUtil reports that trampolines must be avoided, the
     * PendingIntent starts the activity directly; otherwise it goes through the broadcast
     * receiver. Each call takes a fresh random request code, so every snapshot of extras gets its
     * own PendingIntent instead of matching, and possibly being overwritten by, an earlier one
     * with the same component.
     */
    public static PendingIntent createContentIntent(Context context, Bundle extras) {
        PendingIntent contentIntent;
        if (BuildUtil.shouldDisableTrampolines(context)) {
            Intent target = createActivityIntent(context, extras);
            // FLAG_UPDATE_CURRENT would replace the extras of a matching PendingIntent, but the
            // random request code makes such a match unlikely.
            contentIntent = PendingIntent.getActivity(context, new Random().nextInt(),
                    target,
                    BuildUtil.createIntentFlags(
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    )
            );
        } else {
            Intent target = createBroadcastIntent(context, extras);

            // The broadcast PendingIntent is created from the application context, so it does not
            // hold a reference to whatever context the renderer was given.
            contentIntent = PendingIntent.getBroadcast(
                    context.getApplicationContext(),
                    new Random().nextInt(),
                    target,
                    BuildUtil.createIntentFlags(0)
            );
        }

        return contentIntent;
    }

    /**
     * Returns the system NotificationManager. On API 26 and above it first registers a default
     * channel built by ChannelHelper, with the default notification sound and notification audio
     * usage. The template renderers call this before posting; the basic renderer uses
     * createNotificationChannel instead.
     */
    private static NotificationManager getNotificationManager(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();

            NotificationChannel defaultChannel = ChannelHelper.createDefaultChannel();
            ChannelHelper.setChannelGroup(defaultChannel);
            ChannelHelper.setChannelBadge(defaultChannel);
            ChannelHelper.setChannelExtras(defaultChannel);
            ChannelHelper.setChannelSound(defaultChannel);
            ChannelHelper.setChannelBase(defaultChannel);
            // This call runs after ChannelHelper.setChannelSound, so it replaces whatever sound
            // was on the channel object with the system default notification sound.
            defaultChannel.setSound(sound, audioAttributes);
            notificationManager.createNotificationChannel(defaultChannel);
        }
        return notificationManager;
    }

    /**
     * Registers the channel used by the basic renderer on API 26 and above. Lockscreen visibility
     * comes from extras: "private" maps to VISIBILITY_PRIVATE, "secret" to VISIBILITY_SECRET, and
     * anything else, including a missing key, to VISIBILITY_PUBLIC.
     */
    private static void createNotificationChannel(Context context, Bundle extras) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lockscreen visibility can be set as part of the JSON
            int lockscreenVisibility = Notification.VISIBILITY_PUBLIC;
            // Any failure while reading the value is swallowed, which leaves visibility public.
            try {
                final String visibility = extras.getString("lockscreenVisibility");

                if (!TextUtils.isEmpty(visibility)) {
                    if (visibility.equals("private")) {
                        lockscreenVisibility = Notification.VISIBILITY_PRIVATE;
                    } else if (visibility.equals("secret")) {
                        lockscreenVisibility = Notification.VISIBILITY_SECRET;
                    }
                }
            } catch (Throwable e) {

            }

            // Create the channel
            NotificationChannel channel = ChannelHelper.createChannel();
            ChannelHelper.setChannelBase(channel);
            ChannelSettings.apply(channel);
            // These settings are applied after ChannelSettings.apply, so visibility and vibration
            // here override whatever it set on the object. Once a channel with the same id exists,
            // the platform keeps its visibility and vibration, so later pushes cannot change them.
            channel.setLockscreenVisibility(lockscreenVisibility);
            // The pattern alternates off and on durations in milliseconds, starting with a 100 ms
            // delay, and lasts 2800 ms in total.
            channel.setVibrationPattern(
                new long[]{ 100, 200, 300, 400, 500, 400, 300, 200, 400 }
            );
            ChannelHelper.setChannelExtras(channel);
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    /**
     * Copies every data entry in as a string, then adds a random int notification id. Any payload
     * key equal to Constants.NOTIFICATION_ID is overwritten. The id can be negative, and if it is
     * 0 the renderers draw another random id.
     */
    static private Bundle getBundle(Map<String,String> data) {
        Bundle bundle = new Bundle();
        if(data != null) {
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
        }
        bundle.putInt(Constants.NOTIFICATION_ID, new Random().nextInt());
        return bundle;
    }

    private static void trackingOpenedNotification(Bundle extras) {
        String trackingClickUrl = extras.getString("trackingClickUrl");
        // Only a non-empty tracking URL is handed to FenvalorSdk; null or "" does nothing.
        if (!TextUtils.isEmpty(trackingClickUrl)) {
            FenvalorSdk.handleTrackingUrl(trackingClickUrl);
        }
   }

    /**
     * Resolves an icon name to a drawable id. The trimmed name must pass
     * OSUtils.isValidResourceName; it is looked up first among the app's drawables, then as a
     * framework drawable via reflection on the name as passed. For example, "ic_menu_camera"
     * absent from the app resolves to android.R.drawable.ic_menu_camera. Null, an invalid name or
     * no match returns 0.
     */
    public static int getResourceIcon(Context context, String iconName) {
        if (iconName == null)
            return RESOURCE_NOT_FOUND;

        String trimmedName = iconName.trim();

        if (!OSUtils.isValidResourceName(trimmedName))
            return RESOURCE_NOT_FOUND;

        String packageName = context.getPackageName();
        Resources r = context.getResources();

        // Attempt to use the resource id, while assuming it is being passed through as a string
        int notificationIcon = r.getIdentifier(trimmedName, "drawable", packageName);
        if (notificationIcon != RESOURCE_NOT_FOUND) {
            return notificationIcon;
        }

        // Fall back to the framework drawable of that name
        try {
            return android.R.drawable.class.getField(iconName).getInt(null);
        } catch(Throwable t) {
            return RESOURCE_NOT_FOUND;
        }
    }

    /**
     * Resolves a sound name to a resource id from the app's raw resources after trimming and
     * validating it. Null, an invalid name or no match leaves 0.
     */
    private static int getResourceSound(Context context, String soundName) {
        // No sound name given
        if (soundName == null)
            return RESOURCE_NOT_FOUND;

        // Trim the string to clear lingering whitespace
        String trimmedName = soundName.trim();

        if (!OSUtils.isValidResourceName(trimmedName))
            return RESOURCE_NOT_FOUND;

        int notificationSound;

        // Attempt to use the resource id assuming it is being passed through as a string
        String packageName = context.getPackageName();
        Resources r = context.getResources();
        notificationSound = r.getIdentifier(trimmedName, "raw", packageName);

        if (notificationSound == RESOURCE_NOT_FOUND) {
            try {
                // Fall back to the framework drawable of that name
                notificationSound = android.R.drawable.class.getField(soundName).getInt(null);
            } catch(Throwable t) {
            }
        }

        return notificationSound;
    }

    /**
     * Re-renders a notification from a receiver intent. Only proc_type "click_rating" acts: it
     * runs showSimpleNotification with the intent's extras, so the same template is drawn again
     * with whatever keys the intent now carries. Other types are ignored, and an intent without
     * extras is only logged.
     */
    public static void handleProcessNotification(Context context, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String procType = extras.getString("proc_type", "");

            switch (procType) {
                case "click_rating": {
                    showSimpleNotification(context, extras);
                    break;
                }

            }
        } else {
            Log.e("ERROR", "Intent dont have any extra");
        }
    }

    /**
     * Entry point for tap intents: a null intent or an intent without extras ends here, and
     * nothing is opened, tracked or cancelled.
     */
    public static void openNotification(Context context, Intent intent) {
        Bundle extras = preHandlePushNotification(context, intent);
        if (extras == null)
            return;
        openNotification(context, extras);
    }

    /**
     * Plays the given sound, falling back to the default notification sound, then to the default
     * ringtone. If RingtoneManager cannot build a Ringtone, nothing plays.
     */
    private static void playRingtone(Context context, Uri uri) {
        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }

        if (uri == null) {
            uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        }

        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);

        if (ringtone != null) {
            ringtone.play();
        }
    }

    /**
     * Returns the intent's extras, or null when either the intent or its extras are missing.
     */
    public static Bundle preHandlePushNotification(Context context, Intent intent) {
        if (intent == null) { return null; }

        Bundle extras = intent.getExtras();
        if (extras == null) { return null; }
        return extras;
    }

    /**
     * Renders the zero_bezel layout with the app's own icon as the small icon. The Notification is
     * built first, then its collapsed and expanded views are both replaced by the same rendered
     * RemoteViews, so the two states look identical.
     */
    private static void renderZeroBezelNotification(Context context, Bundle extras) {
        FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager notificationManager = getNotificationManager(context);

        String pushId = extras.getString("pushId");


        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, intent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
        PendingIntent intenTapActivity = createContentIntent(context, extras);

        ApplicationInfo appInfo = context.getApplicationInfo();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(appInfo.icon);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());

        Notification notification = notificationBuilder.build();
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        // A random fallback id is used only for this post and is not stored back into extras.
        if (notificationId == 0)
            notificationId = new Random().nextInt();
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.zero_bezel);
        remoteViews = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViews, extras,"big", notification, notificationId, true);
        notification.bigContentView = notification.contentView = remoteViews;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Renders a timer layout whose chronometer counts down 20 seconds. The notification is also
     * set to time out after 20 seconds, so it is dismissed when the count reaches zero.
     */
    private static void renderTimerNotification(Context context, Bundle extras) {
        FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager notificationManager = getNotificationManager(context);

        String pushId = extras.getString("pushId");

        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, intent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        // Countdown base, 20 seconds from now
        long base = SystemClock.elapsedRealtime() + 20 * 1000;
        PendingIntent intenTapActivity = createContentIntent(context, extras);

        ApplicationInfo appInfo = context.getApplicationInfo();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setSmallIcon(appInfo.icon);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        // The timeout only takes effect on API 26 and above; on older devices the notification
        // stays until dismissed.
        notificationBuilder.setTimeoutAfter(20 * 1000);

        Notification notification = notificationBuilder.build();
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0)
            notificationId = new Random().nextInt();

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.timer);

        RemoteViews renderedViews = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViews, extras,"big", notification, notificationId, true);

        RemoteViews remoteViewsCollapsed = new RemoteViews(context.getPackageName(), R.layout.timer_collapsed);
        RemoteViews renderedViewsCollapsed = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewsCollapsed, extras,"small", notification, notificationId, true);

        remoteViews.setChronometer(R.id.chronometer, base, null, true);

        // Countdown mode exists only from API 24, so older devices do not get the countdown
        // behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            remoteViews.setChronometerCountDown(R.id.chronometer, true);
        }

        remoteViewsCollapsed.setChronometer(R.id.chronometer, base, null, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            remoteViewsCollapsed.setChronometerCountDown(R.id.chronometer, true);
        }
        notification.contentView = renderedViewsCollapsed;
        notification.bigContentView = renderedViews;
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Renders the style_basic layout for both the expanded and collapsed states, rendering each
     * with its own "big" or "small" mode, and tints the background from backgroundColor, with
     * white when the colour is missing or invalid.
     */
    private static void renderStyleBasicNotification(Context context, Bundle extras) {
        FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager notificationManager = getNotificationManager(context);

        String pushId = extras.getString("pushId");
        String backgroundColor = extras.getString("backgroundColor");


        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, intent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
        Log.d("PushDebug", "1");
        PendingIntent intenTapActivity = createContentIntent(context, extras);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setWhen(System.currentTimeMillis());
        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, extras, notificationBuilder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, notificationBuilder);

        Notification notification = notificationBuilder.build();
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.style_basic);
        remoteViews = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViews, extras,"big", notification, notificationId, true);
        RemoteViews remoteViewsCollapsed = new RemoteViews(context.getPackageName(), R.layout.style_basic);
        remoteViewsCollapsed = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewsCollapsed, extras,"small", notification, notificationId, true);

        remoteViews.setInt(R.id.content_view_big,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        // Both views use the same layout, so the collapsed one is tinted through the
        // content_view_big id as well.
        remoteViewsCollapsed.setInt(R.id.content_view_big,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));

        notification.bigContentView = remoteViews;
        notification.contentView = remoteViewsCollapsed;

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Renders a small-image layout aligned left or right by smallImageSettings.imageAlignment. A
     * missing settings key throws JSONException out of this method, and showSimpleNotification
     * catches it and falls back to the basic renderer.
     */
    private static void renderSmallImageNotification(Context context, Bundle extras) throws JSONException {
        FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager notificationManager = getNotificationManager(context);

        String pushId = extras.getString("pushId");
        String backgroundColor = extras.getString("backgroundColor");
        String smallImageSettings = extras.getString("smallImageSettings");
        JSONObject smallImageObject = Utils.toJsonObject(smallImageSettings);
        String imageAlignment = smallImageObject.getString("imageAlignment");
        Log.d("notification", extras.toString());

        // Cancel Intent
        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, intent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        // Pending Intent
        PendingIntent intenTapActivity = createContentIntent(context, extras);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        notificationBuilder.setAutoCancel(true);

        long when = System.currentTimeMillis();
        notificationBuilder.setWhen(when);
        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, extras, notificationBuilder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, notificationBuilder);

        Notification notification = notificationBuilder.build();
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        int remoteViewId;
        // Only "right" picks the right-aligned layout; any other value, including case variants
        // such as "Right", gets the left one.
        if (TextUtils.equals(imageAlignment, "right")) {
            remoteViewId = R.layout.layout_small_image_right;
        } else {
            remoteViewId = R.layout.layout_small_image_left;
        }

        RemoteViews remoteViewBig = new RemoteViews(context.getPackageName(), remoteViewId);
        remoteViewBig = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewBig, extras,"big", notification, notificationId, true);

        // The collapsed view always uses the multi-line message layout, whatever the alignment.
        RemoteViews remoteViewSmall = new RemoteViews(context.getPackageName(), R.layout.content_view_small_multi_line_msg);
        remoteViewSmall = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewSmall, extras,"small", notification, notificationId, true);

        remoteViewBig.setInt(R.id.content_view_big,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        remoteViewSmall.setInt(R.id.content_view_small,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));

        notification.bigContentView = remoteViewBig;
        notification.contentView = remoteViewSmall;

        notificationManager.notify(notificationId, notification);
    }

    /**
     * Renders the notification as an image carousel.
     */
    @SuppressLint("RemoteViewLayout")
    private static void renderCarouselNotification(Context context, Bundle extras) {
        FenvalorSdk.getSharedPrefsHelper(context);

        String pushId = extras.getString("pushId");
        String imageCarouselSettings = extras.getString("imageCarouselSettings");
        String backgroundColor = extras.getString("backgroundColor");
        // Null settings make fromJson return null, and the size check below then throws;
        // showSimpleNotification catches that and falls back to the basic layout.
        Slides slidesData = gson.fromJson(imageCarouselSettings, Slides.class);
        // With zero slides the method returns without posting, and no fallback runs because no
        // exception was thrown.
        if (slidesData.getSlides().size() == 0) {
            return;
        }

        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, intent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);
        // The body's content intent is created before the loop writes any slide URL, so tapping
        // the body never opens a slide link.
        PendingIntent intenTapActivity = createContentIntent(context, extras);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        notificationBuilder.setPriority(Notification.PRIORITY_MAX);
        notificationBuilder.setAutoCancel(true);
        long when = System.currentTimeMillis();
        notificationBuilder.setWhen(when);
        notificationBuilder.setStyle(new NotificationCompat.DecoratedCustomViewStyle());

        // Small icon and its color
        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, extras, notificationBuilder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, notificationBuilder);

        Notification built = notificationBuilder.build();
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        ArrayList<Integer> imageViewIds = new ArrayList<>();
        // The slide count picks both the layout and the image-view ids. For example, 3 slides use
        // auto_carousel_three with image31 to image33. More than 5 leaves the id list empty, so
        // imageViewIds.get(0) below throws and the basic renderer takes over.
        Integer slideCount = slidesData.getSlides().size();
        int layoutId = R.layout.auto_carousel_five;
        logger.debug("slideCount %s", slideCount);
        switch (slideCount) {
            case 5: {
                imageViewIds.add(R.id.image51);
                imageViewIds.add(R.id.image52);
                imageViewIds.add(R.id.image53);
                imageViewIds.add(R.id.image54);
                imageViewIds.add(R.id.image55);
                layoutId = R.layout.auto_carousel_five;
                break;
            }
            case 4: {
                imageViewIds.add(R.id.image41);
                imageViewIds.add(R.id.image42);
                imageViewIds.add(R.id.image43);
                imageViewIds.add(R.id.image44);
                layoutId = R.layout.auto_carousel_four;
                break;
            }
            case 3: {
                imageViewIds.add(R.id.image31);
                imageViewIds.add(R.id.image32);
                imageViewIds.add(R.id.image33);
                layoutId = R.layout.auto_carousel_three;
                break;
            }
            case 2: {
                imageViewIds.add(R.id.image21);
                imageViewIds.add(R.id.image22);
                layoutId = R.layout.auto_carousel_two;
                break;
            }
            case 1: {
                imageViewIds.add(R.id.big_image);
                layoutId = R.layout.image_only_big;
                break;
            }
        }
        RemoteViews remoteViewBig = new RemoteViews(context.getPackageName(), layoutId);
        remoteViewBig = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewBig, extras,"big", built, notificationId, true);
        RemoteViews remoteViewSmall = new RemoteViews(context.getPackageName(), R.layout.content_view_small_multi_line_msg);
        remoteViewSmall = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewSmall, extras,"small", built, notificationId, false);

        ArrayList<String> imgUrls = new ArrayList<String>();
        for (Slides.SlideInfo slide:slidesData.getSlides()) {
            imgUrls.add(slide.getImageUrl());
        }

        // All images are fetched and saved before any URI is resolved, because getImageURIFromURL
        // looks up the stored copy under "fenvalor".
        ImageDownloader.downloadAndSaveImages(context, imgUrls);
        ImageManager imageManager = new ImageManager(context);
        int index = 0;
        for (Slides.SlideInfo slide:slidesData.getSlides()) {
            String imageUrl = slide.getImageUrl();
            String url1 = slide.getUrl();
            Uri uriImage = imageManager.getImageURIFromURL(context, "fenvalor", imageUrl);
            logger.debug("imageUri %s", uriImage);
            remoteViewBig.setImageViewUri(imageViewIds.get(index), uriImage);
            remoteViewBig.setViewVisibility(imageViewIds.get(index), View.VISIBLE);
            // Each slide with a link writes its URL into extras and immediately snapshots the
            // extras into a fresh PendingIntent, so image 2 opens slide 2's URL. openNotification
            // checks this key before any other URL. The key stays in extras after the loop.
            if (!TextUtils.isEmpty(url1)) {
                extras.putString(Constants.KEY_CLICKED_IMAGE_CAROUSEL, url1);
                PendingIntent intentClicked = createContentIntent(context, extras);
                remoteViewBig.setOnClickPendingIntent(imageViewIds.get(index), intentClicked);
            }
            index += 1;
        }
        remoteViewBig.setInt(R.id.content_view_big,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        remoteViewSmall.setInt(R.id.content_view_small,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));

        // The views are assigned to the built Notification directly, replacing what
        // DecoratedCustomViewStyle set on the builder.
        built.bigContentView = remoteViewBig;
        built.contentView = remoteViewSmall;

        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.notify(notificationId, built);


    }

    // Rating
    @SuppressLint("RemoteViewLayout")
    private static void renderRatingNotification(Context context, Bundle extras) {
        // Renders the rating template, and renders it again after a star is clicked, when extras
        // carry EXTRAS_FROM "FenvalorPushReceiver" and the clicked star. The rating type chooses
        // between icon, emoji text and uploaded-image items. A null type throws in the string
        // switch, and showSimpleNotification then falls back to the basic layout.
        FenvalorSdk.getSharedPrefsHelper(context);
        NotificationManager notificationManager = getNotificationManager(context);

        String pushId = extras.getString("pushId");
        String backgroundColor = extras.getString("backgroundColor");
        String ratingSettings = extras.getString("ratingSettings");

        Log.d("notification", extras.toString());

        RatingSetting setting = RatingSetting.fromJson(ratingSettings);

        // Cancel Intent
        final Intent intent = new Intent(context, FenvalorCancelReceiver.class);
        intent.putExtra("pushId", pushId);
        PendingIntent cancelIntent = PendingIntent.getBroadcast(context, intent.hashCode(), intent, PendingIntent.FLAG_IMMUTABLE);

        // Pending Intent
        PendingIntent intenTapActivity = createContentIntent(context, extras);

        String from = extras.getString(Constants.EXTRAS_FROM, "");

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, channelId);
        notificationBuilder.setContentIntent(intenTapActivity);
        notificationBuilder.setDeleteIntent(cancelIntent);
        // Re-posting under the same id after a star click updates the view silently instead of
        // sounding or vibrating again.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setAutoCancel(true);

        long when = System.currentTimeMillis();
        notificationBuilder.setWhen(when);
        // Small icon and its color
        com.fenvalor.PushTemplate.Utils.setSmallIcon(context, extras, notificationBuilder);
        com.fenvalor.PushTemplate.Utils.setSmallIconColor(context, notificationBuilder);

        Notification built = notificationBuilder.build();
        Integer notificationId = extras.getInt(Constants.NOTIFICATION_ID, 0);
        if (notificationId == 0) {
            notificationId = new Random().nextInt();
        }

        // Generate and save int requestcode for start rating
        int[] codeListNew = extras.getIntArray(Constants.KEY_REQUEST_CODES);
        if (codeListNew == null || codeListNew.length == 0) {
          int[] codeList = new int[5];
          Random random = new Random();
          for(int i = 0; i < 5; i++) {
              codeList[i] = random.nextInt();
          }
          extras.putIntArray(Constants.KEY_REQUEST_CODES, codeList);
        }

        RemoteViews remoteViewBig = new RemoteViews(context.getPackageName(), R.layout.rating);
        RemoteViews renderedViewBig = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewBig, extras,"big", built, notificationId,  false);

        RemoteViews remoteViewSmall = new RemoteViews(context.getPackageName(), R.layout.rating);
        remoteViewSmall  = com.fenvalor.PushTemplate.Utils.renderCommonView(context, remoteViewSmall , extras,"small", built, notificationId, false);

         // Button Confirmation
        String actionButtons = extras.getString("actionButtons");
        // The confirm button uses button1's label. Its click URL is button1's url, or else the
        // push's "url" value. A missing button1 key throws JSONException, which is swallowed,
        // leaving the confirm view hidden.
        if (!TextUtils.isEmpty(actionButtons)) {
            try {
                JSONObject actionObject = Utils.toJsonObject(actionButtons);
                 String confirmButton = actionObject.getString("button1");
                if (!TextUtils.isEmpty(confirmButton)) {
                    Type type = new TypeToken<PushButton>() {}.getType();
                    PushButton confirmButtonObject = gson.fromJson(confirmButton, type);
                    if (!TextUtils.isEmpty(confirmButtonObject.label)) {
                        renderedViewBig.setTextViewText(R.id.tVRatingConfirmation, confirmButtonObject.label);
                        renderedViewBig.setViewVisibility(R.id.tVRatingConfirmation, View.VISIBLE);
                        String clickUrl = extras.getString("url");
                        if (!TextUtils.isEmpty(confirmButtonObject.url)) clickUrl = confirmButtonObject.url;
                        if (!TextUtils.isEmpty(clickUrl)) {
                            extras.putString("buttonActionUrl", clickUrl);
                            PendingIntent intentClicked = createContentIntent(context, extras);
                            // The URL is removed right after the snapshot, so the star-click
                            // intents created below do not carry buttonActionUrl.
                            extras.remove("buttonActionUrl");
                            renderedViewBig.setOnClickPendingIntent(R.id.tVRatingConfirmation, intentClicked);
                        }
                    }
                }
            } catch (JSONException e) {

            }
        }



        // Rating Style
        String ratingType = setting.getType();
        Integer unselectedIconId = R.drawable.pt_star_outline;
        Integer selectedIconId = R.drawable.pt_star_filled;
        ArrayList<Integer> listResourceActive = setting.getListResourceActive();
        ArrayList<Integer> listIdentifier = setting.getListIdentifier();
        // Each active view is shown, filled with the unselected look, and given its own click
        // intent built from the identifier at the same index. listIdentifier and ratingText must
        // be at least as long as listResourceActive, or get(index) throws and the basic renderer
        // takes over. An unknown type configures no rating items.
        switch (ratingType) {
            case "systemIcon": {
                unselectedIconId = setting.getIconResource(setting.getUnselectedIcon());
                selectedIconId = setting.getIconResource(setting.getSelectedIcon());

                int index = 0;
                for (Integer item:listResourceActive) {
                    int childId = item;
                    remoteViewBig.setViewVisibility(childId, View.VISIBLE);
                    remoteViewBig.setImageViewResource(childId, unselectedIconId);
                    PendingIntent pendingIntent = PendingIntentFactory.getPendingIntentNotification(context, notificationId,  extras, listIdentifier.get(index));
                    remoteViewBig.setOnClickPendingIntent(childId, pendingIntent);
                    index +=1;
                }
                break;
            }
            case "textEmoji": {
                ArrayList<String> emojiList = setting.getRatingText();
                int index = 0;
                for (Integer item:listResourceActive) {
                    int childId = item;
                    remoteViewBig.setViewVisibility(childId, View.VISIBLE);
                    remoteViewBig.setTextViewText(childId, emojiList.get(index));
                    PendingIntent pendingIntent = PendingIntentFactory.getPendingIntentNotification(context, notificationId,  extras, listIdentifier.get(index));
                    remoteViewBig.setOnClickPendingIntent(childId, pendingIntent);
                    index +=1;
                }
                break;
            }
            case "uploadIcon": {
                int index = 0;
                for (Integer item:listResourceActive) {
                    int childId = item;
                    remoteViewBig.setViewVisibility(childId, View.VISIBLE);
                    com.fenvalor.PushTemplate.Utils.loadImageURLIntoRemoteView(childId, setting.getUnselectedIcon(), remoteViewBig, context, built, notificationId);

                    PendingIntent pendingIntent = PendingIntentFactory.getPendingIntentNotification(context, notificationId,  extras, listIdentifier.get(index));
                    remoteViewBig.setOnClickPendingIntent(childId, pendingIntent);
                    index +=1;
                }
                break;
            }
        }


        // Set only on a re-render after a star click. RatingSetting decides which views count as
        // selected for the clicked value; emoji items are recoloured using selectedIcon as a
        // colour string, falling back to #CCCCCC, and icon items are swapped to the selected or
        // unselected image.
        if(TextUtils.equals(from, "FenvalorPushReceiver")) {
            Integer clicked_star = extras.getInt(Constants.KEY_CLICKED_STAR, 0);

            if (TextUtils.equals(setting.getType(), "textEmoji")) {
                ArrayList<Integer> starListSelected = setting.getListResourceSelected(clicked_star);
                for (Integer item : starListSelected) {
                    remoteViewBig.setTextColor(item, com.fenvalor.PushTemplate.Utils.getColour(setting.getSelectedIcon(), "#CCCCCC"));
                }
            } else {
                ArrayList<Integer> starListSelected = setting.getListResourceSelected(clicked_star);
                ArrayList<Integer> starListUnselected = setting.getListResourceUnSelected(clicked_star);
                if (TextUtils.equals(setting.getType(), "systemIcon")) {
                    for (Integer item : starListSelected) {
                        remoteViewBig.setImageViewResource(item, selectedIconId);
                    }

                    for (Integer item : starListUnselected) {
                        remoteViewBig.setImageViewResource(item, unselectedIconId);
                    }
                } else {
                    for (Integer item : starListSelected) {
                        com.fenvalor.PushTemplate.Utils.loadImageURLIntoRemoteView(item, setting.getSelectedIcon(), remoteViewBig, context, built, notificationId);
                    }

                    for (Integer item : starListUnselected) {
                        com.fenvalor.PushTemplate.Utils.loadImageURLIntoRemoteView(item, setting.getUnselectedIcon(), remoteViewBig, context, built, notificationId);
                    }
                }
            }
        }

        renderedViewBig.setInt(R.id.content_view_big,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));
        // The collapsed view uses the same rating layout, which is why it is tinted through
        // content_view_big.
        remoteViewSmall.setInt(R.id.content_view_big,"setBackgroundColor",com.fenvalor.PushTemplate.Utils.getColour(backgroundColor, "#FFFFFF"));

        built.bigContentView = renderedViewBig;
        built.contentView = remoteViewSmall;

        notificationManager.notify(notificationId, built);
    }

    /**
     * Gson model for one action button in actionButtons. The renderers read only label and url. It
     * keeps Object's identity hashCode, which the basic renderer uses as a per-button
     * PendingIntent request code.
     */
    public class PushButton {
        @SerializedName("id")
        public String id;

        @SerializedName("label")
        public String label;

        @SerializedName("iconPath")
        public String iconPath;

        @SerializedName("clickAction")
        public String clickAction;

        @SerializedName("url")
        public String url;

        public PushButton(String id, String label, String iconPath, String clickAction, String url) {
            this.id = id;
            this.label = label;
            this.iconPath = iconPath;
            this.clickAction = clickAction;
            this.url = url;
        }

        public String getClickAction() {
            return clickAction;
        }

        public String getIconPath() {
            return iconPath;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        public String getUrl() {
            return url;
        }

        public void setClickAction(String clickAction) {
            this.clickAction = clickAction;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
