package com.fenvalor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Told when the user dismisses one of the SDK's notifications. */
public class FenvalorCancelReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        FenvalorSdk.logger.debug("notification %s dismissed", intent.getStringExtra("pushId"));
    }
}
