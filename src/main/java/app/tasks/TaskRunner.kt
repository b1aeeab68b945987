/*
 * Runs one of thirty deferred actions behind a single Runnable, chosen by the integer kind fixed
 * at construction, with target cast to whatever type that branch expects. The branches cover
 * recorder timeouts and setup retries, stopping and silencing audio, camera open steps, future
 * cancellation, activity recreation with a reflective relaunch below API 28, process-level pause
 * and stop events, saving a string deque to SharedPreferences, receiver registration and a set of
 * one-call delegations. Instances keep only kind and target, so most branches act on the target's
 * state at the moment run() executes rather than when the runner was built.
 */
package app.tasks

import android.app.Activity
import android.app.Application
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.camera.core.impl.K_2
import androidx.camera.core.impl.Q0_2
import androidx.camera.video.internal.compat.quirk.DeactivateEncoderSurfaceBeforeStopEncoderQuirk
import androidx.core.app.h_2
import androidx.core.app.i_2
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import app.actions.ActionRunnable
import app.activity.FullyDrawnExecutor
import app.activity.FullyDrawnReporter
import app.audio.AudioSource
import app.audio.AudioSourceState
import app.camera.analysis.SurfaceRequest
import app.channel.ChannelResult
import app.connection.CameraConnection
import app.encoder.EncoderEvent
import app.encoder.VideoEncoder
import app.futures.CallbackRunnable
import app.futures.CancellableFuture
import app.handlers.MessageHandler
import app.location.LocationService
import app.recorder.SwitchRunnable
import app.reflect.ObjectRef
import app.refresh.RefreshRequest
import app.sharing.ShareController
import application.ui.RotationListener
import camera.Camera2Session
import camera.CameraAvailability
import camera.CameraState
import com.appsflyer.AFLogger
import com.google.firebase.installations.FirebaseInstallations
import com.journeyapps.barcodescanner.BarcodeView
import handler.HandlerHolder
import java.util.ArrayDeque
import quirks.DeviceQuirks
import util.Logger

/**
 * Each instance carries one action: kind picks the branch in run() and target is cast to that
 * branch's type, so a mismatched pair throws ClassCastException only when run. Kinds outside 0 to
 * 28, including negatives, all fall to run_29.
 */
class TaskRunner(val kind: Int, val target: Any) : Runnable {

    /**
     * The flag argument is ignored; this constructor always builds kind 5 with the given source.
     */
    constructor(source: io.sentry.internal.debugmeta.c_2, flag: Boolean) : this(5, source)

    override fun run() {
        when (kind) {

            0 -> run_0()

            1 -> run_1()

            2 -> run_2()

            3 -> run_3()

            4 -> run_4()

            5 -> run_5()

            6 -> run_6()

            7 -> run_7()

            8 -> run_8()

            9 -> run_9()

            10 -> run_10()

            11 -> run_11()

            12 -> run_12()

            13 -> run_13()

            14 -> run_14()

            15 -> run_15()

            16 -> run_16()

            17 -> run_17()

            18 -> run_18()

            19 -> run_19()

            20 -> run_20()

            21 -> run_21()

            22 -> run_22()

            23 -> run_23()

            24 -> run_24()

            25 -> run_25()

            26 -> run_26()

            27 -> run_27()

            28 -> run_28()

            else -> run_29()
        }
    }

    private fun run_0() {
        (target as VideoEncoder).let { encoder ->
            Logger.debug(
                "Recorder",
                "The source didn't become non-streaming before timeout. Waited 1000ms"
            )
            // With the quirk present the encoder is also reported as source-stopped; otherwise the
            // timeout is only logged.
            if (DeviceQuirks.quirks.get(DeactivateEncoderSurfaceBeforeStopEncoderQuirk::class.java) != null) {
                Recorder.notifyEncoderSourceStopped(encoder)
            }
        }
    }

    private fun run_1() {
        val data = (target as com.google.android.gms.internal.auth.k_2).c as SetupVideoTask
        // A canceled retry returns before logging or touching the recorder.
        if (data.failedRetryCanceled) return
        // The setup is retried only after the safeToCloseVideoEncoder future completes, and the
        // SwitchRunnable then runs on the recorder's sequential executor, keeping it ordered with
        // other recorder work.
        Logger.debug("Recorder", "Retry setupVideo #" + data.retryCount)
        (data.recorder as Recorder).safeToCloseVideoEncoder().addListener(
            SwitchRunnable(
                data,
                data.surfaceRequest as SurfaceRequest,
                data.timebase as Q0_2,
                11
            ),
            (data.recorder as Recorder).sequentialExecutor
        )
    }

    private fun run_2() {
        (target as OutputController).let { controller ->
            controller.refresh()
        }
    }

    private fun run_3() {
        val captureSession = target as RecordingSession
        // Completing with null resolves anything waiting on the session's release.
        captureSession.releaseCompleter.set(null)
    }

    private fun run_4() {
        (target as AudioSource).let { audioSource ->
            // Ordinal 1 is the started state, ordinal 2 the released one.
            when (audioSource.state.ordinal) {
                1 -> {
                    // The state becomes CONFIGURED before updateSendingAudio runs, so that call
                    // sees the source as no longer started; other states fall through without
                    // effect.
                    audioSource.setState(AudioSourceState.CONFIGURED)
                    audioSource.updateSendingAudio()
                }

                2 -> Logger.warn(
                    "AudioSource",
                    "AudioSource is released. Calling stop() is a no-op."
                )

                else -> {}
            }
        }
    }

    private fun run_5() {
        // Nothing to do for this source beyond the type check.
        target as io.sentry.internal.debugmeta.c_2
    }

    private fun run_6() {
        (target as HandlerHolder).target.let { audioSource ->
            audioSource as AudioSource
            // silenced is set before the state check, so it applies even when the source is not
            // started; only a STARTED source refreshes its stream right away.
            audioSource.silenced = true
            when (audioSource.state) {
                AudioSourceState.STARTED -> audioSource.refreshAudioStream()
                else -> {}
            }
        }
    }

    private fun run_7() {
        var executor = (target as K_2) as CameraAvailability
        // Opening is attempted only while the camera is still PENDING_OPEN, so a camera opened or
        // closed in the meantime is left alone.
        if (executor.camera.state == CameraState.PENDING_OPEN) {
            executor.camera.tryOpenCameraDevice(false)
        }
    }

    private fun run_8() {
        (target as CameraConnection).connectedCamera.let { camera ->
            camera as Camera2Session
            // The capture session is opened only if the camera is still OPENED when this runs.
            if (camera.state == CameraState.OPENED) {
                camera.openCaptureSession()
            }
        }
    }

    /**
     * cancel(true) also allows interrupting the running task, if any.
     */
    private fun run_9() {
        (target as CancellableFuture<*>).cancel(true)
    }

    private fun run_10() {
        (target as Activity).let { activity ->
            if (!activity.isFinishing) {
                // API 28 and up recreate directly; lower levels first try the reflected relaunch
                // path.
                val sdk = Build.VERSION.SDK_INT
                if (sdk >= 28) {
                    activity.recreate()
                } else {
                    // Example: SDK 27 sets isSingleTask, so the relaunch needs relaunchMethod; SDK
                    // 25 needs only accessible and then calls recreate() under the registered
                    // callbacks.
                    val isSingleTask = sdk == 26 || sdk == 27
                    val relaunchMethod = i_2.f
                    val accessible = i_2.e != null || i_2.d != null
                    // Relaunch through the reflected activity thread where possible, else fall back to recreate().
                    if ((!isSingleTask || relaunchMethod != null) && accessible) {
                        try {
                            val token = i_2.c[activity]
                            // Options are read only when a token was found; either being null
                            // skips to the fallback.
                            val activityOptions = if (token != null) i_2.b[activity] else null
                            if (token != null && activityOptions != null) {
                                val context = activity.application
                                val callbacks = h_2(activity)
                                // The callbacks are registered and a runnable carrying the token
                                // is posted before the relaunch begins.
                                context.registerActivityLifecycleCallbacks(callbacks)
                                i_2.g.post(CallbackRunnable(16, callbacks, token))
                                try {
                                    if (isSingleTask) {
                                        relaunchMethod.invoke(
                                            activityOptions,
                                            token,
                                            null,
                                            null,
                                            0,
                                            false,
                                            null,
                                            null,
                                            false,
                                            false
                                        )
                                    } else {
                                        activity.recreate()
                                    }
                                } finally {
                                    // Posted in finally, so this step is queued whether the
                                    // relaunch returns or throws.
                                    i_2.g.post(ActionRunnable(18, context, callbacks))
                                }
                                // Returning here skips the plain recreate() fallback below.
                                return
                            }
                        } catch (_: Throwable) {
                        }
                    }
                    // Reached when the conditions fail, when token or options are null, or when
                    // anything in the try throws.
                    activity.recreate()
                }
            }
        }
    }

    private fun run_11() {
        val processLifecycleOwner = ProcessLifecycleOwner.i
        (target as ProcessLifecycleOwner).let { process ->
            if (process.b == 0) {
                // b at zero sets c and dispatches ON_PAUSE; this runs first so the stop check
                // below can see c set in the same pass.
                process.c = true
                process.f.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
            }
            // ON_STOP is dispatched only when a is zero and c is set, and d is then set.
            if (process.a == 0 && process.c) {
                process.f.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                process.d = true
            }
        }
    }

    private fun run_12() {
        @Suppress("UNCHECKED_CAST")
        AFLogger.a(target as Function1<Any?, Unit>)
    }

    private fun run_13() {
        (target as FirebaseInstallations).let { installation ->
            FirebaseInstallations.d(installation)
        }
    }

    private fun run_14() {
        (target as ShareController).let { sharedPrefController ->
            synchronized(sharedPrefController.quaternary as ArrayDeque<String>) {
                // Each id is followed by the tertiary separator, so the saved string ends with
                // one; for example ids a and b with a comma give "a,b,", and an empty deque saves
                // an empty string.
                val stringBuilder = StringBuilder()
                val sharedPrefs =
                    (sharedPrefController.primary as SharedPreferences).edit()
                // Iterating inside the lock on the same deque keeps other holders of that lock
                // from changing it mid-write.
                val deque = (sharedPrefController.quaternary as ArrayDeque<String>)
                for (imageId in deque) {
                    stringBuilder.append(imageId)
                    stringBuilder.append(sharedPrefController.tertiary as String)
                }
                // commit() writes synchronously while the lock is still held, under the key in
                // secondary.
                sharedPrefs.putString(
                    sharedPrefController.secondary as String,
                    stringBuilder.toString()
                ).commit()
                return
            }
        }
    }

    private fun run_15() {
        (target as com.google.firebase.messaging.D_2).let { intentTask ->
            Log.w(
                "FirebaseMessaging",
                "Service took too long to process intent: " + intentTask.a.action + " finishing."
            )
            intentTask.b.d(null)
        }
    }

    private fun run_16() {
        (target as com.pritanor.android.e.d_2).let { handlerTarget ->
            com.pritanor.android.e.d_2.k(handlerTarget)
        }
    }

    private fun run_17() {
        (target as com.pritanor.android.h.c_2).let { handlerTarget ->
            com.pritanor.android.h.c_2.h(handlerTarget)
        }
    }

    private fun run_18() {
        (target as com.pritanor.android.k.c_2).let { handlerTarget ->
            com.pritanor.android.k.c_2.c(handlerTarget)
        }
    }

    private fun run_19() {
        (target as ObjectRef).let { recon ->
            com.pritanor.android.k.e_2.b(recon)
        }
    }

    private fun run_20() {
        (target as Application).let { application ->
            val filter = IntentFilter("com.gardatra.EVENT_PN_INBOX_CLICK")

            val receiver = com.pritanor.gardatra_base.e_2()

            // Only API levels above 33 (TIRAMISU) go through the helper; 33 and below call
            // registerReceiver directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                com.fenvalor.c_2.l(application, receiver, filter)
            } else {
                application.registerReceiver(receiver, filter)
            }
        }
    }

    private fun run_21() {
        (target as LocationService).let { locationService ->
            locationService.stopUpdates()
        }
    }

    private fun run_22() {
        (target as EncoderEvent).let { encoderEvent ->
            encoderEvent.dispatch()
        }
    }

    private fun run_23() {
        (target as ChannelResult).let { result ->
            result.notImplemented()
        }
    }

    private fun run_24() {
        (target as RotationListener).let { listener ->
            (listener.barcodeView as BarcodeView).let {
                // Restart the preview when the display rotation changed since it was opened.
                if (it.a != null) {
                    if (it.b.defaultDisplay.rotation != it.i) {
                        it.e()
                        it.f()
                    }
                }
            }
        }
    }

    private fun run_25() {
        (target as FullyDrawnExecutor).let { chime ->
            val runnable = chime.currentRunnable
            // A null runnable is skipped; clearing it afterwards keeps the same runnable from
            // running on a later pass.
            runnable?.run()
            chime.currentRunnable = null
        }
    }

    private fun run_26() {
        (target as FullyDrawnReporter).let { wrapper ->
            FullyDrawnReporter.report(wrapper)
        }
    }

    private fun run_27() {
        (target as MessageHandler).let { handler ->
            handler.sendEmptyMessage(1)
        }
    }

    private fun run_28() {
        (target as RefreshRequest).let { activity ->
            activity.manager.let { manager ->
                manager.pending = false
                // pending is cleared before refresh(), so any value refresh() itself sets is kept.
                manager.refresh()
            }
        }
    }

    private fun run_29() {
        (target as io.flutter.plugin.platform.s_2).let { lifecycleManager ->
            lifecycleManager.i(false)
        }
    }
}
