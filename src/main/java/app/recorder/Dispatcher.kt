/*
 * Packs many unrelated callback and helper roles into one class. Each instance picks its role
 * through the integer kind and keeps that role's state in the untyped payload field. Every
 * constructor sets both fields, and the kind-only constructor builds a default payload through
 * initialPayload in the companion. Most interface methods cast payload straight to the type their
 * role expects, so calling a method meant for another role throws a ClassCastException. Only get,
 * accept, onSuccess and toString branch on kind themselves.
 */
package app.recorder

import app.codec.descriptors.Category
import app.codec.descriptors.ConsentSource
import app.codec.descriptors.Emitter
import app.codec.descriptors.ProxyBase
import app.codec.descriptors.ProxyImpl
import app.codec.descriptors.Registry
import app.camera.analysis.AnalysisController
import app.dispatch.Chunk
import app.dispatch4.Completion

import app.quirks.Quirks

import app.sdk.Flags
import app.sdk.Sdk

import app.events.EventLogger

import app.feed.FeedParser
import app.feed.ParsedFeed

import app.settings.SettingsModel
import app.settings.SettingsTransform

import app.settings.legacy.LegacyTransform

import app.settings.current.SettingsTransformV3

import app.common.SettingsSource
import app.common.TextViewHelper

import app.provider.Inner
import app.provider.Wrapper

import app.telemetry.Proxy
import app.telemetry.TaskHandle

import app.install.CallbackWrapper
import app.install.InstallApi
import app.install.InstallClient
import app.install.Proxy2

import app.binder.Provider
import app.binder.Stub

import app.client.Task

import app.tasks.CancelListener
import app.tasks.Completer
import app.tasks.FailureListener
import app.tasks.SuccessListener

import app.parcel.Parcels

import app.storage.Impl
import app.storage.StorageManager

import app.compat.QuirkSource

import app.channel.ResultSink

import app.audio.Releasable

import app.media.ParserErrors

import app.datasource.Stream

import app.loader.LoadCallback
import app.loader.LoadErrorAction
import app.loader.LoadErrorActions
import app.loader.Loadable
import app.loader.Parser

import app.sqlite.ResultCallback

import app.content.Transformer

import app.futures.AsyncFunction
import app.futures.FutureCallback
import app.futures.Futures

import app.remote.Callback

import app.function.Mapper

import check.Assertions

import util.Diagnostics

import androidx.camera.core.impl.LensFacingCameraFilter
import androidx.camera.camera2.internal.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.internal.compat.quirk.ExtraSupportedSurfaceCombinationsQuirk
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk

import com.google.android.gms.common.internal.TelemetryData
import com.google.android.gms.common.moduleinstall.internal.ApiFeatureRequest
import com.google.android.gms.internal.auth.k_2

import android.content.ClipData
import android.content.Context
import android.content.SharedPreferences
import android.hardware.camera2.CameraCaptureSession
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Parcel
import android.util.Log
import android.view.ContentInfo
import android.widget.TextView

import org.json.JSONException
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import java.io.IOException
import java.io.Serializable
import java.security.GeneralSecurityException
import java.util.EnumMap
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch

@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
class Dispatcher : LoadCallback, ResultCallback, Parser, SuccessListener, FailureListener, CancelListener,
    Transformer, Provider, AsyncFunction, Callback, FutureCallback {

    /** Selects which of the merged behaviours this instance carries out. */
    @JvmField
    var kind: Int = 0

    /**
     * Role-specific state whose runtime type depends on which constructor ran; methods read it
     * through unchecked casts, so a mismatch only shows up at call time.
     */
    @JvmField
    var payload: Any? = null

    /**
     * Leaves payload null, so any method that casts payload to a non-null type throws on an
     * instance built this way.
     */
    constructor(kind: Int, flag: Boolean) {
        this.kind = kind
    }

    constructor(kind: Int, payload: Any?) {
        this.kind = kind
        this.payload = payload
    }

    /**
     * Fixes kind at 24 so that accept takes its else branch and sends the stored request; the
     * client argument is not kept.
     */
    constructor(client: InstallApi, request: ApiFeatureRequest) {
        this.kind = 24
        this.payload = request
    }

    /**
     * Takes its payload from initialPayload; for example, kind 9 gets a CountDownLatch(1) that the
     * completion callbacks count down.
     */
    constructor(kind: Int) {
        this.kind = kind
        this.payload = initialPayload(kind)
    }

    /**
     * requireNonNull throws NullPointerException for a null proxy before anything is stored.
     */
    constructor(proxy: ProxyImpl?) {
        this.kind = 3
        Objects.requireNonNull(proxy)
        this.payload = proxy
    }

    /**
     * Copies into a fresh EnumMap, so later putStatus calls change only this instance's map and
     * never the caller's.
     */
    constructor(enumMap: EnumMap<Category, ConsentSource>) {
        this.kind = 2
        val copy = EnumMap<Category, ConsentSource>(Category::class.java)
        this.payload = copy
        copy.putAll(enumMap)
    }

    constructor(storageManager: StorageManager, samWithReceiverResolvers: Iterable<*>) {
        this.kind = 26
        this.payload = samWithReceiverResolvers
        (storageManager as Impl).javaClass
        ConcurrentHashMap<Any, Any>(3, 1.0f, 2)
    }

    /**
     * Stores whatever quirks.find returns for the JPEG metadata quirk type as the kind 21 payload.
     */
    constructor(quirks: QuirkSource) {
        this.kind = 21
        this.payload = quirks.find(IncorrectJpegMetadataQuirk::class.java)
    }

    constructor(loggerImpl: EventLogger) {
        this.kind = 15
        this.payload = loggerImpl
    }

    /**
     * Both context constructors wrap an EventLogger and delegate to the EventLogger constructor,
     * so they end up as kind 15.
     */
    constructor(context: Context) : this(EventLogger(context, null))

    constructor(context: Context, applicationId: String?) : this(EventLogger(context, applicationId))

    /**
     * On API 28 and above the session is wrapped in SessionWrapper without the handler; below that
     * the handler is wrapped in HandlerCallback and passed along with the session.
     */
    constructor(session: CameraCaptureSession?, handler: Handler?) {
        this.kind = 0
        if (Build.VERSION.SDK_INT >= 28) {
            this.payload = SessionWrapper(session, null)
        } else {
            this.payload = k_2(session, HandlerCallback(handler))
        }
    }

    /**
     * Rejects a null textView with the given message before the helper is built.
     */
    constructor(textView: TextView?) {
        this.kind = 28
        Assertions.checkNotNull(textView, "textView cannot be null")
        this.payload = TextViewHelper(textView)
    }

    /**
     * Kind 14 instances back getSource, getFlags, getClip2, getContentInfo and the
     * ContentInfoCompat form of toString.
     */
    constructor(info: ContentInfo) {
        this.kind = 14
        this.payload = info
    }

    /**
     * onError, onCanceled and onSuccess for kind 9 all count down the same latch, so a waiting
     * thread is released by any outcome. With a count of one, only the first call has an effect.
     */
    override fun onError(exc: Exception?) {
        (payload as CountDownLatch).countDown()
    }

    /**
     * For kind 17 the payload is a Provider, so each call fetches a fresh value and wraps it in a
     * new Wrapper; every other kind returns payload itself.
     */
    override fun get(): Any? {
        when (kind) {
            17 -> {
                val inner = (payload as Provider).get()
                return Wrapper(inner as Inner)
            }
            else -> return payload
        }
    }

    /**
     * The Mapper runs synchronously on the calling thread, so an exception it throws escapes apply
     * instead of reaching the returned Completion.
     */
    override fun apply(obj: Any?): Completion {
        return Futures.immediate((payload as Mapper).apply(obj))
    }

    /**
     * Synchronized on this instance, so concurrent getHandle calls on one Dispatcher run one at a
     * time.
     */
    @Synchronized
    @Throws(GeneralSecurityException::class)
    fun getHandle(): KeyHandle {
        return (payload as Client).getHandle()
    }

    override fun onLoadStarted(loadable: Loadable?, time: Long, duration: Long) {
    }

    override fun onResult(result: Serializable?) {
        (payload as ResultSink).success(result)
    }

    /**
     * Drops the event without logging it whenever Flags.isEnabled() returns false.
     */
    fun logEvent(bundle: Bundle?, eventName: String?) {
        if (Flags.isEnabled()) {
            (payload as EventLogger).log(bundle, eventName)
        }
    }

    /**
     * Needs the factory created for kind 8 and builds a new parser on every call. A null encoding
     * lets the parser detect it from the stream, and XmlPullParserException is rethrown through
     * ParserErrors.wrap.
     */
    @Throws(IOException::class)
    override fun parse(uri: Uri, stream: Stream?): ParsedFeed {
        try {
            val parser = (payload as XmlPullParserFactory).newPullParser()
            parser.setInput(stream, null)
            return FeedParser(uri.toString()).parse(parser) as ParsedFeed
        } catch (e: XmlPullParserException) {
            throw ParserErrors.wrap(null, e)
        }
    }

    override fun getSource(): Int {
        return (payload as ContentInfo).source
    }

    /**
     * Only settings_version 3 selects SettingsTransformV3; any other value, such as 2, logs an
     * error and falls back to LegacyTransform. A missing key makes getInt throw JSONException.
     */
    @Throws(JSONException::class)
    fun parseSettings(jSONObject: JSONObject): SettingsModel? {
        val version = jSONObject.getInt("settings_version")
        val settingsJsonTransform: SettingsTransform = if (version != 3) {
            Log.e("FirebaseCrashlytics", "Could not determine SettingsJsonTransform for settings version $version. Using default settings values.", null)
            LegacyTransform(22)
        } else {
            SettingsTransformV3(22)
        }
        return settingsJsonTransform.transform(payload as SettingsSource, jSONObject)
    }

    /**
     * Rejects -1 and then appends a filter to the kind 10 LinkedHashSet, which keeps the filters
     * in insertion order.
     */
    fun addLensFacing(lensFacing: Int) {
        Assertions.checkArgument("The specified lens facing is invalid.", lensFacing != -1)
        (payload as LinkedHashSet<Any>).add(LensFacingCameraFilter(lensFacing))
    }

    /**
     * Takes and clears the pending value while holding the pending holder's lock, then refreshes
     * only if the value differs from the current one. For example, pending 2 with current 1
     * refreshes, while pending null or pending 1 does nothing.
     */
    fun flushPending() {
        val controller = payload as AnalysisController
        val pending = controller.pending
        synchronized(pending) {
            val value = controller.pending.getAndSet(null) as Int?
            if (value != null && value != controller.currentValue()) {
                controller.refresh()
            }
        }
    }

    /**
     * Picks an emitter from level minus one: level 1 maps to debug, 2 to an error variant, 4 to
     * verbose and 5 to a warning variant, and any other level, including 3, maps to info. Within
     * the error and warning choices, flagged takes precedence over secondary.
     */
    fun logWithArgs(
        level: Int,
        message: String?,
        list: List<Any?>,
        flagged: Boolean,
        secondary: Boolean
    ) {
        val proxy: ProxyBase = payload as ProxyImpl
        val levels = (proxy.delegate as Registry).levels
        // Checks that the registry's levels are initialized before any emitter is read from them.
        Registry.checkInitialized(levels)
        val emitter: Emitter = when (level - 1) {
            0 -> levels.debug
            1 -> if (flagged) levels.flaggedError else (if (!secondary) levels.plainError else levels.error)
            3 -> levels.verbose
            4 -> if (flagged) levels.flaggedWarning else (if (!secondary) levels.plainWarning else levels.warning)
            else -> levels.info
        }
        // Passes one to three arguments through the matching emit call; an empty list or one with
        // more than three items emits only the message.
        when (list.size) {
            1 -> emitter.emitWith(list[0], message)
            2 -> emitter.emitWithTwo(list[0], list[1], message)
            3 -> emitter.emitWithThree(message, list[0], list[1], list[2])
            else -> emitter.emit(message)
        }
    }

    /**
     * Maps -30 to TCF, both -20 and 0 to API, -10 to MANIFEST and 30 to INITIALIZATION. Any other
     * code, such as 10, is stored as UNSET rather than skipped.
     */
    fun setConsentFromCode(category: Category, code: Int) {
        var consentSource = ConsentSource.UNSET
        when (code) {
            -30 -> consentSource = ConsentSource.TCF
            -20 -> consentSource = ConsentSource.API
            -10 -> consentSource = ConsentSource.MANIFEST
            0 -> consentSource = ConsentSource.API
            30 -> consentSource = ConsentSource.INITIALIZATION
        }
        this.putStatus(category, consentSource)
    }

    /**
     * Replaces any source already recorded for the category.
     */
    fun putStatus(category: Category, source: ConsentSource) {
        (payload as EnumMap<Category, ConsentSource>).put(category, source)
    }

    override fun onCanceled() {
        (payload as CountDownLatch).countDown()
    }

    /**
     * Logs the releasable's hash in hexadecimal, so a hash of 255 appears as 0xff.
     */
    override fun onFailure(th: Throwable?) {
        Diagnostics.debug(
            "Recorder",
            String.format(
                "An error occurred while attempting to release audio source: 0x%x",
                (payload as Releasable).hashCode()
            )
        )
    }

    /**
     * Kind 9 only counts down the latch; every other kind treats success as a completed
     * audio-source release and logs it.
     */
    override fun onSuccess(obj: Any?) {
        when (kind) {
            9 -> (payload as CountDownLatch).countDown()
            else -> Diagnostics.debug(
                "Recorder",
                String.format(
                    "Released audio source successfully: 0x%x",
                    (payload as Releasable).hashCode()
                )
            )
        }
    }

    /**
     * Returns DONT_RETRY for every error, whatever errorCount is.
     */
    override fun onLoadError(
        loadable: Loadable?, time: Long, duration: Long, iOException: IOException?,
        errorCount: Int
    ): LoadErrorAction {
        val chunk = payload as Chunk
        if (!chunk.released) {
            // Fails fast when no listener is attached.
            chunk.listener.javaClass
        }
        return LoadErrorActions.DONT_RETRY
    }

    override fun getFlags(): Int {
        return (payload as ContentInfo).flags
    }

    override fun getClip2(): ClipData? {
        return (payload as ContentInfo).clip
    }

    override fun getContentInfo(): ContentInfo {
        return payload as ContentInfo
    }

    override fun onLoadCanceled(
        loadable: Loadable?, time: Long, duration: Long, released: Boolean
    ) {
    }

    /**
     * Kind 22 sends the TelemetryData with transaction code 1 and flag 1, which is the Binder
     * one-way flag. The finally block recycles the parcel even when transact throws, in which case
     * the completer is never completed.
     */
    override fun accept(obj0: Any?, obj1: Any?) {
        when (kind) {
            22 -> {
                val client: Task = obj0 as TaskHandle
                val completer = obj1 as Completer
                val proxy: Stub = client.getProxy() as Proxy
                val parcel: Parcel = Parcel.obtain()
                parcel.writeInterfaceToken(proxy.descriptor)
                Parcels.writeParcelable(parcel, payload as TelemetryData)
                try {
                    proxy.binder.transact(1, parcel, null, 1)
                } finally {
                    parcel.recycle()
                }
                completer.complete(null)
            }
            else -> {
                // Writes the callback wrapper before the request, so the receiving side must read
                // them in that same order. The result reaches the completer through
                // CallbackWrapper instead of being completed here.
                val client: Task = obj0 as InstallClient
                val completer = obj1 as Completer
                val callbackWrapper = CallbackWrapper(0, completer)
                val proxy: Stub = client.getProxy() as Proxy2
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken(proxy.descriptor)
                Parcels.writeCallback(parcel, callbackWrapper)
                Parcels.writeParcelable(parcel, payload as ApiFeatureRequest)
                proxy.transactRaw(parcel, 1)
            }
        }
    }

    override fun toString(): String {
        when (kind) {
            2 -> {
                // Builds a leading "1" followed by one code per Category in declaration order,
                // with unmapped categories encoded as UNSET. For example, with two categories
                // where only the first is API, the result is "1" plus API's code plus UNSET's
                // code.
                val stb = StringBuilder("1")
                for (consentCategory in Category.values()) {
                    var consentSource = (payload as EnumMap<Category, ConsentSource>)[consentCategory]
                    if (consentSource == null) {
                        consentSource = ConsentSource.UNSET
                    }
                    stb.append(consentSource.code())
                }
                return stb.toString()
            }
            14 -> return "ContentInfoCompat{" + (payload as ContentInfo) + "}"
            else -> return super.toString()
        }
    }

    /**
     * Forwards the database error to the sink under the fixed code "sqlite_error", passing the
     * message and details through unchanged.
     */
    override fun onDatabaseError(message: String?, details: HashMap<*, *>?) {
        (payload as ResultSink).error("sqlite_error", message, details)
    }

    companion object {

        const val ZERO: Int = 0

        /**
         * Any kind not listed here falls through to an empty consent EnumMap, which is the state
         * the kind 2 methods expect. Kind 8 rethrows a factory creation failure as a
         * RuntimeException.
         */
        private fun initialPayload(kind: Int): Any? = when (kind) {
            9 -> CountDownLatch(1)
            5 -> LinkedHashMap<Any?, Any?>()
            6 -> Quirks.registry.find(ExtraSupportedSurfaceCombinationsQuirk::class.java)
            7 -> Quirks.registry.find(ExtraCroppingQuirk::class.java)
            8 -> try { XmlPullParserFactory.newInstance() } catch (e: XmlPullParserException) { throw RuntimeException("Couldn't create XmlPullParserFactory instance", e) }
            10 -> LinkedHashSet<Any?>()
            13 -> {
                // Mode 0 opens the preferences file privately, through the application context
                // that Sdk returns.
                val sharedPreferences: SharedPreferences = Sdk.getApplicationContext()
                    .getSharedPreferences("com.facebook.AccessTokenManager.SharedPreferences", 0)
                sharedPreferences
            }
            16 -> CopyOnWriteArrayList<Any?>()
            else -> EnumMap<Category, ConsentSource>(Category::class.java)
        }
    }
}
