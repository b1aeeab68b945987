/*
 * Routes Android SurfaceHolder lifecycle events to one of three owners, chosen by the integer mode
 * fixed at construction. For mode 0 it tracks surface availability on a FlutterViewSurface and
 * connects, disconnects or resizes its Flutter renderer only when a renderer exists and the view
 * is not paused. For mode 1 it stores or clears the BarcodeView's surface size and calls i() once
 * a size arrives. Any other mode treats the owner as a video player, giving it the new surface and
 * seeking back to its current position, then clearing the surface on destroy. Each branch casts
 * the owner directly, so the owner must match the mode.
 */
package barcode.view;

import app.codec.descriptors.ProxyBase;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import camera.SurfaceSize;

import com.journeyapps.barcodescanner.BarcodeView;

import io.flutter.embedding.engine.renderer.FlutterRenderer;

import player.PlayerBase;
import player.VideoPlayer;

public final class SurfaceHolderCallback implements SurfaceHolder.Callback {

    /** 0: owner is a FlutterViewSurface, 1: owner is a BarcodeView, otherwise a PlayerBase. */
    public final int mode;
    public final Object owner;

    /**
     * No type check happens here; an owner that does not match mode fails with ClassCastException
     * on the first callback.
     */
    public SurfaceHolderCallback(int mode, Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        switch (this.mode) {
            case 0:
                FlutterViewSurface flutterViewSurface = (FlutterViewSurface) this.owner;
                // Set even when no renderer is connected, so the flag follows the holder
                // regardless of renderer state.
                flutterViewSurface.isSurfaceAvailable = true;
                // The expression yields 1 only with a renderer present and not paused; a null
                // renderer gives 0, so nothing is connected.
                if ((flutterViewSurface.flutterRenderer == null || flutterViewSurface.isPaused ? 0 : 1) != 0) {
                    flutterViewSurface.connectSurfaceToRenderer();
                }
                return;
            case 1:
                // Creation needs no work for a BarcodeView; it acts in surfaceChanged once a size
                // is known.
                return;
            default:
                PlayerBase playerBase = (PlayerBase) owner;
                Surface surface = holder.getSurface();
                ((VideoPlayer) playerBase).setSurface(surface);
                ProxyBase proxyBase = (ProxyBase) playerBase;
                long position = ((VideoPlayer) proxyBase).getPosition();

                // Seeks to the position just read, right after the new surface is attached to the
                // player.
                proxyBase.setPosition(position, 1L);
                return;
        }
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        switch (mode) {
            case 0:
                FlutterViewSurface flutterViewSurface = (FlutterViewSurface) this.owner;
                // Cleared first, so the flag is false even when the renderer branch below is
                // skipped.
                flutterViewSurface.isSurfaceAvailable = false;
                FlutterRenderer flutterRenderer = flutterViewSurface.flutterRenderer;
                if ((flutterRenderer == null || flutterViewSurface.isPaused) ? false : true) {
                    if (flutterRenderer == null) {
                        throw new IllegalStateException("disconnectSurfaceFromRenderer() should only be called when flutterRenderer is non-null.");
                    }
                    flutterRenderer.g();
                }
                return;
            case 1:
                BarcodeView barcodeView = (BarcodeView) this.owner;
                // Drops the size recorded in surfaceChanged.
                barcodeView.p = null;
                return;
            // The player's surface is set to null, so it no longer holds the destroyed one.
            default:
                ((VideoPlayer) (PlayerBase) owner).setSurface(null);
                return;
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        switch (mode) {
            case 0:
                FlutterViewSurface flutterViewSurface = (FlutterViewSurface) this.owner;
                FlutterRenderer flutterRenderer = flutterViewSurface.flutterRenderer;
                // A resize reaches the renderer only under the same present-and-not-paused
                // condition used for connecting.
                if (flutterRenderer != null && !flutterViewSurface.isPaused) {
                    if (flutterRenderer == null) {
                        throw new IllegalStateException("changeSurfaceSize() should only be called when flutterRenderer is non-null.");
                    }
                    flutterRenderer.a.onSurfaceChanged(width, height);
                }
                return;
            case 1:
                // A null holder is only logged, and the stored size stays as it was.
                if (holder == null) {
                    int ignored = BarcodeView.S0;
                    Log.e("BarcodeView", "*** WARNING *** surfaceChanged() gave us a null surface!");
                } else {
                    // The size is stored before i() runs, so i() sees the new width and height.
                    SurfaceSize surfaceSize = new SurfaceSize(width, height);
                    BarcodeView barcodeView = (BarcodeView) this.owner;
                    barcodeView.p = surfaceSize;
                    barcodeView.i();
                }
                return;
            // Size changes are ignored for players.
            default:
                return;
        }
    }

    private final void releaseSurface(SurfaceHolder holder) {
    }

    private final void updateSurface(SurfaceHolder holder, int i11, int i12, int i13) {
    }
}
