/*
 * A Callable whose kind selects the job call() performs, with payload holding the input that job
 * needs. The secondary constructors fix kind 1 for a measurement service and kind 3 for a weakly
 * held root view. Depending on kind, call() may build a J1_2 from request data, run a Runnable,
 * render a view to a Base64 JPEG string, run a BackgroundTask with started and cancelled
 * bookkeeping, or resolve a stored value through the shared ValueResolver.
 */
package app.codec.descriptors

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.Process
import android.util.Base64
import android.view.View
import com.google.android.gms.measurement.internal.zzbg
import com.google.android.gms.measurement.internal.zzjc
import common.ValueResolver
import errors.TaskCanceledException
import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference
import java.util.Objects
import java.util.concurrent.Callable
import sources.SourceRecord
import tasks.BackgroundTask
import util.TrackedValue
import utils.StoredValue

class TaskCallable(@JvmField val kind: Int, @JvmField val payload: Any?) : Callable<Any?> {

    /**
     * Only service is kept as the payload. requireNonNull throws NullPointerException when service
     * is null.
     */
    constructor(service: zzjc?, event: zzbg?, name: String?) : this(1, Objects.requireNonNull(service))

    /**
     * The WeakReference does not keep the view alive, and call() returns "" once the view has been
     * collected.
     */
    constructor(rootView: View) : this(3, WeakReference(rootView))

    override fun call(): Any? = when (kind) {
        0 -> com.google.android.gms.internal.measurement.J1_2((payload as MeasurementRequest).data)
        1 -> {
            val service = payload as zzjc
            service.l_2.verify()
            val component: RuntimeComponent = service.l_2.component
            MeasurementRuntime.checkReady(component)
            component.initialize()
            // Kind 1 verifies and initializes the component, then always throws, so it never
            // produces a value.
            throw IllegalStateException("Unexpected call on client side")
        }

        2 -> {
            (payload as Runnable).run()
            null
        }

        3 -> {
            // A missing or zero-sized view returns "" before reaching Bitmap.createBitmap, which
            // rejects zero dimensions.
            val view = (payload as WeakReference<*>).get() as View?
            if (view == null || view.width == 0 || view.height == 0) {
                ""
            } else {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
                view.draw(Canvas(bitmap))
                val byteArrayOutputStream = ByteArrayOutputStream()
                // JPEG quality is 10. Base64 flag 2 is NO_WRAP, so the string contains no line
                // breaks.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 10, byteArrayOutputStream)
                Base64.encodeToString(byteArrayOutputStream.toByteArray(), 2)
            }
        }

        4 -> {
            val task = payload as BackgroundTask
            val started = task.started
            val cancelled = task.cancelled
            // started is set before the job runs. A TaskCanceledException is swallowed only if
            // cancelled was already set.
            started.set(true)
            try {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                try {
                    task.job.run()
                } catch (e: TaskCanceledException) {
                    if (!cancelled.get()) {
                        throw e
                    }
                }
                Binder.flushPendingCommands()
            } catch (e: Throwable) {
                // On any failure, cancelled is set, finish(null) runs in the finally block and the
                // error propagates. Each path therefore calls finish exactly once.
                try {
                    cancelled.set(true)
                    throw e
                } finally {
                    task.finish(null)
                }
            }
            task.finish(null)
            null
        }

        5 -> {
            val fe = payload as SourceRecord
            // Kinds 5, 6 and any remaining kind all resolve their payload's stored value through
            // the same shared resolver.
            ValueResolver.shared.resolve(fe.value)
        }

        6 -> {
            val fe = payload as TrackedValue
            ValueResolver.shared.resolve(fe.content)
        }

        else -> {
            val fe = payload as StoredValue
            ValueResolver.shared.resolve(fe.content)
        }
    }
}
