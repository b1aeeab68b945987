package camera.capture

import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.util.Log
import concurrent.CancellableFuture
import core.CompletionCaptureCallback
import app.recorder.Dispatcher
import app.recorder.SwitchRunnable
import executors.ExecutorProvider
import futures.ResolvableFuture
import futureutil.FutureUtils
import futureutil.ImmediateFuture
import `j$`.util.DesugarCollections
import `j$`.util.Objects
import java.util.ArrayList
import java.util.Arrays
import java.util.LinkedList
import shared.ComboCaptureCallback

class RequestMonitor {
    @JvmField
    val listeners: MutableList<Any?>

    @JvmField
    val enabled: Boolean

    constructor(enabled: Boolean) {
        listeners = DesugarCollections.synchronizedList(ArrayList<Any?>())
        this.enabled = enabled
    }

    fun wrapCallback(callback: CaptureCallback?): CaptureCallback? {
        return if (enabled) {
            val context = CompletionCaptureCallback(1)
            val future = context.future as ResolvableFuture<*>
            listeners.add(future)
            Log.d(TAG, "RequestListener $context monitoring $this")
            val runnable = SwitchRunnable(this, context, future, 3)
            val directExecutor = ExecutorProvider.directExecutor()
            future.delegate.addListener(runnable, directExecutor)
            ComboCaptureCallback(Arrays.asList(context, callback))
        } else callback
    }

    fun awaitAll(): CancellableFuture<*> {
        if (listeners.isEmpty()) return ImmediateFuture.EMPTY
        val frameListeners = FutureUtils.allAsList(ArrayList(listeners))
        val asyncFunction = ResultsTransform(0)
        val ui = ExecutorProvider.directExecutor()
        val future = FutureUtils.transformAsync(frameListeners, Dispatcher(18, asyncFunction), ui)
        return FutureUtils.nonCancellable(future)
    }

    fun cancelAll() {
        val listenerQueue = LinkedList(listeners)
        while (!listenerQueue.isEmpty()) {
            val listener = listenerQueue.poll()
            Objects.requireNonNull(listener)
            (listener as CancellableFuture<*>).cancel(true)
        }
    }

    constructor(descriptors: MutableList<Any?>, enabled: Boolean) {
        listeners = descriptors
        this.enabled = enabled
    }

    companion object {
        private const val TAG = "RequestMonitor"
    }
}
