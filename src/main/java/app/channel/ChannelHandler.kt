/*
 * Routes several callback interfaces through one class, choosing behaviour by the integer `kind`
 * fixed at construction and casting `target` to whatever type that branch needs. The `K` handler
 * unpacks a positional argument list, applies a camera-id call on the host, and replies with
 * either a one-element list or the converted throwable. Other entry points turn a bitmap into PNG
 * bytes, store and forward log entries, react to scope updates, report task completion and chain a
 * string id into a new task. Each method reads only its own `kind` values, so `kind` and `target`
 * must be chosen together for the method that will be called.
 */
package app.channel

import android.graphics.Bitmap
import android.hardware.camera2.CaptureRequest
import android.os.Build
import android.util.Range
import android.util.Size
import android.view.Display
import android.view.WindowManager

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.sentry.K1_2
import io.sentry.M1_2
import io.sentry.i1_2
import io.sentry.r1_2
import p5.r7_2
import q5.Q2_2

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A mismatched `kind`/`target` pair is not detected at construction; it surfaces as a
 * ClassCastException when the branch first casts `target`.
 */
class ChannelHandler(@JvmField val kind: Int, @JvmField val target: Any?) :
    Z8.b_2, n_2, OnCompleteListener<Any?>, O5.g_2, io.sentry.J0_2,
    io.sentry.util.b_2, r1_2, io.sentry.H0_2, k1.c_2, F5.j_2 {

    /**
     * The casts of `arg` and its elements run before each `try`, so a malformed list throws to the
     * caller rather than being delivered through `reply`.
     */
    override fun K(arg: Any?, reply: Y6.a0_2) {
        when (kind) {
            0 -> {
                val list = arg as List<*>
                val camera = list[0] as G.m_2
                // Success is always wrapped in a one-element list, even for void calls
                // (`listOf(null)`), while any throwable from the call goes through `r7_2.a` into
                // the same reply.
                reply.k(try {
                    listOf(camera.a())
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            1 -> {
                val host = target as c_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                val low = list[1] as Long
                val high = list[2] as Long
                reply.k(try {
                    // Long values are narrowed with `toInt`, which wraps silently: 4294967297L
                    // becomes 1. `Range` rejects an upper bound below the lower one (low 30, high
                    // 15), and that exception is caught and sent back as the reply.
                    host.a.c.a(cameraId, Range(low.toInt(), high.toInt()))
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            2 -> {
                val host = target as p_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                val width = list[1] as Long
                val height = list[2] as Long
                reply.k(try {
                    host.a.c.a(cameraId, Size(width.toInt(), height.toInt()))
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            3 -> {
                val host = target as k_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                reply.k(try {
                    host.a.c.a(cameraId, CaptureRequest.CONTROL_AE_LOCK)
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            4 -> {
                val host = target as i_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                val cameraInfo = list[1] as androidx.camera.core.impl.E_2
                val width = list[2] as Double
                val height = list[3] as Double
                reply.k(try {
                    val registrar = host.a
                    val instanceManager = registrar.c
                    // From API 30 the display comes from `registrar.g` directly; older versions
                    // look up the window service and use its default display.
                    val display: Display? = if (Build.VERSION.SDK_INT >= 30) {
                        registrar.g.display
                    } else {
                        (registrar.g.getSystemService("window") as WindowManager).defaultDisplay
                    }
                    // Throwing here keeps a missing display inside the `try`, so it reaches the
                    // caller as an error reply instead of escaping.
                    if (display == null) {
                        throw IllegalStateException("A Display could not be retrieved.")
                    }
                    // Width and height arrive as Double and are narrowed to Float for `G.A_2`.
                    instanceManager.a(cameraId, G.A_2(display, cameraInfo, width.toFloat(), height.toFloat()))
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            5 -> {
                val list = arg as List<*>
                val point = list[0] as G.k0_2
                reply.k(try {
                    // The numeric field `c` is widened to Double before it is returned.
                    listOf(point.c.toDouble())
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            6 -> {
                val host = target as c_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                reply.k(try {
                    host.a.c.a(cameraId, u.A_2(2, host))
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            7 -> {
                val host = target as i_2
                val list = arg as List<*>
                val pendingRecording = list[0] as X.n_2
                val listener = list[1] as K0_2
                reply.k(try {
                    // The value returned by `host.l` is passed back as the single element of the
                    // reply.
                    listOf(host.l(pendingRecording, listener))
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            8 -> {
                val host = target as k_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                val size = list[1] as Size
                reply.k(try {
                    host.a.c.a(cameraId, C0_2(size))
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
            else -> {
                val host = target as c_2
                val list = arg as List<*>
                val cameraId = list[0] as Long
                reply.k(try {
                    host.a.c.a(cameraId, K0_2(host))
                    listOf(null)
                } catch (t: Throwable) {
                    r7_2.a(t)
                })
            }
        }
    }

    /**
     * A null bitmap produces an error through `b` with a null code; otherwise the bitmap is
     * encoded as PNG, whose lossless format ignores the quality argument.
     */
    fun onSnapshotTaken(bitmap: Bitmap?) {
        val result = target as io.flutter.plugins.googlemaps.y0_2
        if (bitmap == null) {
            result.b(
                io.flutter.plugins.googlemaps.x_2(
                    null,
                    "Snapshot failure",
                    "Unable to take snapshot"
                )
            )
        } else {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val byteArray = stream.toByteArray()
            // Recycling happens only after the bytes are copied out, and the bitmap must not be
            // used after this point.
            bitmap.recycle()
            result.success(byteArray)
        }
    }

    /**
     * The cast allows null, but branch 27 dereferences `log` with `!!`, so a null value throws
     * there; the other branch passes null on to the consumer.
     */
    override fun accept(value: Any?) {
        val log = value as k2.a_2?
        when (kind) {
            27 -> {
                val host = target as k2.h_2
                val time = log!!.b
                val bytes = X0.g_2.d(log.c, log.a)
                val entry = k2.g_2(time, bytes)
                // Every entry is stored in `host.d`, but it is forwarded through `host.b` only
                // when `host.k` still equals the sentinel compared here or the entry's time is at
                // or after `host.k`. With `k` = 1000, time 999 is stored only, while time 1000 is
                // also forwarded.
                host.d.add(entry)
                val firstLogTimestamp = host.k
                if (firstLogTimestamp == -9223372036854775807L || log.b >= firstLogTimestamp) {
                    host.b(entry)
                }
            }
            else -> {
                val consumer = target as P5.J_2
                consumer.a(log)
            }
        }
    }

    /**
     * The value is returned unchanged; the cast only admits null or an `h2.r_2`, and anything else
     * throws.
     */
    override fun apply(value: Any?): Any? {
        val event = value as h2.r_2?
        return event
    }

    override fun b(): Any? {
        return when (kind) {
            23 -> {
                val dataStore = target as io.sentry.cache.b_2
                dataStore.a.serializer
            }

            else -> {
                val observer = target as io.sentry.cache.f_2
                val options = observer.a
                // With no scope cache directory the method logs at INFO and returns a fresh
                // `tape.b_2` instead of a file-backed queue.
                val currentScopeDir = io.sentry.cache.a_2.b(options, ".scope-cache")
                if (currentScopeDir == null) {
                    options.logger.m(
                        i1_2.INFO,
                        "Cache dir is not set, cannot store in scope cache"
                    )
                    io.sentry.cache.tape.b_2()
                } else {
                    val breadcrumbsFile = File(currentScopeDir, "breadcrumbs.json")
                    val queue = try {
                        val maxBreadcrumbs = options.maxBreadcrumbs
                        // If constructing the queue fails after the file is opened, the file is
                        // closed before the error is rethrown, so no handle is left open.
                        val file = io.sentry.cache.tape.g_2.e(breadcrumbsFile)
                        try {
                            io.sentry.cache.tape.g_2(breadcrumbsFile, file, maxBreadcrumbs)
                        } catch (t: Throwable) {
                            file.close()
                            throw t
                        }
                    } catch (e: IOException) {
                        // On an IOException the breadcrumbs file is deleted and opening is retried
                        // once; a second IOException is logged and yields a fresh `tape.b_2`.
                        // Throwables other than IOException from the first attempt are not caught
                        // here.
                        try {
                            breadcrumbsFile.delete()
                            val maxBreadcrumbs = options.maxBreadcrumbs
                            val file = io.sentry.cache.tape.g_2.e(breadcrumbsFile)
                            try {
                                io.sentry.cache.tape.g_2(breadcrumbsFile, file, maxBreadcrumbs)
                            } catch (t: Throwable) {
                                file.close()
                                throw t
                            }
                        } catch (e2: IOException) {
                            options.logger.e(i1_2.ERROR, "Failed to create breadcrumbs queue", e2)
                            return io.sentry.cache.tape.b_2()
                        }
                    }
                    // The opened queue is wrapped in `c_2` together with a callback bound to this
                    // observer.
                    io.sentry.cache.tape.c_2(queue, Y8.s_2(18, observer))
                }
            }
        }
    }

    /**
     * The `current` argument is ignored; a new `Da.g_2` replaces `host.s`, and its `b` and `c`
     * fields seed the context passed to every scope observer.
     */
    override fun c(current: Da.g_2?) {
        val created = Da.g_2(11)
        val host = target as io.sentry.I0_2
        host.s = created
        val traceContext = K1_2(created.b as io.sentry.protocol.t_2, created.c as M1_2, "default", null, null)
        traceContext.i = "auto"
        for (observer in host.l.scopeObservers) {
            observer.b(traceContext, host)
        }
    }

    override fun e(event: m_2?) {
        // Forwards the event together with the target's `b` field to `G0_2.c`.
        G0_2.c(event, (target as x0_2).b)
    }

    override fun g(scope: io.sentry.I0_2?) {
        when (kind) {
            18 -> {
                val host = target as io.sentry.android.core.M_2
                // `host.a` is set only while it reads 0, so the first session start time recorded,
                // in milliseconds, is kept on later calls.
                if (host.a.toLong() == 0L) {
                    val session = scope!!.m
                    if (session?.a?.clone() != null) {
                        val started = session.a
                        host.a.set((if (started !== null) started.clone() as Date else null)!!.time)
                    }
                }
            }
            19 -> {
                val dirty = target as AtomicBoolean
                val session = scope!!.m
                if (session?.a?.clone() != null) {
                    // The flag is only ever set to true here; clearing it is left to whoever owns
                    // the AtomicBoolean.
                    dirty.set(true)
                }
            }
            20 -> {
                val host = target as io.sentry.android.core.internal.gestures.f_2
                synchronized(scope!!.o) {
                    // Under the lock on `scope.o`, `scope.b()` runs only when the scope's `b` is
                    // the very instance held in `host.e`, compared by identity.
                    if (scope.b === host.e) {
                        scope.b()
                    }
                }
            }
            21 -> {
                val host = target as io.sentry.android.replay.capture.h_2
                scope!!.c(host.i())
            }
            else -> {
                val host = target as io.sentry.android.replay.capture.q_2
                scope!!.c(host.i())
                val screen = scope.e
                // Only the text after the last dot is kept, so "com.app.MainActivity" becomes
                // "MainActivity"; a name without a dot stays whole, and null stays null.
                val screenName = screen?.substringAfterLast('.')
                val holder = host.m
                val prev = holder.a.getAndSet(screenName)
                // `getAndSet` swaps in the new name and returns the old one, so the task runs only
                // when the name actually changes; a repeat of "MainActivity" does nothing.
                if (prev != screenName) {
                    val task = io.sentry.android.replay.capture.c_2(prev, screenName, holder.c, 5)
                    val strategy = holder.b
                    // When the checker reports true, the task is handed to `Q2_2.b` with the
                    // executor from `e_2.g`; otherwise it runs inline, and any throwable is logged
                    // rather than propagated.
                    if (strategy.a.mainThreadChecker.a()) {
                        Q2_2.b(
                            io.sentry.android.replay.capture.e_2.g(strategy),
                            strategy.a,
                            "CaptureStrategy.runInBackground",
                            io.sentry.android.replay.capture.b_2(task, 5)
                        )
                    } else {
                        try {
                            task()
                        } catch (e: Throwable) {
                            strategy.a.logger.e(
                                i1_2.ERROR,
                                "Failed to execute task CaptureStrategy.runInBackground",
                                e
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onComplete(task: Task<Any?>?) {
        val completer = target
        // A null task throws on `!!`; `p()` decides which callback method receives the outcome.
        val success = task!!.p()
        when (kind) {
            12 -> {
                val callback = completer as g9.q_2
                if (success) {
                    callback.a()
                } else {
                    // Both branches report failure by passing `task.k()` to `c`. Kind 12 signals
                    // success with no value, while the other kind passes `task.l()` to `success`.
                    callback.c(task.k())
                }
            }

            else -> {
                val callback = completer as g9.p_2
                if (success) {
                    callback.success(task.l())
                } else {
                    callback.c(task.k())
                }
            }
        }
    }

    /**
     * The id, which may be null, is wrapped in a `D.b_2` request and bound with the host into a
     * callable. That callable is scheduled through `p5.c0_2.c` on `host.c`, and the resulting task
     * is returned for chaining.
     */
    override fun then(value: Any?): Task<Any?>? {
        val id = value as String?
        val host = target as k6.a_2
        val request = D.b_2(id)
        val callable = W3.D_2(6, host, request)
        return p5.c0_2.c(host.c, callable)
    }
}
