/*
 * Runs one of many unrelated jobs as a Runnable: the integer kind given at construction selects a
 * branch in run, and that branch casts target to the type it expects. A kind paired with a target
 * of the wrong type fails with a ClassCastException only when run is called. Most branches are
 * single delegating calls. The longer ones restore a saved replay segment, swap window root views,
 * schedule a screenshot and tear down camera sessions. The default branch closes a capture session
 * and then posts a new d_2 of kind 26 on the session's executor, so the finish callback follows
 * the close.
 */
package io.sentry.android.core

import analytics.PlayerReleasedListener
import analytics.SessionWriter
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Handler
import android.util.Log
import android.view.View
import callback.ResultCallback
import camera.BatchQueue
import camera.Camera2Session
import camera.CameraState
import camera.CaptureController
import camera.CaptureSession
import camera.CaptureSessionCallback
import camera.ReopenTask
import checks.Assertions
import app.codec.descriptors.KindComparator
import completion.CountdownCompletion
import com.pritanor.android.smartechappinbox.views.fragment.SMTInboxFragment
import com.pritanor.android.smartechappinbox.views.fragment.`SMTInboxFragment$setRecyclerviewProperties$1`
import connection.Connection
import connection.ConnectionSettings
import app.tasks2.DispatchTask
import filters.KindFileFilter
import io.sentry.Breadcrumb
import io.sentry.ReplayRecording
import io.sentry.SentryLevel
import io.sentry.SentryReplayEvent
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.ReplayIntegration
import io.sentry.android.replay.WindowManagerSpy
import io.sentry.cache.PersistingScopeObserver
import io.sentry.protocol.SentryId
import java.io.File
import java.io.IOException
import java.io.StringReader
import java.lang.reflect.Field
import java.util.LinkedList
import network.ConnectivityHelper
import okhttp3.internal.connection.RealConnectionPool
import okhttp3.internal.ws.RealWebSocket
import queue.WorkQueue
import scheduler.BaseScheduler
import scheduling.TaskScheduler
import subscription.Listener
import subscription.Subscription
import swap.SwapFunction
import tasks.Finisher
import utils.FileUtils
import utils.HintFactory
import utils.TimestampUtils
import utils.ViewUtils
import work.PendingTask

/**
 * The kind picks the branch in run, and target is the object that branch acts on. Target must be
 * of the type that branch casts to.
 */
class d_2(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {

    /**
     * All of this runs under the integration's lock d, so unregistering and clearing g cannot
     * interleave with other holders of that lock. When g is already null, nothing is unregistered
     * or logged, but g is still set to null.
     */
    private fun stopNetworkBreadcrumbs() {
        val integration = target as NetworkBreadcrumbsIntegration
        synchronized(integration.d) {
            if (integration.g != null) {
                val logger = integration.c
                val networkCallback = integration.g
                // A null manager skips unregistering, but the removal is still logged and g is
                // still cleared.
                val manager = ConnectivityHelper.getConnectivityManager(integration.a, logger)
                if (manager != null) {
                    try {
                        // A failure is only logged as a warning, and g is cleared afterwards
                        // regardless.
                        manager.unregisterNetworkCallback(networkCallback)
                    } catch (e: Throwable) {
                        logger.log(SentryLevel.WARNING, "unregisterNetworkCallback failed", e)
                    }
                }
                integration.c.log(SentryLevel.DEBUG, "NetworkBreadcrumbsIntegration removed.")
            }
            integration.g = null
        }
    }

    // Completes once the pending count reaches zero, fails if it drops below zero.
    private fun countDown() {
        val completion = target as CountdownCompletion
        synchronized(completion.lock) {
            if (!completion.finished) {
                // Example: pending 1 becomes 0 and complete is called. If pending was already 0,
                // it becomes -1 and fail gets an IllegalStateException. Once finished is true,
                // further calls do nothing.
                val remaining = --completion.pending
                if (remaining <= 0L) {
                    if (remaining < 0L) {
                        completion.fail(IllegalStateException())
                    } else {
                        completion.complete()
                    }
                }
            }
        }
    }

    private fun flushBatch() {
        val batchQueue = target as BatchQueue
        synchronized(batchQueue.lock) {
            if (!batchQueue.pending.isEmpty()) {
                try {
                    // flush receives the pending collection itself. The finally clears it even
                    // when flush throws, so a failed batch is dropped rather than kept for a later
                    // flush.
                    batchQueue.flush(batchQueue.pending)
                } finally {
                    batchQueue.pending.clear()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            // A plain delegation, as are kinds 1, 8, 9, 10, 14, 16, 17, 20, 22 and 23.
            0 -> (target as f_2).a.a.r()
            1 -> (target as r_2).a(null, true)
            2 -> stopNetworkBreadcrumbs()
            3 -> {
                // Restores the unfinished replay segment left on disk and sends it.
                val replayIntegration = target as ReplayIntegration
                val observer = replayIntegration.options.findPersistingScopeObserver()
                if (observer != null) {
                    // When there is no observer or no stored id, control falls through to the end,
                    // where f receives an empty string.
                    val replayId = observer.o(replayIntegration.options, "replay.json", String::class.java) as String?
                    if (replayId != null) {
                        val replayIdUUID = SentryId(replayId)
                        // An id equal to SentryId.EMPTY_ID is handled like a missing one: nothing
                        // is restored and f receives an empty string.
                        if (replayIdUUID == SentryId.EMPTY_ID) {
                            replayIntegration.f("")
                            return
                        }
                        val options = replayIntegration.options
                        val cacheDirPath = options.cacheDirPath
                        val replayCacheDir = if (cacheDirPath != null && cacheDirPath.length != 0) {
                            File(options.cacheDirPath!!, "replay_$replayIdUUID").apply { mkdirs() }
                        } else {
                            options.logger.log(SentryLevel.WARNING, "SentryOptions.cacheDirPath is not set, session replay is no-op")
                            null
                        }
                        val ongoingSegmentFile = File(replayCacheDir, ".ongoing_segment")
                        val lastSegment = if (!ongoingSegmentFile.exists()) {
                            options.logger.log(SentryLevel.DEBUG, "No ongoing segment found for replay: %s", replayIdUUID)
                            FileUtils.deleteRecursively(replayCacheDir)
                            null
                        } else {
                            val props = LinkedHashMap<String, String>()
                            // Each line is split at its first '=' only, so a value may itself
                            // contain '='. For example, "a=b=c" stores key a with value "b=c".
                            ongoingSegmentFile.bufferedReader().use { reader -> reader.lineSequence().forEach { line -> val pair = line.split("=", limit = 2); props[pair[0]] = pair[1] } }
                            val height = props["config.height"]?.toIntOrNull()
                            val width = props["config.width"]?.toIntOrNull()
                            val frameRate = props["config.frame-rate"]?.toIntOrNull()
                            val bitRate = props["config.bit-rate"]?.toIntOrNull()
                            val id = props["segment.id"]?.toIntOrNull()
                            // runCatching turns an unparsable timestamp or replay type into null
                            // instead of an exception, which then sends the replay to deletion
                            // below.
                            val timestamp = runCatching { TimestampUtils.parseTimestamp(props["segment.timestamp"].orEmpty()) }.getOrNull()
                            val replayType = runCatching { SentryReplayEvent.ReplayType.valueOf(props["replay.type"].orEmpty()) }.getOrNull()
                            // Any missing or non-numeric value, or a segment id of -1, discards
                            // the whole cached replay directory.
                            if (height == null || width == null || frameRate == null || bitRate == null || id == null || id == -1 || timestamp == null || replayType == null) {
                                options.logger.log(SentryLevel.DEBUG, "Incorrect segment values found for replay: %s, deleting the replay", replayIdUUID)
                                FileUtils.deleteRecursively(replayCacheDir)
                                null
                            } else {
                                // The config takes the stored width, height, frame rate and bit
                                // rate, with the two 1f arguments passed as they stand.
                                val config = io.sentry.android.replay.y_2(width, height, 1f, 1f, frameRate, bitRate)
                                val replayCache = ReplayCache(options, replayIdUUID)
                                replayCache.c()?.listFiles(KindFileFilter(2, replayCache))
                                // Frames are read from replayCache.g, not from the array returned
                                // by listFiles.
                                val frames = replayCache.g
                                if (frames.isEmpty()) {
                                    options.logger.log(SentryLevel.DEBUG, "No frames found for replay: %s, deleting the replay", replayIdUUID)
                                    FileUtils.deleteRecursively(replayCacheDir)
                                    null
                                } else {
                                    if (frames.size > 1) {
                                        // The first() and last() calls below rely on the order
                                        // this comparator gives.
                                        frames.sortWith(KindComparator(6))
                                    }
                                    // Only SESSION replays keep the stored segment id and
                                    // timestamp. Other types start at segment 0 and take the
                                    // timestamp of the first frame.
                                    val segmentId = if (replayType == SentryReplayEvent.ReplayType.SESSION) id else 0
                                    val segmentTimestamp = if (replayType != SentryReplayEvent.ReplayType.SESSION) TimestampUtils.fromMillis(frames.first().b) else timestamp
                                    // The duration runs from the segment start to the last frame
                                    // plus one frame interval, using integer division. Example:
                                    // start 10000 ms, last frame 14000 ms, frameRate 4 gives 4000
                                    // + 250 = 4250 ms.
                                    val duration = frames.last().b - segmentTimestamp.time + 1000 / frameRate
                                    val events = props["replay.recording"]
                                    val recorderEvents = if (events != null) {
                                        val replayRecording = options.serializer.deserialize(StringReader(events), ReplayRecording::class.java)
                                        // A null recording or null payload yields an empty list.
                                        // Otherwise the payload is copied into a LinkedList before
                                        // being sorted below.
                                        if (replayRecording?.payload != null) LinkedList(replayRecording.payload) else emptyList()
                                    } else {
                                        emptyList()
                                    }
                                    val screenAtStart = props["replay.screen-at-start"]
                                    io.sentry.android.replay.f_2(config, replayCache, segmentTimestamp, segmentId, duration, replayType, screenAtStart, recorderEvents.sortedWith(KindComparator(7)))
                                }
                            }
                        }
                        // Every discarded segment ends here, with f receiving an empty string.
                        if (lastSegment == null) {
                            replayIntegration.f("")
                            return
                        }
                        // The safe cast turns a stored value that is not a List into null.
                        val breadcrumbs = observer.o(replayIntegration.options, "breadcrumbs.json", List::class.java) as? List<Breadcrumb>
                        val segmentConfig = lastSegment.a
                        // The arguments come from the restored segment and its config.
                        // replayIntegration.e is passed even when null and is checked only before
                        // sending.
                        val segment = io.sentry.android.replay.capture.j_2.a(
                            replayIntegration.e,
                            replayIntegration.options,
                            lastSegment.e,
                            lastSegment.c,
                            replayIdUUID,
                            lastSegment.d,
                            segmentConfig.b,
                            segmentConfig.a,
                            lastSegment.f,
                            lastSegment.b,
                            segmentConfig.e,
                            segmentConfig.f,
                            lastSegment.g,
                            breadcrumbs,
                            LinkedList(lastSegment.h)
                        )
                        // Only a k_2 result is sent, by handing segment.a and a hint carrying
                        // segment.b to e. In every case f then receives the replay id.
                        if (segment is io.sentry.android.replay.capture.k_2) {
                            val hint = HintFactory.createHint(io.sentry.android.replay.n_2())
                            replayIntegration.e?.let {
                                hint.f = segment.b
                                it.t(segment.a, hint)
                            }
                        }
                        replayIntegration.f(replayId)
                        return
                    }
                }
                replayIntegration.f("")
            }
            4 -> {
                val spy = target as io.sentry.android.replay.v_2
                // The swap is attempted only while flag a is false.
                if (!spy.a.get()) {
                    val swapFunction = SwapFunction(17, spy)
                    // Replaces the window manager's list of root views through reflection.
                    try {
                        // Both lazily read values may be null, in which case the window manager is
                        // left unchanged.
                        val windowManager = WindowManagerSpy.b.value
                        if (windowManager != null) {
                            val viewsField = WindowManagerSpy.c.value as Field?
                            if (viewsField != null) {
                                val views = viewsField.get(windowManager) as ArrayList<View>
                                // The field's list is replaced by whatever swapFunction returns
                                // for the current list. Any reflective failure is logged under the
                                // WindowManagerSpy tag and otherwise ignored.
                                viewsField.set(windowManager, swapFunction.invoke(views))
                            }
                        }
                    } catch (e: Throwable) {
                        Log.w("WindowManagerSpy", e)
                    }
                }
            }
            5 -> {
                val recorder = (target as io.sentry.android.replay.D_2).h
                if (recorder != null) {
                    // There are three outcomes. When m is false, the capture is skipped. When l is
                    // false and n is true, the last frame is repeated through e. Otherwise, a
                    // fresh capture is posted.
                    val capturing = recorder.m.get()
                    val options = recorder.b
                    if (!capturing) {
                        options.logger.log(SentryLevel.DEBUG, "ScreenshotRecorder is paused, not capturing screenshot")
                    } else if (!recorder.l.get() && recorder.n.get()) {
                        options.logger.log(SentryLevel.DEBUG, "Content hasn't changed, repeating last known frame")
                        recorder.e?.m(recorder.i)
                    } else {
                        // A view that is missing, has zero width or height, or is not shown is
                        // rejected with a debug log.
                        val view = recorder.f?.get() as View?
                        if (view != null && view.width > 0 && view.height > 0 && view.isShown) {
                            val window = ViewUtils.windowOf(view)
                            if (window == null) {
                                options.logger.log(SentryLevel.DEBUG, "Window is invalid, not capturing screenshot")
                            } else {
                                // The capture work is posted to the handler held in recorder.c
                                // rather than run on the current thread.
                                val task = DispatchTask(recorder, window, view, 4)
                                (recorder.c.handler as Handler).post(task)
                            }
                        } else {
                            options.logger.log(SentryLevel.DEBUG, "Root view is invalid, not capturing screenshot")
                        }
                    }
                }
            }
            6 -> {
                val observer = target as PersistingScopeObserver
                // Only IOException is caught and logged at ERROR level; any other exception
                // propagates out of run.
                try {
                    (observer.b.a() as io.sentry.cache.tape.d_2).clear()
                } catch (e: IOException) {
                    observer.a.logger.log(SentryLevel.ERROR, "Failed to clear breadcrumbs from file queue", e)
                }
            }
            7 -> {
                val baseScheduler = target as BaseScheduler
                val source = baseScheduler.source
                // The loaded task is chained with r on the source's executor, and d is then called
                // on what r returns, using the scheduler's executor.
                val task = source.loader.load()
                val next = task.r(source.executor, ResultCallback(1, source))
                next.d(baseScheduler.executor, ResultCallback(2, baseScheduler))
            }
            8 -> com.pritanor.android.c.a_2.c(target as com.pritanor.android.c.a_2)
            9 -> RealConnectionPool.a(target as RealConnectionPool)
            10 -> RealWebSocket.a(target as RealWebSocket)
            11 -> {
                val writer = target as SessionWriter
                // The same event time goes to sendEvent and to the listener. After the event is
                // sent, the listener set is released.
                val eventTime = writer.currentEventTime()
                writer.sendEvent(eventTime, 1028, PlayerReleasedListener(eventTime))
                writer.listeners.release()
            }
            12 -> {
                val connectionState = target as Connection
                // The threshold is 300000 ms, which is five minutes. At 299999 nothing happens. At
                // 300000 or more the settings are marked stale and the elapsed counter restarts at
                // 0.
                if (connectionState.elapsedMs >= 300000L) {
                    (connectionState.settingsHolder.value as ConnectionSettings).stale = true
                    connectionState.elapsedMs = 0L
                }
            }
            13 -> {
                val sub = target as Subscription
                // The done flag makes this one-shot: a second run does nothing. When callback is
                // null, no event is delivered, but the subscription is still removed and marked
                // done.
                if (!sub.done) {
                    sub.callback?.onEvent(sub.value)
                    sub.owner.subscriptions.remove(sub)
                    sub.done = true
                }
            }
            14 -> (target as Listener).handle(null)
            15 -> {
                val taskScheduler = target as TaskScheduler
                // The scheduler is wrapped in a ResultCallback of kind 23, which is then queued
                // rather than run here.
                val resultCallback = ResultCallback(23, taskScheduler)
                (taskScheduler.queue as WorkQueue).enqueue(resultCallback)
            }
            16 -> (target as Finisher).finish()
            17 -> `SMTInboxFragment$setRecyclerviewProperties$1`.a(target as SMTInboxFragment)
            18 -> countDown()
            19 -> {
                val cameraImpl = target as Camera2Session
                // Both flags are cleared before the state is inspected, so later checks see the
                // open-config-and-close sequence as finished.
                cameraImpl.openConfigAndClose = false
                cameraImpl.closing = false
                cameraImpl.debugLog("OpenCameraConfigAndClose is done, state: " + cameraImpl.state, null)
                // State ordinals 1 and 4 are closing states, 6 is the error state.
                val ordinal = cameraImpl.state.ordinal
                if (ordinal != 1 && ordinal != 4) {
                    if (ordinal != 6) {
                        cameraImpl.debugLog("OpenCameraConfigAndClose finished while in state: " + cameraImpl.state, null)
                    } else {
                        val errorCode = cameraImpl.errorCode
                        // In the error state, a nonzero code is reported through errorCallback,
                        // while a zero code forces the device open again with false.
                        if (errorCode != 0) {
                            cameraImpl.debugLog("OpenCameraConfigAndClose in error: " + Camera2Session.errorMessage(errorCode), null)
                            cameraImpl.errorCallback.onError()
                        } else {
                            cameraImpl.forceOpenCameraDevice(false)
                        }
                    }
                } else {
                    // Before finishClose runs, checkState requires that no releases are pending;
                    // its message argument is null.
                    Assertions.checkState(null, cameraImpl.pendingReleases.isEmpty())
                    cameraImpl.finishClose()
                }
            }
            20 -> (target as CameraDevice).close()
            21 -> {
                val reopen = target as androidx.fragment.app.i_2
                // When b is set, this branch does nothing.
                if (!reopen.b) {
                    val reopenTask = reopen.d as ReopenTask
                    // The camera must be in one of the two reopening states. If canRetry allows, a
                    // normal open is retried; otherwise the open is forced. Both calls pass true.
                    Assertions.checkState(null, reopenTask.camera.state == CameraState.REOPENING || reopenTask.camera.state == CameraState.REOPENING_QUIRK)
                    if (reopenTask.canRetry()) {
                        reopenTask.camera.openCameraDevice(true)
                    } else {
                        reopenTask.camera.forceOpenCameraDevice(true)
                    }
                }
            }
            22 -> (target as CaptureController).listener.onFinished()
            23 -> (target as PendingTask).execute()
            24 -> flushBatch()
            25 -> {
                // Each callback receives itself as its argument. The set is iterated directly, so
                // onClosed must not add to it or remove from it during the loop.
                for (session in target as LinkedHashSet<CaptureSessionCallback>) {
                    session.onClosed(session)
                }
            }
            26 -> {
                val session = target as CaptureSessionCallback
                session.onSessionFinished(session)
            }
            else -> {
                // This branch handles kind 27 and any other value not listed above.
                val session = target as CaptureSession
                session.log("Session call super.close()")
                // The check fails before any state changes when openCaptureSession has not set
                // sessionCompat.
                Assertions.checkNotNull(session.sessionCompat, "Need to call openCaptureSession before using this API.")
                val registry = session.registry
                // The session is recorded as closing under the registry lock before the platform
                // session is closed.
                synchronized(registry.lock) {
                    (registry.closingSessions as LinkedHashSet<Any?>).add(session)
                }
                ((session.sessionCompat.impl as com.google.android.gms.internal.auth.k_2).b as CameraCaptureSession).close()
                // Kind 26 is posted on the session's executor, so onSessionFinished runs there
                // after close has been issued, not on the calling thread.
                session.executor.execute(d_2(26, session))
            }
        }
    }
}
