/*
 * Runs one deferred action picked by an integer kind. Each branch casts the untyped target, arg
 * and extra slots to the types it needs and calls into them. The actions include camera surface
 * callbacks, connection payload bookkeeping, stream writes, request dispatch, player format
 * events, emoji font loading, video recorder surface and encoder session setup, audio callbacks,
 * login results, message delivery and encoder stop handling. The caller must pair each kind with
 * matching argument types, because a mismatch only fails with a ClassCastException once run()
 * executes. No state is kept beyond the four constructor values.
 */
package app.recorder

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.hardware.camera2.CameraCaptureSession
import android.os.Bundle
import android.util.Log
import android.view.Surface
import androidx.camera.core.impl.E0_2
import androidx.camera.core.impl.Q0_2
import androidx.camera.core.impl.l0_2
import androidx.camera.core.impl.m0_2
import androidx.camera.core.impl.s0_2
import androidx.camera.video.internal.compat.quirk.StopCodecAfterSurfaceRemovalCrashMediaServerQuirk
import app.camera.analysis.SurfaceRequest
import app.dispatch.Connection
import app.dispatch.ConnectionHandler
import app.dispatch.Message
import app.dispatch.PendingRequest
import app.dispatch.StreamWriter
import app.dispatch4.AsyncResult
import app.tasks.EncoderSessionState
import app.tasks.EncoderSpec
import app.tasks.SessionResolver
import app.tasks.SurfaceRequestHandler
import app.tasks.VideoEncoderSession
import app.tasks.VideoRecorder
import app.tasks2.Encoder
import app.tasks2.EncoderException
import app.tasks2.EncoderState
import app.tasks2.ErrorSink
import app.tasks2.ObserverRegistry
import app.tasks2.SurfaceInput
import audio.AudioSource
import audio.AudioStreamHolder
import check.Assertions
import com.appsflyer.internal.AFb1rSDK
import com.appsflyer.internal.AFd1iSDK
import com.appsflyer.internal.AFi1eSDK
import com.appsflyer.internal.AFj1uSDK
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.pritanor.android.k.e_2.d
import com.pritanor.android.module.IDataSubscriber
import com.pritanor.android.module.MessageBroker
import completion.CompletionSource
import delivery.RequestDispatcher
import delivery.RequestTarget
import emoji.FontMetadataLoader
import emoji.LoaderCallback
import emoji.MetadataLoader
import errors.RequestException
import errors.ServiceRequestException
import executors.SerialExecutor
import futures.CompletedFuture
import futures.FutureUtils
import gate.Gate
import handler.HandlerHolder
import io.sentry.g1_2
import camera.capture.RequestMonitor
import observers.LiveSource
import platform.Platform
import player.FormatEvaluation
import player.PlayerHolder
import quirks.Quirks
import resolvers.EncoderSetup
import results.RequestResult
import session.FormatChangeEvent
import toggle.Node
import toggle.Toggle
import util.FontConfigs
import util.LoadCallback
import util.Logger
import util.Threads
import utils.FutureAdapter
import visitors.EntryVisitor
import java.util.ArrayList
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs one of several deferred actions, chosen by [kind], on [target] with [arg] and [extra].
 */
class SwitchRunnable(
    val target: Any?,
    val arg: Any?,
    val extra: Any?,
    val kind: Int
) : Runnable {

    /** Reports an encoder error to [errorSink]; the int argument is ignored. */
    constructor(errorSink: ErrorSink, code: Int, message: String, cause: Throwable) :
        this(errorSink, message, cause, 27)

    /**
     * Kinds 0 to 28 each have their own branch. Every other value, negative or above 28, falls to
     * the else branch and is treated as an observer registration.
     */
    override fun run() {
        when (kind) {
            // Passes the session and surface straight to the callback wrapped by the target.
            0 -> (target as CaptureSessionCallbacks).callback.onSurfacePrepared(arg as CameraCaptureSession, extra as Surface)
            1 -> {
                val channel = (target as ConnectionHandler).channel
                // The connection comes from the channel's attachment, so a Connection must already
                // be attached to the channel before this runs.
                val connection = channel.attachment as Connection
                connection.name = arg as String
                val message = extra as Message
                val payload = message.payload()
                val session = connection.session
                // A message without a payload still triggers update(), but it leaves the registry
                // and the changed flag untouched. A payload whose message id is already stored
                // replaces the earlier one.
                if (payload != null) {
                    val state = session.state
                    state.registry.payloads[message.id()] = payload
                    session.changed = true
                }
                session.update()
            }
            2 -> {
                val writer = target as StreamWriter
                val data = arg as ByteArray
                // Only Exception subclasses are caught, so an Error thrown by write still
                // propagates out of run().
                try {
                    writer.output.write(data)
                } catch (ex: Exception) {
                    // write failures are ignored
                }
            }
            3 -> {
                val monitor = target as RequestMonitor
                Log.d("RequestMonitor", "RequestListener ${arg as RequestListener} done $monitor")
                // Drops the finished result from the monitor's listeners. If it is not in the
                // list, the list is unchanged.
                monitor.listeners.remove(extra as AsyncResult)
            }
            4 -> {
                // The pending request supplies the code and target. The result in extra is passed
                // through unchanged.
                val request = target as PendingRequest
                (arg as RequestDispatcher).dispatch(request.code, request.target as RequestTarget, extra as RequestResult)
            }
            5 -> {
                val sentryHolder = target as g1_2
                val level = Platform.level
                val holder = sentryHolder.c as PlayerHolder
                val player = holder.player
                // The format is stored on the player first, because the event built below reads it
                // back from player.inputFormat.
                player.inputFormat = arg as androidx.media3.common.b_2
                val collector = player.eventCollector
                val eventTime = collector.currentEventTime()
                // The same event time is used both for sendEvent and inside the event object, so
                // the two never differ.
                collector.sendEvent(eventTime, 1017, FormatChangeEvent(eventTime, player.inputFormat, extra as FormatEvaluation, 0))
            }
            6 -> {
                val toggle = target as Toggle
                // Exactly one of the two runnables runs, chosen by the enabled flag as read at
                // this moment.
                if (toggle.enabled) (arg as Runnable).run() else (extra as Runnable).run()
            }
            7 -> (target as EntryVisitor).visit(arg as Node, extra as Map.Entry<*, *>)
            8 -> {
                // Works like kind 6, but keyed on the gate's open flag.
                if ((target as Gate).open) (arg as Runnable).run() else (extra as Runnable).run()
            }
            9 -> {
                val holder = target as HandlerHolder
                val callback = arg as LoadCallback
                val executor = extra as ThreadPoolExecutor
                try {
                    // A null config is turned into a RuntimeException, so it reaches the same
                    // catch block as any other loading failure.
                    val config = FontConfigs.create(holder.context as Context) ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
                    val loader = config.loader as FontMetadataLoader
                    // The executor is assigned under the loader's lock, so code synchronizing on
                    // that lock sees it before load() is called.
                    synchronized(loader.lock) { loader.executor = executor }
                    (config.loader as MetadataLoader).load(LoaderCallback(callback, executor))
                } catch (t: Throwable) {
                    // On any failure the callback is told first, then the pool handed in is shut
                    // down.
                    callback.onFailed(t)
                    executor.shutdown()
                }
            }
            10 -> {
                val recorder = target as VideoRecorder
                val previous = recorder.surfaceRequest
                // An earlier request that was never serviced is released before it is replaced. A
                // serviced one is left alone.
                if (previous != null && !previous.isServiced()) previous.release()
                recorder.surfaceRequest = arg as SurfaceRequest
                recorder.surfaceSpec = extra as Q0_2
                // applySurface reads the fields just assigned, so both assignments must come
                // before this call.
                recorder.applySurface(recorder.surfaceRequest, recorder.surfaceSpec, true)
            }
            11 -> {
                val requestHandler = target as SurfaceRequestHandler
                val request = arg as SurfaceRequest
                val serviced = request.isServiced()
                val recorder = requestHandler.recorder as VideoRecorder
                // A serviced request, or the current session's own request while the recorder
                // need not reconfigure, is ignored.
                val ignore = if (serviced) {
                    true
                } else {
                    val current = recorder.encoderSession
                    // Ordinal 0, 2 or 4 always goes on to configure. Ordinal 1 or 3 ignores the
                    // request only when the session already holds this very request (compared by
                    // identity) and shouldReconfigure() returns false. Any other ordinal throws.
                    when (current.state.ordinal) {
                        0, 2, 4 -> false
                        1, 3 -> current.surfaceRequest === request && !recorder.shouldReconfigure()
                        else -> throw IllegalStateException("State ${current.state} is not handled")
                    }
                }
                if (ignore) {
                    Logger.warn("Recorder", "Ignore the SurfaceRequest $request isServiced: ${request.isServiced()} VideoEncoderSession: ${recorder.encoderSession} has been configured with a persistent in-progress recording.")
                } else {
                    val codecFactory = recorder.codecFactory
                    val executor = recorder.executor
                    val serialExecutor = recorder.serialExecutor
                    val encoderSession = VideoEncoderSession(codecFactory, serialExecutor, executor)
                    val spec = VideoRecorder.valueOf(recorder.mediaSpec) as EncoderSpec
                    val encoderSource = recorder.encoderSource
                    // A freshly built session is expected at ordinal 0. Any other state yields a
                    // CompletedFuture carrying an IllegalStateException, and nothing is
                    // configured.
                    val result: AsyncResult = if (encoderSession.state.ordinal != 0) {
                        val ex = IllegalStateException("configure() shouldn't be called in ${encoderSession.state}")
                        CompletedFuture(1, ex)
                    } else {
                        // The state and request are set before the futures are created, so the
                        // resolvers see an initializing session that holds this request.
                        encoderSession.state = EncoderSessionState.INITIALIZING
                        encoderSession.surfaceRequest = request
                        Logger.debug("VideoEncoderSession", "Create VideoEncoderSession: $encoderSession")
                        // The ready and release futures come from the same resolver class, told
                        // apart by 0 and 1.
                        encoderSession.readyFuture = FutureAdapter.getFuture(SessionResolver(encoderSession, 0))
                        encoderSession.releaseFuture = FutureAdapter.getFuture(SessionResolver(encoderSession, 1))
                        val outSpec = extra as Q0_2
                        val future = FutureAdapter.getFuture(EncoderSetup(encoderSession, request, outSpec, encoderSource, spec))
                        // The setup callback runs on the session's own executor. The value
                        // returned to the caller is the setup future passed through
                        // FutureUtils.nonCancellable.
                        FutureUtils.addCallback(future, SwitchCallback(26, encoderSession), encoderSession.executor)
                        FutureUtils.nonCancellable(future)
                    }
                    // The new session is stored whether configure ran or produced a failed future,
                    // so encoderSession always refers to the newest session after this branch.
                    recorder.encoderSession = encoderSession
                    // The completion callback for result runs on the recorder's serial executor.
                    FutureUtils.addCallback(result, com.google.android.gms.internal.auth.k_2(requestHandler, encoderSession, false, 24), serialExecutor)
                }
            }
            12 -> {
                // Requires the main thread. Setting the flag and both removals come after this
                // check.
                Assertions.checkState("Surface update cancellation should only occur on main thread.", Threads.isMainThread())
                (target as AtomicBoolean).set(true)
                // The item in extra is removed from two collections reached through the config.
                val config = arg as E0_2
                (config.b.f as ArrayList<Any?>).remove(extra as androidx.camera.core.impl.m_2)
                config.e.remove(extra)
            }
            13 -> {
                val source = target as AudioSource
                val state = source.state.ordinal
                // Ordinal 0 stores the executor and callback. Ordinal 1 or 2 throws. Any higher
                // ordinal does nothing.
                if (state == 0) {
                    source.callbackExecutor = arg as Executor
                    source.callback = extra as io.sentry.internal.debugmeta.c_2
                } else if (state == 1 || state == 2) {
                    throw AssertionError("The audio recording callback must be registered before the audio source is started.")
                }
            }
            14 -> {
                val holder = target as AudioStreamHolder
                // Passes both slots straight to the stream's setCallback.
                holder.stream.setCallback(arg as HandlerHolder, extra as SerialExecutor)
            }
            15 -> {
                val source = target as LiveSource
                val live = source.liveData as androidx.lifecycle.F_2
                // A null arg skips the first call, so only extra is passed on.
                if (arg != null) live.j(arg as m0_2)
                live.f(extra as m0_2)
            }
            // Kinds 16 to 18 and 22 to 26 forward all three slots unchanged to a static helper.
            16 -> com.appsflyer.internal.AFb1rSDK.f(target as AFb1rSDK, arg as Context, extra as Intent)
            17 -> com.appsflyer.internal.AFd1iSDK.a(target as AFd1iSDK, arg as Throwable, extra as String)
            18 -> com.appsflyer.internal.AFj1uSDK.e(target as AFj1uSDK, arg as AFi1eSDK, extra as Runnable)
            19 -> {
                val cmh = target as CustomTabLoginMethodHandler
                val req = arg as LoginClient.Request
                val res = extra as Bundle
                try {
                    // A RequestException from either call goes to the same method, with a null
                    // bundle and the exception in place of the success arguments.
                    cmh.i(req, res)
                    cmh.o(req, res, null)
                } catch (e: RequestException) {
                    cmh.o(req, null, e)
                }
            }
            20 -> {
                val nh = target as NativeAppLoginMethodHandler
                val req = arg as LoginClient.Request
                val res = extra as Bundle
                try {
                    nh.i(req, res)
                    nh.p(req, res)
                } catch (e: ServiceRequestException) {
                    val re = e.requestError
                    nh.o(req, re.d, re.a(), re.b.toString())
                } catch (e: RequestException) {
                    nh.o(req, null, e.message, null)
                }
            }
            21 -> {
                val intent = arg as Intent
                val dc = extra as CompletionSource
                val svc = target as com.google.firebase.messaging.f_2
                try {
                    svc.handleIntent(intent)
                } finally {
                    // The completion source gets its null result in finally, so it completes even
                    // when handleIntent throws.
                    dc.setResult(null)
                }
            }
            22 -> com.pritanor.android.d.a_2.b(target as List<*>, arg as String, extra as com.pritanor.android.d.a_2)
            23 -> com.pritanor.android.e.d_2.l(target as com.pritanor.android.e.d_2, arg as Context, extra as com.pritanor.android.f.b_2)
            24 -> d.b(target as com.pritanor.android.k.e_2.a_2, arg as com.pritanor.android.f.b_2, extra as Bitmap)
            25 -> com.pritanor.android.module.MessageBroker.a(target as MessageBroker, arg as String, extra)
            26 -> com.pritanor.android.module.MessageBroker.b(target as IDataSubscriber, arg as String, extra)
            27 -> {
                val sink = target as ErrorSink
                // Wraps the message and cause in one EncoderException before handing it to the
                // sink. The secondary constructor routes here as kind 27.
                sink.onError(EncoderException(arg as String, extra as Throwable))
            }
            28 -> {
                val encoder = target as Encoder
                val inv = arg as List<*>
                val run = extra as Runnable?
                if (encoder.state != EncoderState.ERROR) {
                    if (!inv.isEmpty()) Logger.debug(encoder.tag, "encoded data and input buffers are returned")
                    val input = encoder.input
                    // The codec is flushed only for a surface input that is still open when the
                    // quirk is absent. A closed input, a non-surface input, or the quirk being
                    // present leads to stop() instead.
                    if (input is SurfaceInput && !encoder.inputClosed && Quirks.all.get(StopCodecAfterSurfaceRemovalCrashMediaServerQuirk::class.java) == null) {
                        encoder.codec.flush()
                        // Records that the codec was flushed, which makes the later reset() be
                        // skipped.
                        encoder.flushed = true
                    } else {
                        encoder.codec.stop()
                    }
                }
                run?.run()
                // the state before this call decides what follows
                val state = encoder.state
                // PENDING_RELEASE releases the encoder. Every other state returns to CONFIGURED,
                // and the two pending-start states start again. For example, PENDING_START_PAUSED
                // calls start() and then pause().
                if (state == EncoderState.PENDING_RELEASE) {
                    encoder.release()
                } else {
                    // reset() runs only when the codec was stopped rather than flushed.
                    if (!encoder.flushed) encoder.reset()
                    encoder.setState(EncoderState.CONFIGURED)
                    if (state == EncoderState.PENDING_START || state == EncoderState.PENDING_START_PAUSED) {
                        encoder.start()
                        if (state == EncoderState.PENDING_START_PAUSED) encoder.pause()
                    }
                }
            }
            else -> {
                val registry = target as ObserverRegistry
                val observer = arg as s0_2
                val executor = extra as Executor
                (registry.observers as MutableMap<Any?, Any?>)[observer] = executor
                executor.execute(l0_2(21, observer, registry.value))
            }
        }
    }
}
