/*
 * Builds the PendingIntents that rating and carousel notifications attach to their views. A tap
 * either goes as a broadcast to FenvalorPushReceiver, carrying the push bundle plus a proc_type
 * tag, or starts an activity for a deep link or the app's launcher. getPendingIntentNotification
 * picks the path by type constant and accepts only the rating and carousel-image types, throwing
 * for any other. Content taps go through setPendingIntent below Android 12 and through
 * getActivityIntent from Android 12 on. Several paths write into the caller's Bundle, so a bundle
 * reused across calls carries those changes forward.
 */
package com.fenvalor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.fenvalor.PushTemplate.Constants;

import java.util.Random;

public class PendingIntentFactory {

    public static final int BASIC_CONTENT_PENDING_INTENT = 1;
    public static final int AUTO_CAROUSEL_CONTENT_PENDING_INTENT = 2;
    public static final int MANUAL_CAROUSEL_CONTENT_PENDING_INTENT = 3;
    public static final int MANUAL_CAROUSEL_RIGHT_ARROW_PENDING_INTENT = 4;
    public static final int MANUAL_CAROUSEL_LEFT_ARROW_PENDING_INTENT = 5;

    public static final int MANUAL_CAROUSEL_DISMISS_PENDING_INTENT = 6;
    public static final int RATING_CONTENT_PENDING_INTENT = 7;
    public static final int RATING_CLICK1_PENDING_INTENT = 8;
    public static final int RATING_CLICK2_PENDING_INTENT = 9;
    public static final int RATING_CLICK3_PENDING_INTENT = 10;
    public static final int RATING_CLICK4_PENDING_INTENT = 11;
    public static final int RATING_CLICK5_PENDING_INTENT = 12;
    public static final int CAROUSEL_IMAGE_CLICK = 13;
    public static final int FIVE_ICON_CONTENT_PENDING_INTENT = 14;
    public static final int FIVE_ICON_CLOSE_PENDING_INTENT = 19;

    public static final int PRODUCT_DISPLAY_CONTENT_PENDING_INTENT = 20;
    public static final int PRODUCT_DISPLAY_DL1_PENDING_INTENT = 21;
    public static final int PRODUCT_DISPLAY_DL2_PENDING_INTENT = 22;
    public static final int PRODUCT_DISPLAY_DL3_PENDING_INTENT = 23;

    public static final int PRODUCT_DISPLAY_CONTENT_SMALL1_PENDING_INTENT = 24;
    public static final int PRODUCT_DISPLAY_CONTENT_SMALL2_PENDING_INTENT = 25;
    public static final int PRODUCT_DISPLAY_CONTENT_SMALL3_PENDING_INTENT = 26;

    public static final int PRODUCT_DISPLAY_BUY_NOW_PENDING_INTENT = 27;
    public static final int PRODUCT_DISPLAY_DISMISS_PENDING_INTENT = 28;

    public static final int ZERO_BEZEL_CONTENT_PENDING_INTENT = 29;
    public static final int TIMER_CONTENT_PENDING_INTENT = 30;
    public static final int INPUT_BOX_CONTENT_PENDING_INTENT = 31;
    public static final int INPUT_BOX_REPLY_PENDING_INTENT = 32;
    /**
     * Get a pending intent for a notification action.
     *
     * @param context           context
     * @param notificationId    id of the notification
     * @param bundle            extras from pushbundle
     * @param pendingIntentType one of the rating content, rating click or carousel image click types
     * @return PendingIntent to be given to NotificationManager
     */
    public static PendingIntent getPendingIntentNotification(Context context, int notificationId,
                                                             Bundle bundle, int pendingIntentType) {
        PendingIntent intent;
        switch (pendingIntentType) {
            case RATING_CONTENT_PENDING_INTENT:
                Intent basicClickAction = new Intent(context, FenvalorPushReceiver.class);
                // A random request code keeps this PendingIntent from matching, and with
                // FLAG_UPDATE_CURRENT overwriting, one built earlier, because Android matches
                // PendingIntents by request code and intent filter, not by extras.
                int requestCode = new Random().nextInt();
                // A deep link is filled in when the bundle has none, so the activity path opens a
                // URI rather than the launcher; this writes into the caller's bundle.
                if (bundle.getString(Constants.DEEP_LINK_KEY) == null) bundle.putString(Constants.DEEP_LINK_KEY, "https://push-vendor.example");
                // Below Android 12 the tap goes through the receiver; from Android 12 a
                // notification tap may not start an activity from a broadcast receiver, so the
                // activity PendingIntent is built directly.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S){
                    intent = setPendingIntent(context, notificationId, bundle, basicClickAction, requestCode);
                }else{
                    intent = getActivityIntent(bundle, context);
                }
                break;
            case RATING_CLICK1_PENDING_INTENT:
            case RATING_CLICK2_PENDING_INTENT:
            case RATING_CLICK3_PENDING_INTENT:
            case RATING_CLICK4_PENDING_INTENT:
            case RATING_CLICK5_PENDING_INTENT:
                // Starts at 5 so RATING_CLICK5 falls through the inner switch unchanged; for
                // example RATING_CLICK3 (10) sets 3, the same mapping getRatingStarNumber gives.
                int clickedRating = 5;
                switch (pendingIntentType) {
                    case RATING_CLICK1_PENDING_INTENT:
                        clickedRating = 1;
                        break;
                    case RATING_CLICK2_PENDING_INTENT:
                        clickedRating = 2;
                        break;
                    case RATING_CLICK3_PENDING_INTENT:
                        clickedRating = 3;
                        break;
                    case RATING_CLICK4_PENDING_INTENT:
                        clickedRating = 4;
                        break;
                }
                Intent ratingAction = new Intent(context, FenvalorPushReceiver.class);
                ratingAction.putExtras(bundle);
                ratingAction.putExtra(Constants.EXTRAS_FROM, "FenvalorPushReceiver");
                ratingAction.putExtra("proc_type", "click_rating");
                ratingAction.putExtra("click"+clickedRating, true);
                ratingAction.putExtra(Constants.KEY_CLICKED_STAR, clickedRating);
                ratingAction.putExtra(Constants.NOTIFICATION_ID, notificationId);
                int flagRating = PendingIntent.FLAG_UPDATE_CURRENT;
                // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flagRating = PendingIntent.FLAG_IMMUTABLE | flagRating;
                }
                // Star n uses rCodes[n-1], so star 3 reads rCodes[2] and the array needs at least
                // as many entries as the clicked star; with no array every star uses request code
                // 0. The five star intents differ only in extras, so their request codes are what
                // keep them apart as separate PendingIntents.
                int[] rCodes = bundle.getIntArray(Constants.KEY_REQUEST_CODES);
                int customRequestCode = 0;
                if (rCodes != null) {
                    customRequestCode = rCodes[clickedRating - 1];
                }
                intent = PendingIntent.getBroadcast(context, customRequestCode, ratingAction, flagRating);
                break;
            case CAROUSEL_IMAGE_CLICK:
                // The image link is taken out of the passed bundle and sent under
                // KEY_CLICKED_IMAGE_CAROUSEL instead.
                String openUrl = bundle.getString(Constants.CAROUSEL_IMAGE_LINK);
                bundle.remove(Constants.CAROUSEL_IMAGE_LINK);
                Intent carouselClickAction = new Intent(context, FenvalorPushReceiver.class);
                carouselClickAction.putExtras(bundle);
                carouselClickAction.putExtra(Constants.EXTRAS_FROM, "FenvalorPushReceiver");
                carouselClickAction.putExtra("proc_type", "click_carousel_image");
                carouselClickAction.putExtra(Constants.KEY_CLICKED_IMAGE_CAROUSEL, openUrl);
                carouselClickAction.putExtra(Constants.NOTIFICATION_ID, notificationId);
                flagRating = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flagRating = PendingIntent.FLAG_IMMUTABLE | flagRating;
                }
                intent = PendingIntent.getBroadcast(context, new Random().nextInt(), carouselClickAction, flagRating);
                break;
            // The basic, carousel-content and other template types all end here.
            default:
                throw new IllegalArgumentException("Invalid pendingIntentType");
        }
        return intent;
    }

    /**
     * Wraps basicClickAction as a broadcast carrying the bundle, or returns getActivityIntent's
     * activity PendingIntent when it is null. The bundle is copied in before "action" is removed,
     * so only the intent loses that key.
     */
    public static PendingIntent setPendingIntent(
            Context context,
            int notificationId,
            Bundle bundle,
            Intent basicClickAction,
            int requestCode
    ) {
        if (bundle.get(Constants.DEEP_LINK_KEY) != null) {
            bundle.putBoolean(Constants.DEEP_LINK_KEY, true);
        }
        PendingIntent intent = null;
        if (basicClickAction != null) {
            basicClickAction.putExtras(bundle);
        } else {
            return getActivityIntent(bundle, context);
        }
        basicClickAction.removeExtra("action");
        basicClickAction.putExtra(Constants.FENVALOR_FROM_KEY, Constants.FENVALOR_FROM);
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        basicClickAction.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Here the immutable flag is added only from Android 12, where a mutability flag is
        // mandatory, unlike the API 23 check used elsewhere in this class.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flag = PendingIntent.FLAG_IMMUTABLE | flag;
        }
        intent = PendingIntent.getBroadcast(context, requestCode, basicClickAction, flag);
        return intent;
    }

    /**
     * Targets ACTION_VIEW on the bundle's deep link when it holds a non-null string, otherwise the
     * app's launch intent. Returns null when the package has no launchable activity. The whole
     * bundle rides along as extras, minus "action".
     */
    public static PendingIntent getActivityIntent(@NonNull Bundle bundle, @NonNull Context context) {
        Intent intent;
        if (bundle.containsKey(Constants.DEEP_LINK_KEY) && bundle.getString(Constants.DEEP_LINK_KEY) != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bundle.getString(Constants.DEEP_LINK_KEY)));
            com.fenvalor.PushTemplate.Utils.setPackageNameFromResolveInfoList(context, intent);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                return null;
            }
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running instance of the target activity instead of
        // stacking a new one; NEW_TASK is needed because the start comes from outside an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtras(bundle);
        intent.removeExtra("action");
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag = PendingIntent.FLAG_IMMUTABLE | flag;
        }
        return PendingIntent.getActivity(context, new Random().nextInt(), intent,flag);
    }
    /**
     * RATING_CLICK1 to RATING_CLICK4 give 1 to 4; any other value, RATING_CLICK5 or not, gives 5.
     * For example 9 (RATING_CLICK2) gives 2.
     */
    public static  int getRatingStarNumber(int pendingIntentType){
        int ratingNum = 5;
        switch (pendingIntentType) {
            case RATING_CLICK1_PENDING_INTENT:
                ratingNum = 1;
                break;
            case RATING_CLICK2_PENDING_INTENT:
                ratingNum = 2;
                break;
            case RATING_CLICK3_PENDING_INTENT:
                ratingNum = 3;
                break;
            case RATING_CLICK4_PENDING_INTENT:
                ratingNum = 4;
                break;
        }
        return ratingNum;
    }
}
