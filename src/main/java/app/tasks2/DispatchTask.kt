/*
 * Runs one of seventeen deferred actions chosen by line, and each action casts componentId,
 * eventId and uuid to the types it needs. A caller must therefore pair every line value with
 * arguments of the matching types, or run throws ClassCastException. Cases 1, 2, 3 and 12 settle a
 * CompletionSource with either a result or an error. The others forward to a camera, a replay
 * recorder, a media player, a media cache, an inbox fragment, a crash reporter or a screen-flash
 * task. Any line value outside 0 to 15, including a negative one, falls through to the
 * screen-flash branch.
 */
package app.tasks2

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import android.view.PixelCopy
import android.view.View
import android.view.Window

import androidx.fragment.app.H_2
import androidx.media3.common.b_2

import async.CompletionSource

import camera.CaptureSessionState
import camera.ScreenFlashTask

import capture.CaptureRegion

import com.google.firebase.messaging.FirebaseMessaging
import com.pritanor.android.smartechappinbox.cache.SMTMediaCache
import com.pritanor.android.smartechappinbox.views.fragment.SMTInboxFragment

import coreplugin.AppInitResponse
import coreplugin.CorePlugin

import crashlytics.CrashlyticsPlugin

import crashreports.CrashReporter

import events.EventMetadata

import firebase.AppHandle

import flash.ScreenFlashListener

import futures.FutureCompleter

import gmsclient.ClientSettings

import gmserrors.ExceptionMapper

import holder.Holder

import io.flutter.plugins.firebase.core.FlutterFirebasePluginRegistry
import io.sentry.I0_2
import io.sentry.K1_2
import io.sentry.L_2
import io.sentry.M1_2
import io.sentry.SentryLevel
import io.sentry.android.core.internal.util.i_2
import io.sentry.android.replay.ScreenshotRecorder
import io.sentry.android.replay.y_2
import io.sentry.cache.PersistingScopeObserver
import io.sentry.flutter.SentryFlutterReplayRecorder
import io.sentry.protocol.SentryId

import java.net.URL
import java.util.AbstractMap
import java.util.Objects
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import lists.FrozenList
import lists.FrozenListBuilder

import maps.CompactMap

import mediaevents.ErrorListener
import mediaevents.ErrorOrigin

import playback.PlaybackPeriod

import player.FormatEvaluation
import player.PlayerEventRelay
import player.PlayerImpl
import player.PlayerListener

import playservices.PlayServicesChecker
import playservices.PlayServicesCheckerBase

import relay.Registration

import safetynet.SafetyNetApi
import safetynet.SafetyNetApiClient

import session.EventInvoker
import session.SessionWriter

import util.LogHelper
import util.TaskWaiter

/** Runs one of several small deferred actions; [line] selects which one and how the other values are read. */
class DispatchTask (
    @JvmField val componentId: Any?,
    @JvmField val eventId: Any?,
    @JvmField val uuid: Any?,
    @JvmField val line: Int
) : Runnable {

    /** Checks Play services availability and completes [f] with a SafetyNet client or an error. */
    constructor(triggerId: Context, f: CompletionSource)
            : this(PlayServicesChecker.instance, triggerId , f, 12)
    {
    }

    override
    fun run() {
        when(line) {
            // Nothing happens while the camera is in ERROR state. Otherwise a ListenerTask with
            // selector 1 is posted to the caller's executor. Only RejectedExecutionException is
            // caught and logged under the camera's tag; a null listener makes requireNonNull throw
            // out of run.
            0 -> {
                val executor = eventId as Executor?
                val listener = uuid as StateListener?
                val camera = (componentId as CameraCallbacks).camera
                if (camera.state != CameraState.ERROR) {
                    try {
                        Objects.requireNonNull(listener)
                        executor!!.execute(ListenerTask(listener!!, 1))
                    } catch (err: RejectedExecutionException) {
                        LogHelper.error(camera.logTag, "Unable to post to the supplied executor.", err)
                    }
                }
            }
            // The response is built from the app's name, its converted options, the collection
            // flag and the plugin constants. TaskWaiter.await blocks this thread until the
            // constants task completes. Every exception, including the two null checks below, goes
            // to setException, so the completion is settled either way.
            1 -> {
                val app = eventId as AppHandle
                val completion = uuid as CompletionSource
                try {
                    app.ensureActive()
                    val s1 = app.name
                    app.ensureActive()
                    val options = CorePlugin.convertOptions(app.options)
                    val collectionEnabled = app.isCollectionEnabled()
                    val map = TaskWaiter.await(FlutterFirebasePluginRegistry.getPluginConstantsForFirebaseApp(app)) as Map<String, Any?>?
                    val response = AppInitResponse()
                    // The null checks run after await, so a null name is only reported once the
                    // constants have been fetched.
                    if (s1 == null) {
                        throw IllegalStateException("Nonnull field \"name\" is null.")
                    }
                    response.name = s1
                    response.options = options
                    response.dataCollectionEnabled = collectionEnabled
                    if (map == null) {
                        throw IllegalStateException("Nonnull field \"pluginConstants\" is null.")
                    }
                    response.pluginConstants = map
                    completion.setResult(response)
                } catch (exception: Exception) {
                    completion.setException(exception)
                }
            }
            // Only the app named "[DEFAULT]" gets the isCrashlyticsCollectionEnabled entry, read
            // for the default app. For any other name the result is an empty map.
            2 -> {
                val completion = eventId as CompletionSource
                val app = uuid as AppHandle
                val plugin = componentId as CrashlyticsPlugin

                try {
                    val bundle: AbstractMap<String, Any?> = CompactMap(0)
                    app.ensureActive()
                    if (app.name.equals("[DEFAULT]")) {
                        bundle.put(
                            "isCrashlyticsCollectionEnabled",
                            CrashlyticsPlugin.readCollectionEnabled(plugin, AppHandle.getDefault())
                        )
                    }
                    completion.setResult(bundle)
                }
                catch (exception: Exception) {
                    completion.setException(exception)
                }
            }
            // The "enabled" value is applied to the messaging instance, and the value then read
            // back from that instance is reported under isAutoInitEnabled. A missing key fails
            // requireNonNull and a non-Boolean fails the cast; both end in setException.
            3 -> {
                val map = eventId as Map<String, Any?>
                val completion = uuid as CompletionSource

                try {
                    val firebaseMessaging = FirebaseMessaging.c()
                    val isAutoInitEnabled = map["enabled"]
                    Objects.requireNonNull(isAutoInitEnabled)
                    firebaseMessaging.j(isAutoInitEnabled as Boolean)

                    val bundle1: AbstractMap<String, Any?> = CompactMap(0)
                    bundle1.put(
                        "isAutoInitEnabled",
                        firebaseMessaging.e.f()
                    )
                    completion.setResult(bundle1)
                } catch (exception5: Exception) {
                    completion.setException(exception5)
                }
            }
            // The recorder's l flag is cleared before the asynchronous copy request. The
            // completion callback is an i_2 with selector 1 around the recorder and view, posted
            // on the handler taken from the recorder. If the request throws, a warning is logged
            // and the n flag is reset to false.
            4 -> {
                val window = eventId as Window
                val view = uuid as View
                val screenshotRecorder = componentId as ScreenshotRecorder
                try {
                    screenshotRecorder.l.set(false)
                    PixelCopy.request(window, screenshotRecorder.i, i_2(1, screenshotRecorder, view), screenshotRecorder.c.b as Handler)
                } catch (e: Throwable) {
                    screenshotRecorder.b.getLogger().e(SentryLevel.WARNING, "Failed to capture replay recording", e)
                    screenshotRecorder.n.set(false)
                }
            }
            // Writes a trace context to "trace.json". It uses the given context when present;
            // otherwise it builds one from the primary and secondary ids held by uuid, passing
            // "default" positionally and setting field i to "auto".
            5 -> {
                val persistingScopeObserver = componentId as PersistingScopeObserver
                val k1holder = eventId as K1_2?
                if (k1holder == null) {
                    val variant = ((uuid as L_2) as I0_2).s
                    val sentryId = variant.primary as SentryId
                    val secondaryId = variant.secondary as M1_2
                    val traceContext = K1_2(sentryId, secondaryId, "default", null, null)
                    traceContext.i = "auto"
                    persistingScopeObserver.q(traceContext, "trace.json")
                } else {
                    persistingScopeObserver.q(k1holder, "trace.json")
                }
            }
            // Passes the recorder, string and config to the recorder's static helper b in that
            // order.
            6 -> {
                val s = eventId as String
                val config = uuid as y_2
                val recorderFlutter = componentId as SentryFlutterReplayRecorder
                SentryFlutterReplayRecorder.b(recorderFlutter, s, config)
            }
            // A frozen copy of the built list always replaces the cached regions. Only a non-empty
            // list updates the active region (its first element) and the alert region (uuid), so
            // an empty list leaves the earlier ones in place.
            7 -> {
                val relay = componentId as PlayerEventRelay
                val thirdPartyGeofenceState = (eventId as FrozenListBuilder).build()
                val sessionWriter = relay.sessionWriter
                val player = sessionWriter.player
                val sessionRecorderAlertRecognized = sessionWriter.captureState
                sessionRecorderAlertRecognized.cacheCaptureRegion = FrozenList.copyOf(thirdPartyGeofenceState)

                if (!thirdPartyGeofenceState.isEmpty()) {
                    sessionRecorderAlertRecognized.activeCaptureRegion = thirdPartyGeofenceState[0] as CaptureRegion
                    sessionRecorderAlertRecognized.alertRecognizedCaptureRegion = uuid as CaptureRegion
                }

                // The current region is computed only while this field is null, so later runs keep
                // the first result. The refresh below runs every time and needs the player to be a
                // PlayerImpl.
                if (sessionRecorderAlertRecognized.sessionWriter == null) {
                    sessionRecorderAlertRecognized.sessionWriter =
                        CaptureSessionState.findCurrentRegion(
                            player,
                            sessionRecorderAlertRecognized.cacheCaptureRegion as FrozenList,
                            sessionRecorderAlertRecognized.activeCaptureRegion as CaptureRegion?,
                            sessionRecorderAlertRecognized.period as PlaybackPeriod
                        )
                }
                sessionRecorderAlertRecognized.refresh((player as PlayerImpl).snapshot())
            }
            // The Int and CaptureRegion come from the pair, and a null uuid is passed on as a null
            // exception.
            8 -> {
                val session = ((componentId as Holder).value as Registration).listener as SessionWriter
                val pair = eventId as Pair<*, *>
                session.reportError(pair.first as Int, pair.second as CaptureRegion, uuid as Exception?)
            }
            // Here the URL comes first and the cache last; case 10 passes its values in a
            // different order.
            9 -> {
                val filenameId: String = eventId as String
                val cache: SMTMediaCache = uuid as SMTMediaCache
                SMTMediaCache.a(componentId as URL, filenameId, cache)
            }
            // Passes componentId's string first, then the cache, then uuid's string.
            10 -> {
                val cache: SMTMediaCache = eventId as SMTMediaCache
                val s: String = uuid as String
                SMTMediaCache.b(componentId as String, cache, s)
            }
            // One event context is created and given both to the invoker (selector 2, carrying the
            // format and its evaluation) and to dispatch, with 1009.
            11 -> {
                val holder = componentId as Holder
                val player = (holder.value as PlayerListener).player
                val exoRankInterpolator4 = player.sessionWriter
                val eventContext = exoRankInterpolator4.newEventContext()

                val format = eventId as b_2
                val f = uuid as FormatEvaluation

                val invoker = EventInvoker(eventContext, format, f, 2)

                exoRankInterpolator4.dispatch(eventContext, 1009, invoker)
            }
            // A status of 0 yields a SafetyNet client bound to the main looper. Any other status
            // completes exceptionally with a message chosen by code: for example 2 gives the
            // out-of-date text, and an unlisted code such as 4 gives "Unknown error."
            12 -> {
                val requiredVersion = PlayServicesCheckerBase.REQUIRED_VERSION
                val checker: PlayServicesCheckerBase = componentId as PlayServicesChecker
                val context = eventId as Context
                val status = checker.checkAvailability(context, requiredVersion)
                val completion = uuid as CompletionSource
                if (status == 0) {
                    val mapper = ExceptionMapper()
                    val looper = Looper.getMainLooper()
                    val settings = ClientSettings(mapper, looper)
                    val api = SafetyNetApi.api
                    val client = SafetyNetApiClient(
                        context,
                        null,
                        api,
                        null,
                        settings
                    )
                    completion.setResult(client)
                } else {
                    val message = when (status) {
                        1 -> "Google Play services is missing on this device."
                        2 -> "The installed version of Google Play services is out of date."
                        3 -> "The installed version of Google Play services has been disabled on this device."
                        9 -> "The version of the Google Play services installed on this device is not authentic."
                        18 -> "Google Play services is currently being updated on this device."
                        else -> "Unknown error."
                    }
                    completion.setException(IllegalStateException("SafetyNet unavailable; unable to connect to Google Play Services: $message"))
                }
            }
            // Same reporting shape as case 8, but the index and region come from an ErrorOrigin
            // and the listener is eventId itself.
            13 -> {
                val origin = componentId as ErrorOrigin
                val index = origin.index
                val region = origin.region
                (eventId as ErrorListener).reportError(index, region, uuid as Exception?)
            }
            // Hands the fragment host and list to the fragment's static helper n, with the
            // fragment as the first argument.
            14 -> {
                val fragmentHost = eventId as H_2
                val list = uuid as ArrayList<*>
                SMTInboxFragment.n(componentId as SMTInboxFragment, fragmentHost, list)
            }
            // Persists eventId as a non-fatal "error" event with uuid's key-value map, but only
            // when there is no crash handler or it is not handling a crash. With no open session
            // it only logs a warning.
            15 -> {
                val crashController = (componentId as CrashReporter).controller

                // The thread stored with the event is whichever thread runs this task.
                val preApiLevel = Thread.currentThread()

                val currentTimeMillis = System.currentTimeMillis()

                val crashHandler = crashController.crashHandler
                if (crashHandler == null || !crashHandler.handlingCrash.get()) {
                    // Integer division drops the milliseconds: for example 12,345 ms becomes 12 s.
                    val timestampSeconds = currentTimeMillis / 1000L
                    val currentSessionId = crashController.currentSessionId()
                    if (currentSessionId == null) {
                        Log.w(
                            "FirebaseCrashlytics",
                            "Tried to write a non-fatal exception while no session was open.",
                            null,
                        )
                    } else {
                        val metadata = EventMetadata(
                            currentSessionId,
                            timestampSeconds,
                            uuid as MutableMap<String, String>
                        )
                        val eventWriter = crashController.eventWriter
                        val logMessage = "Persisting non-fatal event for session " + currentSessionId
                        // The log message is built on every run, but it is only logged when
                        // VERBOSE is enabled for the tag.
                        if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                            Log.v("FirebaseCrashlytics", logMessage, null)
                        }
                        eventWriter.persistEvent(
                            eventId as Throwable,
                            preApiLevel,
                            "error",
                            metadata,
                            false
                        )
                    }
                }
            }
            else -> {
                // Applies the flash UI with a deadline three seconds from now (10,000 ms now gives
                // 13,000). It uses whatever listener the AtomicReference holds at this moment,
                // possibly null, and then completes the completer with null.
                val task = componentId as ScreenFlashTask

                LogHelper.debug("Camera2CapturePipeline", "ScreenFlashTask#preCapture: invoking applyScreenFlashUi")
                val currentTimeMillis = System.currentTimeMillis()
                val expirationTime = TimeUnit.SECONDS.toMillis(3L) + currentTimeMillis
                val listener = (eventId as AtomicReference<*>).get() as ScreenFlashListener?
                task.screenFlash.applyUi(expirationTime, listener)
                val acctTaskCompletionSource = uuid as FutureCompleter
                acctTaskCompletionSource.complete(null)
            }
        }
    }
}
