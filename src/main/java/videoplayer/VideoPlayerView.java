/*
 * Exposes a SurfaceView as a Flutter platform view and, during construction, connects the given
 * player to that view's surface. On API 28 it only registers a holder callback. On other levels it
 * wires the player directly: it clears any earlier surface, stores the holder, and registers the
 * player's surfaceCallback. It then passes the current surface and its frame size, or null and 0x0
 * when no usable surface exists yet. Disposing releases the holder's surface.
 */
package videoplayer;

import barcode.view.SurfaceHolderCallback;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import io.flutter.plugin.platform.PlatformView;

import player.PlayerBase;
import player.PlayerHandle;

public final class VideoPlayerView implements PlatformView {

    public final SurfaceView surfaceView;

    public VideoPlayerView(Context ctx, PlayerHandle player) {
        this.surfaceView = new SurfaceView(ctx);
        // On API level 28 the direct wiring below is skipped, and attachment is left to this
        // callback.
        if (Build.VERSION.SDK_INT == 28) {
            surfaceView.getHolder().addCallback(new SurfaceHolderCallback(2, player));
            return;
        }
        if (Build.VERSION.SDK_INT <= 25) {
            // Only API 25 and below put the view in media-overlay Z order.
            surfaceView.setZOrderMediaOverlay(true);
        }
        // The handle must actually be a PlayerBase, or this cast throws ClassCastException.
        final PlayerBase playerBase = (PlayerBase) player;
        playerBase.assertNotReleased();
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        playerBase.assertNotReleased();
        // Without a holder, the player is left with no surface and a size of 0x0.
        if (surfaceHolder == null) {
            playerBase.assertNotReleased();
            playerBase.clearSurface();
            playerBase.setSurface(null);
            playerBase.setSurfaceSize(0, 0);
            return;
        }
        playerBase.clearSurface();
        playerBase.surfaceAttached = true;
        playerBase.surfaceHolder = surfaceHolder;
        // Later holder events go to the player's own callback.
        surfaceHolder.addCallback(playerBase.surfaceCallback);
        Surface surface = surfaceHolder.getSurface();
        // A holder can return a surface that is not yet valid, for example 0x0. In that case the
        // player gets null instead.
        if (surface != null && surface.isValid()) {
            playerBase.setSurface(surface);
            Rect surfaceFrame = surfaceHolder.getSurfaceFrame();
            playerBase.setSurfaceSize(surfaceFrame.width(), surfaceFrame.height());
        } else {
            playerBase.setSurface(null);
            playerBase.setSurfaceSize(0, 0);
        }
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void onFlutterViewAttached(View view) {}

    @Override
    public void onFlutterViewDetached() {}

    @Override
    public void onInputConnectionLocked() {}

    @Override
    public void onInputConnectionUnlocked() {}

    @Override
    public void dispose() {
        // The view's own surface is released when Flutter disposes the platform view.
        surfaceView.getHolder().getSurface().release();
    }
}
