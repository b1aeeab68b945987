package apicompat;

import android.widget.RemoteViews;

/** RemoteViews calls of API 24 and newer. */
public class RemoteViewsHelper {
    public static void setChronometerCountDown(RemoteViews remoteViews, int viewId) {
        remoteViews.setChronometerCountDown(viewId, true);
    }
}
