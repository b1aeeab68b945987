package com.fenvalor.PushTemplate;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.fenvalor.FenvalorSdk;
import com.fenvalor.FenvalorSdkPushService;
import com.fenvalor.ImageDownloader;
import com.fenvalor.R;
import com.fenvalor.SharedPrefsHelper;

/** What the push templates share: the common title, body and image views, icons and colours. */
public class Utils {
    /** Fills a template's title and message, and its image when asked to, from the push extras. */
    public static RemoteViews renderCommonView(Context context, RemoteViews remoteViews, Bundle extras, String size,
                                               Notification notification, int notificationId, boolean withImage) {
        remoteViews.setTextViewText(R.id.title, extras.getString("title"));
        remoteViews.setTextViewText(R.id.msg, extras.getString("body"));
        String image = extras.getString("image");
        if (withImage && "big".equals(size) && !TextUtils.isEmpty(image)) {
            loadImageURLIntoRemoteView(R.id.big_image, image, remoteViews, context, notification, notificationId);
        }
        return remoteViews;
    }

    /** The push's smallIcon when the app has it, else the SDK's default icon. */
    public static void setSmallIcon(Context context, Bundle extras, NotificationCompat.Builder builder) {
        int icon = FenvalorSdkPushService.getResourceIcon(context, extras.getString("smallIcon"));
        if (icon == 0) {
            int defaultIcon = FenvalorSdk.getSharedPrefsHelper(context).getInteger(SharedPrefsHelper.KEY_DEFAULT_ICON);
            icon = defaultIcon > 0 ? defaultIcon : R.drawable.ic_bell_white_24dp;
        }
        builder.setSmallIcon(icon);
    }

    public static void setSmallIconColor(Context context, NotificationCompat.Builder builder) {
        int color = FenvalorSdk.getSharedPrefsHelper(context).getInteger(SharedPrefsHelper.KEY_DEFAULT_ICON_COLOR);
        if (color != SharedPrefsHelper.NO_INTEGER) builder.setColor(color);
    }

    public static int getColour(String colour, String defaultColour) {
        try {
            return Color.parseColor(colour);
        } catch (RuntimeException e) {
            return Color.parseColor(defaultColour);
        }
    }

    public static void loadImageURLIntoRemoteView(int imageViewId, String imageUrl, RemoteViews remoteViews, Context context,
                                                  Notification notification, int notificationId) {
        Bitmap image = ImageDownloader.getBitmapFromURL(imageUrl);
        if (image != null) remoteViews.setImageViewBitmap(imageViewId, image);
    }

    /** Keeps a deep link inside the app when one of the app's own activities takes it. */
    public static void setPackageNameFromResolveInfoList(Context context, Intent intent) {
        FenvalorSdkPushService.resolveIntentActivity(context, intent);
    }
}
