package com.fenvalor;

import android.app.NotificationChannel;

/** Applies the SDK's configured icon colour to its channel's light. */
class ChannelSettings {
    static void apply(NotificationChannel channel) {
        int color = FenvalorSdk.getSharedPrefsHelper(FenvalorSdk.getInstance().getContext()).getInteger(SharedPrefsHelper.KEY_DEFAULT_ICON_COLOR);
        if (color != SharedPrefsHelper.NO_INTEGER) channel.setLightColor(color);
    }
}
