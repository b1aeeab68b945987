/*
 * Routes many unrelated callback interfaces through one class. Each instance carries an integer
 * tag and two untyped slots, first and second, and each method casts these slots to the types it
 * needs. Where one interface method serves several roles, a when on tag picks the branch, and the
 * else branch covers every other tag. Camera capture, login replies, error reporting, media track
 * selection, task completion and component loading all pass through here. Callers must pair each
 * tag with slot values of the matching types, or the casts throw ClassCastException.
 */
package app.dispatch2

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.os.Trace
import android.text.TextUtils
import android.view.Surface
import android.view.View
import androidx.appcompat.app.S_2
import androidx.camera.core.impl.E0_2
import androidx.camera.core.impl.P
import androidx.camera.core.impl.i0_2
import androidx.camera.core.impl.j0_2
import androidx.camera.core.impl.r0_2
import app.camera.analysis.CameraCore
import app.camera.analysis.InitRunnable
import app.camera.analysis.SafeCloseImageReader
import app.camera.analysis.SurfaceProvider
import app.camera.analysis.SurfaceRequest
import app.camera.analysis.TransformInfo
import app.camera.analysis.TransformInfoListener
import appevents.AppEventActivator
import asyncfunctions.TaggedAsyncFunction
import auth.ResultSink
import capture.CaptureRequestHandler
import capture.CaptureSession
import channel.MethodResult
import channel.Reply
import collection.ArrayMap
import com.facebook.login.GetTokenLoginMethodHandler
import com.facebook.login.LoginClient
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import completer.FutureCompleter
import completer.FutureResolver
import components.Component
import components.ComponentFactory
import concurrent.ListenableFuture
import di.ComponentContainer
import events.State
import events.StateListener
import executors.CameraExecutors
import extractor.ContextStringReader
import extractor.Extractor
import extractor.ExtractorsFactory
import files.FileCallback
import functions.TaggedFunction
import futures.AsyncFunction
import futures.FutureChain
import futures.Futures
import futures.ImmediateFuture
import gates.RequestGate
import gl.GlChecks
import gl.InputFormat
import holders.SessionHolder
import immutable.ImmutableList
import immutable.RegularImmutableList
import io.flutter.plugins.googlemaps.u0_2
import io.flutter.plugins.googlemaps.x_2
import io.flutter.plugins.googlemaps.y0_2
import io.sentry.I0_2
import io.sentry.J0_2
import io.sentry.Q_2
import io.sentry.a0_2
import io.sentry.android.core.SentryAndroidOptions
import io.sentry.g0_2
import io.sentry.i1_2
import lifecycle.CameraProvider
import listeners.HolderCallback
import listeners.ParserFactory
import media.TrackGroup
import pigeon.ChannelErrors
import platform.AppSettings
import platform.CompletedListener
import platform.GraphRequests
import preview.PreviewController
import render.StillCapture
import render.SurfaceRenderer
import runnables.SingleArgRunnable
import runnables.TripleArgRunnable
import safety.CrashShield
import sdk.Sdk
import sdk.UserSettings
import subtitle.FallbackExtractor
import subtitle.SubtitleExtractorsFactory
import surfaces.SurfaceResultListener
import tasks.TaskContinuation
import text.SubtitleExtractor
import trackselection.LanguageTrackInfo
import trackselection.SelectorParameters
import trackselection.TrackInfoFactory
import trackselection.VideoTrackInfo
import util.MathUtil
import versions.NamedValue
import video.StreamUpdateCallback
import worker.FileSlave
import worker.FileSource
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/** Shared implementation of several callbacks; [tag] selects the behaviour of methods that have more than one. */
class DispatchAdapter (
    val tag: Int,
    val first: Any?,
    val second: Any?
) : ExtractorsFactory, FutureResolver, i0_2, TrackInfoFactory, TransformInfoListener, SurfaceProvider, FileCallback,
    AsyncFunction, ComponentFactory, CompletedListener, OnCompleteListener<Any?>, TaskContinuation, StateListener,
    Reply, a0_2, J0_2 {
    /**
     * Returns the same instance and ignores the given parser factory. Later extractor creation
     * still uses the factory held in first.
     */
    override fun withParent(parserFactory: ParserFactory): ExtractorsFactory {
        return this
    }

    /**
     * The input argument is unused. Only element 0 of the config list in second is read, with
     * defaults of 100 and 0 for the two values passed to capture, so an empty list throws.
     */
    override fun apply(input: Any?): ListenableFuture {
        val handler = first as CaptureRequestHandler
        val captureConfigs = second as List<*>
        val quality = ((captureConfigs[0] as P).b.o0(P.j, 100) as Int?)!!
        val rotation = ((captureConfigs[0] as P).b.o0(P.i, 0) as Int?)!!
        val pipeline = ((handler.session as SessionHolder).value as CaptureSession).pipeline
        // With no pipeline, the failure is returned as an already-completed ImmediateFuture
        // holding the exception rather than thrown, so callers see it through the future.
        val future: ListenableFuture = if (pipeline != null) {
            (pipeline.stillCapture as StillCapture).capture(quality, rotation)
        } else {
            ImmediateFuture(1, Exception("Failed to take picture: pipeline is not ready."))
        }
        return future
    }

    /**
     * A surface is supplied only when the controller has a camera or a preview; otherwise the
     * request is left unanswered. The texture's buffer is sized to the requested resolution before
     * it is wrapped, and second is the executor on which the result listener runs.
     */
    override fun provideSurface(request: SurfaceRequest) {
        val controller = first as PreviewController
        if (controller.camera != null || controller.preview != null) {
            // textureEntry must be set whenever camera or preview is set, or the !! throws.
            val entry = controller.textureEntry!!
            val texture = entry.surfaceTexture()
            texture.setDefaultBufferSize(request.resolution.width, request.resolution.height)
            val surface = Surface(texture)
            request.supplySurface(surface, second as Executor, SurfaceResultListener(1))
        }
    }

    /**
     * Both source and file are stored before onReady runs, so the callback can read them. If
     * onReady is null, the fields are still updated.
     */
    override fun onFileSaved(file: File) {
        val slave = first as FileSlave
        slave.source = second as FileSource
        slave.file = file
        val onReady = slave.onReady
        onReady?.run()
    }

    /**
     * Detaches the listener from the client in handler.c and clears that field, then hides view g
     * of the target before inspecting the reply. Every path that does not finish through l or the
     * user fetch ends in handler.d().j().
     */
    override fun onLoginResult(bundle: Bundle?) {
        val handler = first as GetTokenLoginMethodHandler
        val request = second as LoginClient.Request
        val client = handler.c
        if (client != null) {
            client.listener = null
        }
        handler.c = null
        val listener = handler.d().e
        if (listener != null) {
            (listener.target as com.facebook.login.t_2).g.visibility = View.GONE
        }
        // A null bundle skips all checks and goes straight to j() at the end.
        if (bundle != null) {
            // A missing permission list or requested set is treated as empty. An empty requested
            // set therefore passes containsAll trivially.
            var permissions: List<String?>? = bundle.getStringArrayList("com.facebook.platform.extra.PERMISSIONS")
            if (permissions == null) {
                permissions = emptyList()
            }
            var requested = request.b
            if (requested == null) {
                requested = emptySet()
            }
            val idToken = bundle.getString("com.facebook.platform.extra.ID_TOKEN")
            // When openid is requested, a null or empty id token ends the attempt through j()
            // before any permission check.
            if (requested.contains("openid") && (idToken == null || idToken.isEmpty())) {
                handler.d().j()
                return
            }
            // Example: granted [email, public_profile] with requested {email} passes here.
            // Requested {email, user_friends} falls through to the missing-permission branch
            // below.
            if (permissions.containsAll(requested)) {
                val userId = bundle.getString("com.facebook.platform.extra.USER_ID")
                // With a user id present, l completes with the bundle. Otherwise the view is shown
                // again and a request is made with the access token, and S_2 receives the bundle,
                // handler and request to continue.
                if (userId != null && userId.isNotEmpty()) {
                    handler.l(request, bundle)
                    return
                }
                val progressListener = handler.d().e
                if (progressListener != null) {
                    (progressListener.target as com.facebook.login.t_2).g.visibility = View.VISIBLE
                }
                val accessToken = bundle.getString("com.facebook.platform.extra.ACCESS_TOKEN")
                    ?: throw IllegalStateException("Required value was null.")
                GraphRequests.fetchWithAccessToken(S_2(bundle, handler, request, 7), accessToken)
                return
            }
            // Collects the requested permissions the reply did not grant. The set is reported
            // under new_permissions when non-empty and replaces request.b before j() runs.
            val missing = HashSet<String>()
            for (permission in requested) {
                if (!permissions.contains(permission)) {
                    missing.add(permission)
                }
            }
            if (!missing.isEmpty()) {
                handler.a("new_permissions", TextUtils.join(",", missing))
            }
            request.b = missing
        }
        handler.d().j()
    }

    /**
     * The gate's pending flag is cleared before forwarding, so the downstream listener already
     * sees the gate as not pending.
     */
    override fun onStateChanged(state: State) {
        (first as RequestGate).pending = false
        (second as StateListener).onStateChanged(state)
    }

    /**
     * Both branches ignore the passed reader and forward the reader held in first to the listener
     * in second. Tag 3 expects a SafeCloseImageReader; every other tag expects the k_2 type.
     */
    override fun f(imageReader: j0_2) {
        when (tag) {
            3 -> {
                val reader = first as SafeCloseImageReader
                (second as i0_2).f(reader)
            }
            else -> {
                val reader = first as com.google.android.gms.internal.auth.k_2
                (second as i0_2).f(reader)
            }
        }
    }

    /**
     * Tag 27 copies scope fields d and t into the caller's atomic references, so they can be read
     * after this callback returns. Other tags set the transaction on the scope only when scope.b
     * is null. They hold the lock on scope.o so the check and the set cannot interleave with
     * another thread. If scope.b is already set, a debug line is logged and the existing value is
     * kept.
     */
    @Suppress("UNCHECKED_CAST")
    override fun g(scope: I0_2) {
        when (tag) {
            27 -> {
                val scopeValue = scope.d
                (first as AtomicReference<Any?>).set(scopeValue)
                val scopeId = scope.t
                (second as AtomicReference<Any?>).set(scopeId)
            }
            else -> {
                val gestureListener = first as io.sentry.android.core.internal.gestures.f_2
                val transaction = second as Q_2
                synchronized(scope.o) {
                    if (scope.b == null) {
                        scope.d(transaction)
                    } else {
                        gestureListener.c.logger.m(
                            i1_2.DEBUG,
                            "Transaction '%s' won't be bound to the Scope since there's one already in there.",
                            transaction.name
                        )
                    }
                }
            }
        }
    }

    /**
     * Ignores the flag and returns the same instance.
     */
    override fun withFlag(enabled: Boolean): ExtractorsFactory {
        return this
    }

    /**
     * Only second is used. An exception from the last attempt, u(), escapes to the caller, so the
     * initial value of result is never returned.
     */
    override fun i(): Any? {
        val reader = second as g0_2
        var result: Any? = reader
        // Tries the readers in turn until one of them accepts the next value.
        try {
            result = (reader.b as io.sentry.vendor.gson.stream.a_2).t()
        } catch (e: Exception) {
            try {
                result = (reader.b as io.sentry.vendor.gson.stream.a_2).s()
            } catch (e1: Exception) {
                result = (reader.b as io.sentry.vendor.gson.stream.a_2).u()
            }
        }
        return result
    }

    /**
     * The uri and map are ignored. Every call builds a fresh one-element array from the format in
     * second.
     */
    override fun createExtractors(uri: Uri?, map: Map<*, *>?): Array<Extractor> {
        return this.buildExtractors()
    }

    /**
     * A list with more than one element is an error triple of code, message and details. A single
     * null element becomes a null-error, because the return type is non-null. A single non-null
     * element is the success value. Any non-list reply, including null, becomes a connection error
     * built from the string in second.
     */
    override fun onMethodResult(reply: Any?) {
        val isList = reply is List<*>
        val callback = first as y0_2
        if (isList) {
            val list: List<*> = reply as List<*>
            if (list.size > 1) {
                val code = list[0] as String?
                val message = list[1] as String?
                val details = list[2]
                // Example: ["bad-arg", "msg", null] becomes x_2(null, "bad-arg", "msg"), because
                // the constructor takes details first.
                callback.b(x_2(details, code, message))
            } else if (list[0] == null) {
                callback.b(x_2("", "null-error", "Flutter api returned null value for non-null return value."))
            } else {
                callback.success(list[0] as u0_2?)
            }
        } else {
            callback.b(ChannelErrors.createConnectionError(second as String?))
        }
    }

    /**
     * YUV input is chosen only when the request's dynamic range is fully specified and the
     * transform info reports YUV support; otherwise DEFAULT is used. The processor must already be
     * initialized and this call must be on its GL thread, both checked before any state changes.
     */
    override fun applyFrameConfig(info: TransformInfo) {
        val renderer = first as SurfaceRenderer
        var format = InputFormat.DEFAULT
        if ((second as SurfaceRequest).dynamicRange.isFullySpecified() && info.supportsYuv) {
            format = InputFormat.YUV
        }
        val processor = renderer.processor
        GlChecks.checkState(processor.initialized, true)
        GlChecks.checkThread(processor.glThread)
        // Reconfiguring only when the format changes keeps the current surface untouched when the
        // same format arrives again.
        if (processor.inputFormat != format) {
            processor.inputFormat = format
            processor.reconfigure(processor.currentSurface)
        }
    }

    /**
     * Builds one track info per format in the group, using each format's entry in formatSupport.
     * Tag 6 makes video entries after finding the smallest pixel count among formats that nearly
     * fill the viewport. Every other tag makes language entries carrying the string in second.
     */
    override fun createSampleTasks(rendererIndex: Int, group: TrackGroup, formatSupport: IntArray): RegularImmutableList {
        when (tag) {
            6 -> {
                // The adaptive support value for this renderer is shared by every track in the
                // group.
                val adaptiveSupport = (second as IntArray)[rendererIndex]
                val parameters = first as SelectorParameters
                val viewportWidth = parameters.viewportWidth
                val viewportHeight = parameters.viewportHeight
                var maxPixels: Int
                // If either viewport dimension is Int.MAX_VALUE, maxPixels stays Int.MAX_VALUE and
                // every track is marked within the viewport below.
                if (viewportWidth != Int.MAX_VALUE && viewportHeight != Int.MAX_VALUE) {
                    maxPixels = Int.MAX_VALUE
                    for (trackIndex in 0 until group.length) {
                        val format = group.formats[trackIndex]
                        val width = format.t
                        // Formats with a non-positive width or height are skipped in the search.
                        if (width > 0) {
                            val height = format.u
                            if (height > 0) {
                                val fitHeight: Int
                                val fitWidth: Int
                                // Swap the viewport when the video and viewport orientations differ.
                                if (parameters.viewportOrientationMayChange &&
                                    (width > height) != (viewportWidth > viewportHeight)
                                ) {
                                    fitHeight = viewportWidth
                                    fitWidth = viewportHeight
                                } else {
                                    fitWidth = viewportWidth
                                    fitHeight = viewportHeight
                                }
                                // Cross-multiplying compares the aspect ratios of video and
                                // viewport without dividing. Example: 1920x960 video in a 1280x720
                                // viewport gives 1920*720=1382400 against 960*1280=1228800, so the
                                // width fills and the fitted size is (1280, 1228800/1920=640).
                                val scaledWidth = width * fitHeight
                                val scaledHeight = height * fitWidth
                                val point: Point
                                if (scaledWidth >= scaledHeight) {
                                    val fittedHeight = MathUtil.divide(scaledHeight, width)
                                    point = Point(fitWidth, fittedHeight)
                                } else {
                                    val fittedWidth = MathUtil.divide(scaledWidth, height)
                                    point = Point(fittedWidth, fitHeight)
                                }
                                val formatWidth = format.t
                                val pixels = formatWidth * height
                                // A format qualifies when it reaches 98% of the fitted size in
                                // both dimensions, and the smallest qualifying pixel count is
                                // kept. For the example, (1280*0.98).toInt()=1254 and
                                // (640*0.98).toInt()=627 are both met, so maxPixels becomes
                                // 1920*960=1843200.
                                if (formatWidth >= (point.x * 0.98f).toInt() &&
                                    height >= (point.y * 0.98f).toInt() && pixels < maxPixels
                                ) {
                                    maxPixels = pixels
                                }
                            }
                        }
                    }
                } else {
                    maxPixels = Int.MAX_VALUE
                }
                val builder = ImmutableList.builder()
                for (trackIndex in 0 until group.length) {
                    // If no format qualified, maxPixels is still Int.MAX_VALUE and every track is
                    // within the viewport. Otherwise a pixel count of -1 never counts as within.
                    val pixelCount = group.formats[trackIndex].b()
                    val withinViewport = maxPixels == Int.MAX_VALUE || pixelCount != -1 && pixelCount <= maxPixels
                    val support = formatSupport[trackIndex]
                    builder.add(
                        VideoTrackInfo(
                            rendererIndex, group, trackIndex, parameters, support, adaptiveSupport, withinViewport
                        )
                    )
                }
                return builder.build()
            }
            else -> {
                // Every entry shares the parameters from first and the string from second; only
                // the track index and its support value vary.
                val builder = ImmutableList.builder()
                for (trackIndex in 0 until group.length) {
                    val support = formatSupport[trackIndex]
                    val parameters = first as SelectorParameters
                    val language = second as String?
                    builder.add(
                        LanguageTrackInfo(
                            rendererIndex,
                            group,
                            trackIndex,
                            parameters,
                            support,
                            language
                        )
                    )
                }
                return builder.build()
            }
        }
    }

    /** Writes the timestamp of the last reported ANR to the cache directory. */
    fun writeAnrMarker(value: Any?) {
        // first is the cache and second the options whose logger announces the write. The cache's
        // own options supply the directory and the logger used for failures.
        val marker = value as io.sentry.android.core.x_2
        val cache: io.sentry.cache.b_2 = first as io.sentry.android.core.cache.a_2
        val timestamp = marker.d
        val logger = (second as SentryAndroidOptions).logger
        val level = i1_2.DEBUG
        logger.m(level, "Writing last reported ANR marker with timestamp %d", timestamp)
        val options = cache.a
        val cacheDirPath = options.cacheDirPath
        // Without a cache directory nothing is written; only a debug message is logged.
        if (cacheDirPath == null) {
            options.logger.m(level, "Cache dir path is null, the ANR marker will not be written")
        } else {
            // The file is overwritten with the decimal timestamp, encoded with the cache's charset
            // g. Any error while opening or writing is logged, not thrown.
            val file = File(cacheDirPath, "last_anr_report")
            try {
                FileOutputStream(file).use { stream ->
                    stream.write(timestamp.toString().toByteArray(io.sentry.cache.b_2.g))
                    stream.flush()
                }
            } catch (e: Throwable) {
                options.logger.e(i1_2.ERROR, "Error writing the ANR marker to the disk", e)
            }
        }
    }

    fun onAuthResult(result: io.flutter.plugins.localauth.g_2?) {
        // compareAndSet lets only the first call that finds flag c true deliver the result. Later
        // calls while c is false do nothing, so the sink is answered at most once each time c is
        // set back to true.
        if ((first as io.flutter.plugins.localauth.d_2).c.compareAndSet(true, false)) {
            (second as ResultSink).success(result)
        }
    }

    /**
     * Tag 17 passes the Intent in second to the handler in first and ignores the task. Tag 21 and
     * the default both answer the MethodResult in second: success with task.l() when p() is true,
     * otherwise an error whose map holds code unknown and a message. The two differ only in the
     * error code string.
     */
    override fun onComplete(task: Task<Any?>) {
        when (tag) {
            17 -> {
                (first as com.google.firebase.messaging.f_2).a(second as Intent?)
            }
            21 -> {
                val successful = task.p()
                val result = second as MethodResult
                if (successful) {
                    result.success(task.l())
                } else {
                    val e = task.k()
                    // message is null when k() returns null, while the map's message then holds
                    // the fixed text.
                    val message = e?.message
                    val map = HashMap<String, Any?>()
                    map["code"] = "unknown"
                    if (e != null) {
                        map["message"] = e.message
                    } else {
                        map["message"] = "An unknown error has occurred."
                    }
                    result.error("firebase_app_check", message, map)
                }
            }
            else -> {
                val successful = task.p()
                val result = second as MethodResult
                if (successful) {
                    result.success(task.l())
                } else {
                    val e = task.k()
                    val message = e?.message
                    val map = HashMap<String, Any?>()
                    map["code"] = "unknown"
                    if (e != null) {
                        map["message"] = e.message
                    } else {
                        map["message"] = "An unknown error has occurred."
                    }
                    result.error("firebase_messaging", message, map)
                }
            }
        }
    }

    /**
     * Each branch passes the completer onward or stores it, and returns a string label for the
     * operation.
     */
    override fun runCompleter(completer: FutureCompleter): Any? {
        when (tag) {
            2 -> {
                val camera = first as CameraCore
                // The time is read before queuing, so InitRunnable receives the moment
                // initialisation was requested rather than when it starts running.
                val elapsedRealtime: Long = SystemClock.elapsedRealtime()
                val context = second as Context
                val executor: Executor = camera.executor
                executor.execute(InitRunnable(camera, context, executor, 1, completer, elapsedRealtime))
                return "CameraX initInternal"
            }
            4 -> {
                val request = first as SurfaceRequest
                @Suppress("UNCHECKED_CAST")
                (second as AtomicReference<Any?>).set(completer)
                return "SurfaceRequest-surface-recreation(" + request.hashCode() + ")"
            }
            13 -> {
                val provider = first as CameraProvider
                val camera = second as CameraCore
                // Holding provider.lock makes reading pendingFuture and chaining onto it one step.
                // Initialisation is chained after the pending future, so it starts only once that
                // future completes, and the added callback then receives the outcome with the
                // completer.
                synchronized(provider.lock) {
                    val chain = FutureChain.from(provider.pendingFuture)
                    val initFunction = TaggedFunction(7, camera)
                    val asyncFunction = TaggedAsyncFunction(5, initFunction)
                    val executor = CameraExecutors.directExecutor()
                    val future = Futures.transformAsync(chain, asyncFunction, executor)
                    Futures.addCallback(
                        future,
                        io.sentry.internal.debugmeta.c_2(completer, camera, false, 23),
                        CameraExecutors.directExecutor()
                    )
                }
                return "ProcessCameraProvider-initializeCameraX"
            }
            else -> {
                // Stores the completer's hash under the stream-update key in the output's map and
                // registers the callback on output.b. A cancellation task shares the done flag
                // with the callback. The label embeds the same hash in hex; for example, hash 255
                // gives the key followed by [0xff].
                val completerHash: Int = completer.hashCode()
                val output = second as E0_2
                (output.b.g as r0_2).a.put("androidx.camera.video.VideoCapture.streamUpdate", completerHash)
                val done = AtomicBoolean(false)
                val callback = StreamUpdateCallback(done, completer, output)
                completer.addCancellationListener(
                    TripleArgRunnable(done, output, callback, 12),
                    CameraExecutors.directExecutor()
                )
                output.b.b(callback)
                return String.format(
                    "%s[0x%x]",
                    "androidx.camera.video.VideoCapture.streamUpdate",
                    completer.hashCode()
                )
            }
        }
    }

    /**
     * Tag 14 reads a string with the container's Context and pairs it with the name in first.
     * Other tags run the component's own factory inside a trace section named by first. The
     * finally block ends the section even when the factory throws, so begin and end calls stay
     * balanced on this thread.
     */
    override fun traceLoad(container: ComponentContainer): Any? {
        when (tag) {
            14 -> {
                val context = container.get(Context::class.java) as Context?
                val value = (second as ContextStringReader).read(context)
                return NamedValue(first as String?, value)
            }
            else -> {
                val sectionName = first as String
                val component = second as Component
                try {
                    Trace.beginSection(sectionName)
                    return component.factory.traceLoad(container)
                } finally {
                    Trace.endSection()
                }
            }
        }
    }

    /**
     * Returns a one-element array: a SubtitleExtractor, with a parser made by create on every
     * call, when the parser factory supports the format; otherwise a FallbackExtractor for the
     * same format.
     */
    fun buildExtractors(): Array<Extractor> {
        val factory = first as SubtitleExtractorsFactory
        val parserFactory = factory.parserFactory
        val format = second as androidx.media3.common.b_2
        return arrayOf<Extractor>(
            if (parserFactory.supportsFormat(format)) SubtitleExtractor(
                factory.parserFactory.create(format),
                format
            ) else FallbackExtractor(format)
        )
    }

    /**
     * Starts activation only when the settings in first are present and enabled and the auto-log
     * setting is on, and only while AppEventActivator.started is false. Each stage first checks
     * CrashShield for its class and routes any Throwable to CrashShield.handle, so failures are
     * swallowed rather than thrown.
     */
    fun activateApp() {
        val appId = second as String
        if (!CrashShield.isCrashing(AppEventActivator::class.java)) {
            val settings = first as AppSettings?
            try {
                // autoLogEnabled stays false when UserSettings is marked crashing or its
                // initialisation throws, which blocks activation.
                var autoLogEnabled = false
                val enabled = settings != null && settings.enabled
                if (!CrashShield.isCrashing(UserSettings::class.java)) {
                    try {
                        UserSettings.initialize()
                        autoLogEnabled = UserSettings.autoLogSetting.isEnabled()
                    } catch (e: Throwable) {
                        CrashShield.handle(e, UserSettings::class.java)
                    }
                }
                if (enabled && autoLogEnabled) {
                    val activator = AppEventActivator
                    if (CrashShield.isCrashing(activator)) {
                        return
                    }
                    try {
                        if (AppEventActivator.started) {
                            return
                        }
                        // The flag is set before the task is queued, so a second call returns
                        // early even while the first task is still pending.
                        AppEventActivator.started = true
                        Sdk.getExecutor().execute(SingleArgRunnable(18, appId))
                        return
                    } catch (e: Throwable) {
                        CrashShield.handle(e, activator)
                        return
                    }
                }
                return
            } catch (e: Throwable) {
                CrashShield.handle(e, AppEventActivator::class.java)
            }
        }
    }

    override fun then(task: Task<*>): Any? {
        // Removes the entry for the key in second from the store's map while holding the store's
        // lock. The task is returned unchanged, so the next stage receives the same task.
        val store = first as com.google.firebase.messaging.h_2
        val key = second as String?
        synchronized(store) {
            (store.b as ArrayMap).remove(key)
            return task
        }
    }
}
