/*
 * Builds and tunes the one notification channel the push SDK posts to, so that only code running
 * on API 26 and newer loads the channel class. Callers pick an importance through one of the two
 * factories, then apply whichever setters they need to the channel before registering it.
 */
package apicompat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.media.AudioAttributes;
import android.media.RingtoneManager;

/** The push SDK's notification channel, kept apart so that only API 26 and newer load it. */
public class ChannelHelper {
    public static final String CHANNEL_ID = "fenvalor_push";
    private static final String CHANNEL_NAME = "Notifications";

    public static NotificationChannel createDefaultChannel() {
        // Both factories use the same channel id, and Android keeps the importance of a channel
        // that is already registered, so whichever one was registered first decides the
        // importance.
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
    }

    public static NotificationChannel createChannel() {
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
    }

    /** The SDK's channel stands in no group of the app's. */
    public static void setChannelGroup(NotificationChannel channel) {
        channel.setGroup(null);
    }

    public static void setChannelBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void setChannelExtras(NotificationChannel channel) {
        channel.enableLights(true);
        channel.enableVibration(true);
    }

    public static void setChannelSound(NotificationChannel channel) {
        // Uses the device's default notification sound, played with notification usage.
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
    }

    public static void setChannelBase(NotificationChannel channel) {
        channel.setDescription(CHANNEL_NAME);
    }
}
