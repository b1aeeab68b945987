/*
 * Runs one of many small deferred jobs, chosen by an integer id, on whatever thread or executor
 * the Runnable is posted to. The constructor stores the id and two untyped values, and run()
 * switches on the id and casts payload and argument to the types that branch expects, so id and
 * value types must agree when the task is created. The branches cover RTSP message handling,
 * access token refresh, app event queueing and persistence, camera capture callbacks, scanner
 * replies, media source setup and a forced transport upload. Some capture branches post a second
 * TaskRunnable with id 16 or 17 to the callbacks' executor, so a result passes through two
 * instances before it reaches its callback. Larger branches live in private helpers that run()
 * calls directly.
 */
package app.dispatch

import app.camera.analysis.AnalysisResult
import app.camera.analysis.CapturedImage
import app.camera.analysis.OutputResult
import app.camera.analysis.Releasable
import app.camera.analysis.ResultReceiver
import app.camera.analysis.StateObserver

import app.camera.capture.CallbackTask
import app.camera.capture.CaptureCallbackAdapter
import app.camera.capture.CaptureCallbacks
import app.camera.capture.CaptureRequestState
import app.camera.capture.CaptureTracker
import app.camera.result.CaptureOutcome
import app.camera.util.MainThread
import app.util.Checks

import app.collect.FixedList
import app.collect.FixedListBuilder
import app.common.TaggedValue
import app.headers.HeadersBuilder
import app.text.LineJoiner

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.EditText

import androidx.camera.core.impl.i0_2
import androidx.profileinstaller.ProfileInstallerInitializer

import com.facebook.AccessToken
import com.google.android.gms.internal.measurement.G1_2

import app.channel.CaptureReplies
import app.channel.method.ReplyCallback
import app.channel.reply.ReplyRequest

import app.events.AppEventRecord
import app.events.EventLogger
import app.events.EventPersister
import app.events.EventQueue
import app.events.FlushMode
import app.events.FlushReason
import app.events.SessionEvents
import app.events.TokenAppKey
import app.events.ui.InputWatcher
import app.events.upload.UploadTracker
import app.graph.GraphCallback
import app.graph.GraphResponse
import app.graph.RequestBatch
import app.graph.TokenManager
import app.graph.TokenRefreshCallback
import app.guard.CrashGuard

import app.media.Assertions
import app.media.MediaUtil
import app.media.common.MalformedDataException
import app.media.common.PlayerInfo
import app.media.extractor.SeekIndex
import app.media.extractor.UnseekableIndex
import app.media.source.ProgressiveSource
import app.player.PlayerInfoEvent
import app.player.PlayerListenerRelay

import app.profile.AsyncHandlers
import app.profile.InstallTask

import app.scanner.AlreadyStartedException
import app.scanner.CameraOpenException
import app.scanner.NoCameraException
import app.scanner.ScannerEvents
import app.scanner.ScannerHandler
import app.scanner.model.CameraStartResult

import app.tasks.TaskEntry
import app.tasks.TaskOwner
import app.tasks.TaskRegistry
import app.tasks.TaskState

import app.transport.SendPriority
import app.transport.job.SendJob
import app.transport.runtime.DefaultTransport
import app.transport.runtime.TransportRuntime

import io.sentry.g1_2

import java.io.File
import java.util.Date
import java.util.Objects
import java.util.Random
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlin.jvm.functions.Function1

import utils.LogTags

/**
 * Each branch casts payload and argument to its own types, so a mismatched pair fails with
 * ClassCastException only when run, not when built. Ids 0 to 28 have their own branches, and every
 * other id falls through to the player info branch at the end.
 */
class TaskRunnable(val taskId: Int, val payload: Any?, val argument: Any?) : Runnable {
    /**
     * Creates id 6 with the string none as argument, so running it answers the request's result
     * with success("none").
     */
    constructor(request: ReplyRequest) : this(6, request, "none")

    /**
     * Expects payload to be a list of Pair(GraphCallback, GraphResponse) and argument a
     * RequestBatch. It first delivers every response to its callback, then applies each refresh
     * callback's result to the current token.
     */
    private fun applyTokenRefresh() {
        val callbacks = payload as ArrayList<*>
        val requests = argument as RequestBatch
        for (item in callbacks) {
            val pair = item as Pair<*, *>
            val first = pair.first as GraphCallback
            // Responses are delivered before any token change below, so these callbacks run while
            // the old token is still current.
            first.onCompleted(pair.second as GraphResponse)
        }
        // Each refresh callback carries the token it was started for, the server's result and the
        // permission lists; these values are applied only when the current token matches.
        for (entry in requests.refreshCallbacks as ArrayList<*>) {
            val callback = entry as TokenRefreshCallback
            val oldToken = callback.token
            val refreshResult = callback.result
            val permissionsFetched = callback.permissionsFetched
            val permissions = callback.permissions
            val declinedPermissions = callback.declinedPermissions
            val expiredPermissions = callback.expiredPermissions
            val manager = callback.manager
            val newAccessToken = refreshResult.accessToken as String?
            val expiresAt = refreshResult.expiresAt
            val dataAccessExpiration = refreshResult.dataAccessExpirationTime as Long?
            val graphDomain = refreshResult.graphDomain as String?
            try {
                val holder = TokenManager.holder
                // With no current token nothing is replaced, but the finally block still clears
                // the refreshing flag.
                if (holder.instance().currentToken != null) {
                    val current = holder.instance().currentToken
                    // only the token of the same user is replaced
                    if (current?.i == oldToken.i) {
                        // There is nothing to apply when permissions were not fetched and the
                        // result has neither a new token nor an expiry. The continue still runs
                        // the finally block, so refreshing is reset for this callback too.
                        if (!permissionsFetched.get() && newAccessToken == null && expiresAt == 0) {
                            continue
                        }
                        // An absolute expiresAt in seconds wins over a relative expiresIn. For
                        // example, expiresIn 3600 gives now plus 3,600,000 ms, and with both zero
                        // the old expiration stays.
                        var expiration = oldToken.a
                        if (refreshResult.expiresAt != 0) {
                            expiration = Date(refreshResult.expiresAt * 1000L)
                        } else if (refreshResult.expiresIn != 0) {
                            val now = Date().time
                            expiration = Date(refreshResult.expiresIn * 1000L + now)
                        }
                        // Each field falls back to the old token when the result lacks it. The
                        // three permission lists come from the callback only when
                        // permissionsFetched is true, and the last-refresh time is set to now.
                        val token = AccessToken(
                            newAccessToken ?: oldToken.e,
                            oldToken.h,
                            oldToken.i,
                            if (permissionsFetched.get()) permissions else oldToken.b,
                            if (permissionsFetched.get()) declinedPermissions else oldToken.c,
                            if (!permissionsFetched.get()) oldToken.d else expiredPermissions,
                            oldToken.f,
                            expiration,
                            Date(),
                            if (dataAccessExpiration != null) Date(dataAccessExpiration * 1000L) else oldToken.j,
                            graphDomain ?: oldToken.k
                        )
                        holder.instance().setCurrentToken(token, true)
                    }
                }
            } finally {
                // Runs on every exit from the try, including continue and a thrown exception, so
                // the manager's refreshing flag is cleared after each callback.
                manager.refreshing.set(false)
            }
        }
    }

    /**
     * Queues one event under its app key, then either flushes at once or makes sure a delayed
     * flush is pending. The whole step is skipped while CrashGuard.isBlocked reports EventQueue,
     * and any throwable is handed to CrashGuard instead of escaping run().
     */
    private fun logAppEvent() {
        val appIdPair = payload as TokenAppKey
        val appEvent = argument as AppEventRecord
        if (!CrashGuard.isBlocked(EventQueue::class.java)) {
            try {
                val collection = EventQueue.collection
                // The add happens under the collection's own monitor. A null from sessionEventsFor
                // drops the event without notice.
                synchronized(collection) {
                    collection.sessionEventsFor(appIdPair)?.add(appEvent)
                }
                val executor = EventLogger.executor
                // Flushes immediately once the count exceeds the threshold, unless the flush mode
                // is EXPLICIT_ONLY. Otherwise it schedules one flush 15 seconds out, and only when
                // none is pending, so repeated events do not stack timers.
                if (io.sentry.hints.i_2.h() != FlushMode.EXPLICIT_ONLY &&
                    EventQueue.collection.eventCount() > EventQueue.threshold
                ) {
                    EventQueue.flush(FlushReason.EVENT_THRESHOLD)
                } else if (EventQueue.scheduledFlush == null) {
                    EventQueue.scheduledFlush =
                        EventQueue.executor.schedule(EventQueue.flushRunnable, 15L, TimeUnit.SECONDS)
                }
            } catch (t: Throwable) {
                CrashGuard.handle(t, EventQueue::class.java)
            }
        }
    }

    /**
     * Probes which of eleven optional classes can be loaded and records each one found both as a
     * flag in a Bundle and as a bit in mask. It logs fb_sdk_initialize only when the mask differs
     * from the one stored last time.
     */
    private fun reportInstalledKits() {
        val applicationContext = payload as Context
        val eventLogger = argument as EventLogger
        val p = Bundle()
        val kitClassNames = arrayOf(
            "com.facebook.core.Core", "com.facebook.login.Login", "com.facebook.share.Share",
            "com.facebook.places.Places", "com.facebook.messenger.Messenger",
            "com.facebook.applinks.AppLinks", "com.facebook.marketing.Marketing",
            "com.facebook.gamingservices.GamingServices", "com.facebook.all.All",
            "com.android.billingclient.api.BillingClient",
            "com.android.vending.billing.IInAppBillingService"
        )
        val kitFlags = arrayOf(
            "core_lib_included", "login_lib_included", "share_lib_included",
            "places_lib_included", "messenger_lib_included", "applinks_lib_included",
            "marketing_lib_included", "gamingservices_lib_included", "all_lib_included",
            "billing_client_lib_included", "billing_service_lib_included"
        )
        var mask = 0

        // The two arrays are parallel: index i names the class, its flag and bit i of mask. For
        // example, if only the first two classes load, mask is 0b11 = 3.
        for (i in 0 until 11) {
            try {
                Class.forName(kitClassNames[i])
                p.putInt(kitFlags[i], 1)
                mask = mask or (1 shl i)
            } catch (ignored: ClassNotFoundException) {
                // not installed, leave flag unset
            }
        }

        val name = "com.facebook.sdk.appEventPreferences"
        val noKits = 0
        val sp: SharedPreferences = applicationContext.getSharedPreferences(name, 0)
        // The stored default is 0, so a run that finds no class never logs. The new mask is saved
        // before logging, so the event goes out once per change of mask.
        if (sp.getInt("kitsBitmask", noKits) != mask) {
            sp.edit().putInt("kitsBitmask", mask).apply()
            eventLogger.logSdkEvent(p, "fb_sdk_initialize")
        }
    }

    /**
     * Takes an event id as payload and the ids just uploaded as argument. Ignored ids do nothing.
     * For tracked ids, the uploaded ids are put back at the front of the pending list, or the
     * whole pending list is dropped once the retry limit is reached.
     */
    private fun flushProcessedEvents() {
        val uploadedIds = argument as List<*>
        val eventId = payload as Int?
        if (!UploadTracker.ignoredIds.contains(eventId)) {
            if (UploadTracker.trackedIds.contains(eventId)) {
                // retryCount counts requeues. At 4 the ids are requeued and it becomes 5; the next
                // call then clears pendingEvents and resets it to 0.
                if (UploadTracker.retryCount >= 5) {
                    UploadTracker.pendingEvents().clear()
                    UploadTracker.retryCount = 0
                } else {
                    // Inserting at index 0 places the requeued ids ahead of anything queued since.
                    UploadTracker.pendingEvents().addAll(0, uploadedIds as Collection<*>)
                    UploadTracker.retryCount = UploadTracker.retryCount + 1
                }
            }
        }
    }

    /**
     * Replies with a nested map: width and height under size, next to the texture id, torch state
     * and camera count taken from the start result.
     */
    private fun replyCameraState() {
        val res = argument as CameraStartResult
        val size = mapOf("width" to res.width, "height" to res.height)
        val answer = mapOf(
            "textureId" to res.textureId,
            "size" to size,
            "currentTorchState" to res.torchState,
            "numberOfCameras" to res.cameraCount
        )
        (payload as ReplyCallback).success(answer)
    }

    /**
     * Maps the exception type to an error code, testing AlreadyStartedException first. Anything
     * unmatched becomes the generic error, and details are always null.
     */
    private fun reportScanError() {
        val error = payload as Exception
        val alreadyStarted = error is AlreadyStartedException
        val result = argument as ReplyCallback
        if (alreadyStarted) {
            result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null)
        } else if (error is CameraOpenException) {
            result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null)
        } else if (error is NoCameraException) {
            result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null)
        } else {
            result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null)
        }
    }

    /**
     * Answers the pending call once with a map naming the event barcode and carrying the list from
     * argument, then clears pendingResult. When no call is pending, the data is dropped.
     */
    private fun sendBarcodeResult() {
        val handler = payload as ScannerHandler
        val result = handler.pendingResult as ReplyCallback?
        if (result != null) {
            val answer = mapOf("name" to "barcode", "data" to argument as List<*>)
            result.success(answer)
        }
        // Cleared even when nothing was pending, so a second result for the same call finds no
        // callback and is not delivered.
        handler.pendingResult = null
    }

    /**
     * The same one-shot reply as sendBarcodeResult, but sent as an error whose message is the
     * argument string.
     */
    private fun sendBarcodeError() {
        val handler = payload as ScannerHandler
        val result = handler.pendingResult as ReplyCallback?
        if (result != null) {
            result.error("MOBILE_SCANNER_BARCODE_ERROR", argument as String, null)
        }
        handler.pendingResult = null
    }

    override fun run() {
        when (taskId) {
            0 -> {
                // argument is one received message split into lines, and payload's field c is the
                // RtspClient. The first line decides whether the message answers one of our
                // requests or is a request from the server.
                val session = argument as FixedList<String>
                val rtspClient = payload as com.google.android.gms.internal.auth.k_2
                val serverSent = rtspClient.c as RtspClient
                RtspClient.logMessage(serverSent, session)
                val requestPattern = RtspMessages.requestLinePattern
                if (RtspMessages.statusLinePattern.matcher(session[0]).matches()) {
                    // a response to one of our requests
                    val messageMatcher = RtspMessages.statusLinePattern.matcher(session[0])
                    Assertions.checkArgument(messageMatcher.matches())
                    // Group 1 of the status line holds the status code digits, which are parsed to
                    // an Int.
                    val statusCode = messageMatcher.group(1)!!.toInt()
                    val headerEndLine = session.indexOf("")
                    Assertions.checkArgument(headerEndLine > 0)
                    val headerLines = session.subList(1, headerEndLine)
                    val builder = HeadersBuilder(2)
                    builder.addLines(headerLines)
                    val headers = RtspHeaders(builder)
                    val body = LineJoiner(RtspMessages.lineSeparator, 2)
                        .join(session.subList(headerEndLine + 1, session.size))
                    val response = RtspRecord(statusCode, headers, body)
                    val headersBuilder = response.headers as RtspHeaders

                    // CSeq links the response to the request that was sent. A response whose
                    // number has no pending request is ignored, and a matched request is removed
                    // so it cannot be answered twice.
                    val s = headersBuilder.get("CSeq")
                    Assertions.checkNotNull(s)
                    val sequenceNumber = Integer.parseInt(s)
                    val request = RtspClient.pendingRequests(serverSent).get(sequenceNumber) as RtspRequest?
                    if (request != null) {
                        RtspClient.pendingRequests(serverSent).remove(sequenceNumber)
                        val status = response.code
                        val method = request.method
                        // The try ends in return, so reaching the dispatchError below means a
                        // MalformedDataException or IllegalArgumentException was thrown while
                        // handling the response. Other exceptions propagate out of run().
                        val error: Exception = try {
                            when (status) {
                                // A 200 is routed by the request's method number. The listed
                                // numbers need no follow-up, the others parse a header or the body
                                // and hand the result to the client, and an unlisted method throws
                                // IllegalStateException, which is not caught here.
                                200 -> when (method) {
                                    1, 3, 7, 8, 9, 11, 12 -> {}
                                    2 -> rtspClient.z(
                                        g1_2(2, headersBuilder, SessionDescriptionParser.parse(response.content as String))
                                    )
                                    4 -> {
                                        // The Public header's method list is parsed and passed to
                                        // the client as the values of a fresh HeadersBuilder.
                                        val methods = RtspMessages.parsePublicMethods(headersBuilder.get("Public"))
                                        val optionsResult = HeadersBuilder()
                                        optionsResult.values = FixedList.copyOf(methods)
                                        rtspClient.A(optionsResult)
                                    }
                                    5 -> rtspClient.B()
                                    6 -> {
                                        val rangeHeader = headersBuilder.get("Range")
                                        // A missing Range header falls back to
                                        // ImageAnalyzer.DEFAULT, and an RTP-Info header that fails
                                        // to parse is treated as an empty list instead of failing
                                        // the response.
                                        val timing = if (rangeHeader == null)
                                            ImageAnalyzer.DEFAULT
                                        else
                                            ImageAnalyzer.parse(rangeHeader)
                                        val trackTimingList = try {
                                            val rtpInfo = headersBuilder.get("RTP-Info")
                                            if (rtpInfo == null)
                                                FixedList.empty()
                                            else
                                                RtpInfo.parseList(RtspClient.sessionUri(serverSent), rtpInfo)
                                        } catch (e: MalformedDataException) {
                                            FixedList.empty()
                                        }
                                        rtspClient.D(g1_2(timing, trackTimingList))
                                    }
                                    10 -> {
                                        val sessionHeader = headersBuilder.get("Session")
                                        val transport = headersBuilder.get("Transport")
                                        // Both headers are required. A missing one throws
                                        // MalformedDataException, which is caught below and
                                        // reported as an RtspException.
                                        if (sessionHeader == null || transport == null)
                                            throw MalformedDataException.malformed(
                                                "Missing mandatory session or transport header", null
                                            )
                                        val sessionInfo = RtspMessages.parseSessionHeader(sessionHeader)
                                        rtspClient.E(TaggedValue(2, sessionInfo))
                                    }
                                    else -> throw IllegalStateException()
                                }
                                // The first 401 with user info present triggers one retry. Each
                                // WWW-Authenticate header is parsed in turn, stopping at the first
                                // whose scheme is 2, and the last request is resent. Because
                                // authRequested is then set, a second 401, or one without user
                                // info, takes the error branch.
                                401 -> if (serverSent.userInfo != null && !serverSent.authRequested) {
                                    val wwwAuth = headersBuilder.getAll("WWW-Authenticate")
                                    if (wwwAuth.isEmpty()) {
                                        throw MalformedDataException.malformed(
                                            "Missing WWW-Authenticate header in a 401 response.", null
                                        )
                                    }
                                    for (i in 0 until wwwAuth.size) {
                                        serverSent.authInfo = RtspMessages.parseAuthHeader(wwwAuth[i] as String)
                                        if (serverSent.authInfo.scheme == 2) break
                                    }
                                    RtspClient.messageSender(serverSent).retryLastRequest()
                                    serverSent.authRequested = true
                                } else {
                                    RtspClient.dispatchError(
                                        serverSent, RtspException(RtspMessages.methodName(method) + " " + status)
                                    )
                                }
                                // The Transport header is read from our own request. For method 10
                                // without TCP in it, a TransportException is reported; otherwise
                                // it is an RtspException naming the method and status.
                                461 -> {
                                    val message = RtspMessages.methodName(method) + " " + status
                                    val transport = request.headers.get("Transport")
                                    Assertions.checkNotNull(transport)
                                    RtspClient.dispatchError(
                                        serverSent,
                                        if (method == 10 && !transport.contains("TCP"))
                                            TransportException(message)
                                        else
                                            RtspException(message)
                                    )
                                }
                                // A redirect resets state to 0 unless it is -1, then restarts at
                                // the Location URI with the user info split off and an options
                                // request sent. Without a Location header, the listener gets an
                                // error instead.
                                301, 302 -> {
                                    if (serverSent.state != -1) serverSent.state = 0
                                    val location = headersBuilder.get("Location")
                                    if (location == null) {
                                        serverSent.listener.onError("Redirection without new location.", null)
                                    } else {
                                        val uri = Uri.parse(location)
                                        serverSent.uri = RtspMessages.withoutUserInfo(uri)
                                        serverSent.userInfo = RtspMessages.parseUserInfo(uri)
                                        RtspClient.messageSender(serverSent)
                                            .sendOptionsRequest(RtspClient.sessionUri(serverSent), serverSent.sessionId)
                                    }
                                }
                                else -> RtspClient.dispatchError(
                                    serverSent, RtspException(RtspMessages.methodName(method) + " " + status)
                                )
                            }
                            return
                        } catch (e: MalformedDataException) {
                            e
                        } catch (e: IllegalArgumentException) {
                            e
                        }
                        // Wraps the caught parse error in an RtspException and reports it through
                        // the client.
                        RtspClient.dispatchError(serverSent, RtspException(error))
                    }
                } else {
                    // a request from the server, answered with 405
                    val messageMatcher2 = RtspMessages.requestLinePattern.matcher(session[0])
                    Assertions.checkArgument(messageMatcher2.matches())
                    RtspMessages.parseMethod(messageMatcher2.group(1)!!)
                    Uri.parse(messageMatcher2.group(2)!!)
                    val headerEndLine = session.indexOf("")
                    Assertions.checkArgument(headerEndLine > 0)
                    val headerLines = session.subList(1, headerEndLine)
                    val builder = HeadersBuilder(2)
                    builder.addLines(headerLines)
                    val requestHeaders = builder.build()
                    LineJoiner(RtspMessages.lineSeparator, 2).join(session.subList(headerEndLine + 1, session.size))
                    val sequenceNumber = requestHeaders.get("CSeq")!!.toInt()
                    val responder = serverSent.responder
                    val owner = responder.content as RtspClient
                    // The reply echoes the request's CSeq together with the client's user agent
                    // and session id.
                    val response = RtspRecord(
                        405, HeadersBuilder(sequenceNumber, owner.userAgent, owner.sessionId).build(), ""
                    )
                    val responseHeaders = response.headers as RtspHeaders
                    Assertions.checkArgument(responseHeaders.get("CSeq") != null)
                    val builder_m = FixedListBuilder<String>()
                    val vt = response.code

                    // Maps the code to its reason phrase. Here the code is always 405, so the
                    // status line becomes RTSP/1.0 405 Method Not Allowed; an unlisted code would
                    // throw IllegalArgumentException.
                    val reason = when (vt) {
                        200 -> "OK"
                        461 -> "Unsupported Transport"
                        500 -> "Internal Server Error"
                        505 -> "RTSP Version Not Supported"
                        301 -> "Move Permanently"
                        302 -> "Move Temporarily"
                        400 -> "Bad Request"
                        401 -> "Unauthorized"
                        404 -> "Not Found"
                        405 -> "Method Not Allowed"
                        454 -> "Session Not Found"
                        455 -> "Method Not Valid In This State"
                        456 -> "Header Field Not Valid"
                        457 -> "Invalid Range"
                        else -> throw IllegalArgumentException()
                    }
                    builder_m.add(MediaUtil.formatInvariant("%s %s %s", "RTSP/1.0", vt, reason))
                    // Each header value gets its own name: value line, so a name with two values
                    // produces two lines. A blank line and then the body close the message.
                    val multimap = responseHeaders.asMultimap()
                    val names = multimap.keys().iterator()
                    while (names.hasNext()) {
                        val name = names.next() as String
                        val values = multimap.get(name)
                        for (i in 0 until values.size) {
                            builder_m.add(MediaUtil.formatInvariant("%s: %s", name, values[i]))
                        }
                    }
                    builder_m.add("")
                    builder_m.add(response.content as String)
                    val message = builder_m.build()
                    RtspClient.logMessage(owner, message)
                    owner.messageChannel.send(message)
                    // Keeps code at least one past the highest sequence number seen. For example,
                    // code 3 and CSeq 7 give 8, while a smaller CSeq leaves it unchanged.
                    responder.code = Math.max(responder.code, sequenceNumber + 1)
                }
            }
            1 -> {
                // Posts an InstallTask on the main looper. From API 28 the handler comes from
                // AsyncHandlers.create; below that, the plain Handler constructor is used.
                val init = payload as ProfileInstallerInitializer
                val handler: Handler
                if (Build.VERSION.SDK_INT >= 28) {
                    handler = AsyncHandlers.create(Looper.getMainLooper())
                } else {
                    handler = Handler(Looper.getMainLooper())
                }
                // Math.max(1000, 1) is 1000, so nextInt yields 0 to 999 and the task runs 5000 to
                // 5999 ms after posting.
                val delayMillis = Random().nextInt(Math.max(1000, 1))
                handler.postDelayed(InstallTask(argument as Context, 0), (delayMillis + 5000).toLong())
            }
            2 -> {
                // onStart runs before the state is assigned and onReady after it, so onReady sees
                // the new state.
                val producer = payload as TaskEntry
                val stream = argument as TaskState
                stream.onStart.run()
                producer.state = stream
                producer.onReady.run()
            }
            3 -> {
                val connection = payload as TaskRegistry
                val producer = argument as TaskEntry
                // Under the registry's lock, this moves producer from pending to active, then
                // dispatches producer followed by each entry that was active before.
                synchronized(connection) {
                    // Copied before producer is added, so the loop below walks only entries that
                    // were active earlier and is not affected by later changes to active.
                    val snapshot = HashSet(connection.active as HashSet<*>)
                    (connection.pending as HashSet<Any?>).remove(producer)
                    (connection.active as HashSet<Any?>).add(producer)
                    // When the state is missing, has no tag, or its owner is not active, the
                    // producer's key is removed from byKey.
                    val state = producer.state
                    val tag = state?.tag
                    if (state == null || tag == null || !(tag.value as TaskOwner).isActive()) {
                        if (producer.state?.key() != null) {
                            (connection.byKey as HashMap<Any?, Any?>).remove(producer.state?.key())
                        }
                    }
                    connection.dispatch(producer)
                    for (entry in snapshot) {
                        connection.dispatch(entry as TaskEntry)
                    }
                }
            }
            4 -> {
                val renderer = payload as ProgressiveSource
                val icyHeaders = renderer.icyHeaders
                val seekIndex = argument as SeekIndex
                // When ICY headers are present, the given index is replaced by an unseekable one.
                // Duration and seekability below are still read from the given index.
                renderer.seekIndex = if (icyHeaders == null) seekIndex else UnseekableIndex(-9223372036854775807L)
                renderer.durationUs = seekIndex.durationUs()
                // Live means the length is unknown and the index reports the same constant passed
                // to UnseekableIndex above. The stream type is then chosen from isLive.
                renderer.isLive = !renderer.lengthKnown && seekIndex.durationUs() == -9223372036854775807L
                renderer.streamType = if (renderer.isLive) 7 else 1
                // After preparation, changes are reported to the listener; before it,
                // maybeFinishPrepare is called instead.
                if (renderer.prepared) {
                    renderer.listener.onSourceInfoRefreshed(renderer.durationUs, seekIndex.isSeekable(), renderer.isLive)
                } else {
                    renderer.maybeFinishPrepare()
                }
            }
            5 -> {
                // Forces an upload at HIGHEST priority by copying the transport's send context
                // with that priority. A transport that is not a DefaultTransport only produces a
                // warning, and only when the tag is loggable at level 5 (Log.WARN).
                val job = payload as SendJob
                try {
                    val transport = job.transport
                    val priority = SendPriority.HIGHEST
                    if (transport is DefaultTransport) {
                        val sendContext = transport.sendContext.withPriority(priority)
                        TransportRuntime.getInstance().uploader.upload(sendContext, 1)
                    } else {
                        val tag = LogTags.tag("ForcedSender")
                        if (Log.isLoggable(tag, 5)) {
                            Log.w(tag, String.format("Expected instance of `TransportImpl`, got `%s`.", transport))
                        }
                    }
                } catch (e: Exception) {
                    // the latch is released whatever the outcome
                }
                (argument as CountDownLatch).countDown()
            }
            6 -> {
                val result = (payload as ReplyRequest).result
                result.success(argument as String)
            }
            7 -> {
                val interceptor = payload as G1_2
                (argument as i0_2).f(interceptor)
            }
            // Releases payload first. argument is optional and is released only when it is not
            // null.
            8 -> {
                (payload as Releasable).release()
                val other = argument as Releasable?
                other?.release()
            }
            9 -> {
                val observer = payload as StateObserver
                (argument as i0_2).f(observer)
            }
            10 -> (payload as ResultReceiver).deliver(argument as AnalysisResult)
            11 -> {
                // Must run on the main thread. An aborted request closes the image instead of
                // delivering it. Otherwise the completion future must already be done, the request
                // is marked captured, and the image is handed to the callbacks' executor in a
                // CallbackTask with 0 as its last argument.
                val request = (payload as CaptureCallbackAdapter).captureState
                MainThread.check()
                val aborted = request.aborted
                val image = argument as CapturedImage
                if (aborted) {
                    image.close()
                } else {
                    Checks.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        request.completion.future.isDone()
                    )
                    request.markCaptured()
                    val dispatcher = request.callbacks
                    dispatcher.executor.execute(CallbackTask(dispatcher, image, 0))
                }
            }
            12 -> {
                // Applies the same checks as the image case, but the outcome is posted as a
                // TaskRunnable with id 17, which sends the saved file's path on the callbacks'
                // executor.
                val request = (payload as CaptureCallbackAdapter).captureState
                MainThread.check()
                if (!request.aborted) {
                    Checks.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        request.completion.future.isDone()
                    )
                    request.markCaptured()
                    val dispatcher = request.callbacks
                    dispatcher.executor.execute(
                        TaskRunnable(taskId = 17, payload = dispatcher, argument = argument as CaptureOutcome)
                    )
                }
            }
            13 -> {
                // Unlike the other capture branches, this one neither checks the completion future
                // nor marks the request captured; it only skips aborted requests.
                val request = (payload as CaptureCallbackAdapter).captureState
                MainThread.check()
                if (!request.aborted) {
                    val dispatcher = request.callbacks
                    dispatcher.executor.execute(CallbackTask(dispatcher, argument as Bitmap, 1))
                }
            }
            14 -> {
                // Mirrors id 12 for an OutputResult, which is posted as id 16.
                val request = (payload as CaptureCallbackAdapter).captureState
                MainThread.check()
                if (!request.aborted) {
                    Checks.checkState(
                        "onImageCaptured() must be called before onFinalResult()",
                        request.completion.future.isDone()
                    )
                    request.markCaptured()
                    MainThread.check()
                    val dispatcher = request.callbacks
                    dispatcher.executor.execute(
                        TaskRunnable(taskId = 16, payload = dispatcher, argument = argument as OutputResult)
                    )
                }
            }
            15 -> {
                // Drops the finished request state from the tracker's requests.
                val tracker = payload as CaptureTracker
                val state = argument as CaptureRequestState
                tracker.requests.remove(state)
            }
            16 -> {
                // A null pending entry raises IllegalStateException; otherwise the result is sent
                // through the stored callback.
                val pending = (payload as CaptureCallbacks).pending
                    ?: throw IllegalStateException("One and only one callback is allowed.")
                val callback = pending.callback as Function1<Any?, Unit>
                CaptureReplies.sendResult(argument as OutputResult, callback)
            }
            17 -> {
                // requireNonNull throws NullPointerException when the pending entry or the outcome
                // is null. The outcome is not read further; only the pending file's absolute path
                // is sent.
                val pending = (payload as CaptureCallbacks).pending
                Objects.requireNonNull(pending)
                Objects.requireNonNull(argument as CaptureOutcome)
                CaptureReplies.sendPath((pending.file as File).absolutePath, pending.callback as Function1<Any?, Unit>)
            }
            18 -> applyTokenRefresh()
            19 -> logAppEvent()
            20 -> {
                // Persists the session's events under the app key. The step is skipped while
                // CrashGuard blocks EventQueue, and any throwable goes to CrashGuard instead of
                // escaping run().
                val eventDto = payload as TokenAppKey
                val session = argument as SessionEvents
                if (!CrashGuard.isBlocked(EventQueue::class.java)) {
                    try {
                        EventPersister.persist(eventDto, session)
                    } catch (t: Throwable) {
                        CrashGuard.handle(t, EventQueue::class.java)
                    }
                }
            }
            21 -> reportInstalledKits()
            22 -> {
                val view = payload as View
                val watcher = argument as InputWatcher
                // Only EditText views are tracked; other views pass through untouched.
                if (!CrashGuard.isBlocked(InputWatcher::class.java)) {
                    try {
                        if (view is EditText) {
                            watcher.track(view)
                        }
                    } catch (t: Throwable) {
                        CrashGuard.handle(t, InputWatcher::class.java)
                    }
                }
            }
            23 -> flushProcessedEvents()
            // Sends the map as an event. When no sink is attached, the event is dropped.
            24 -> (payload as ScannerEvents).sink?.success(argument as Map<*, *>)
            25 -> replyCameraState()
            26 -> reportScanError()
            27 -> sendBarcodeResult()
            28 -> sendBarcodeError()
            else -> {
                // Any id outside 0 to 28 lands here. The relay's player stores the new PlayerInfo
                // and sends event 25 with it to its listeners.
                val source = payload as g1_2
                val sdkInt = MediaUtil.sdkInt
                val originPlayer = (source.c as PlayerListenerRelay).player
                val info = argument as PlayerInfo
                originPlayer.playerInfo = info
                originPlayer.listeners.sendEvent(25, PlayerInfoEvent(info))
            }
        }
    }
}
