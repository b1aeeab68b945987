package com.fenvalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Takes the taps on the SDK's notifications: a rating star redraws the rating, anything else opens it. */
public class FenvalorPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("click_rating".equals(intent.getStringExtra("proc_type"))) {
            FenvalorSdkPushService.handleProcessNotification(context, intent);
        } else {
            FenvalorSdkPushService.openNotification(context, intent);
        }
    }
}
