package com.pritanor.gardatra_px

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import android.app.Application
import android.content.Context
import android.os.Handler

import com.pritanor.android.Gardatra
import com.pritanor.android.logger.SMTLogger
import com.pritanor.gardatra_base.ChannelResultHandler

import io.hansel.core.logger.HSLLogLevel
import io.hansel.core.logger.HSLLogger
import io.hansel.core.logger.LogGroup
import io.hansel.flutter.PxPebbleInterface
import io.hansel.flutter.PxflutterInterface
import io.hansel.hanselsdk.Hansel
import io.hansel.ujmtracker.HanselTracker

import java.lang.ref.WeakReference

import plugin.AppAware
import gardatra.flutter.FlutterResultHandler
import gardatra.flutter.GardatraPxPlugin

/**
 * Bridges a Flutter method channel and the native SDK in both directions. onMethodCall routes Dart
 * commands into Hansel, HanselTracker and Gardatra. The PxflutterInterface overrides and the
 * registered SDK listeners send calls back to Dart through channelInvoke. onAttach must run first,
 * because channelInvoke and several command branches check appContext and do nothing while it is
 * null.
 */
class PxflutterAdapter(private val flutterChannel: MethodChannel) : MethodCallHandler, PxflutterInterface {

    /**
     * Set by setPebbleInterface. Widget and screen commands from Dart are forwarded to it, and
     * onDetach asks it to dispose its Flutter module; while it is null those commands have no
     * effect.
     */
    @JvmField
    var mPebbleInterface: PxPebbleInterface? = null
    /**
     * Set by setAppAware; the initSDK command reads the application from it, so initSDK does
     * nothing until this is set.
     */
    private var mAppAware: AppAware? = null


    // Invokes the Flutter method on the main thread.
    private fun channelInvoke(method: String, arg: Map<String, Any?>, result: Result?) {
        // Without an attached context there is no looper to post to, so calls made before onAttach
        // or after onDetach are dropped rather than queued.
        val mainLooper = appContext?.getMainLooper()
        if (mainLooper != null) {
            val mHandler = Handler(mainLooper)
            // Posting to the main looper means invokeMethod runs on the platform main thread, as
            // Flutter requires, even when an SDK listener fires on another thread.
            mHandler.post {
                HSLLogger.d("Android channelInvoke: $method", LogGroup.FM)
                flutterChannel.invokeMethod(method, arg, result)
            }
        }
    }


    /**
     * Null before onAttach and after onDetach; code here uses its null check as the attached flag.
     */
    private var appContext: Context? = null
    fun onAttach(appContext: Context) {
        this.appContext = appContext
        // From here on, Dart calls on this channel arrive at onMethodCall; onDetach removes the
        // handler again.
        flutterChannel.setMethodCallHandler(this)
    }

    fun onDetach() {
        // Disposal is requested before the context is cleared and the handler removed.
        mPebbleInterface?.disposeFlutterModule()
        appContext = null
        flutterChannel.setMethodCallHandler(null)
    }

    /**
     * Each command casts call.arguments to the single type it expects, a String, Map or List; null
     * or blank arguments make the command do nothing.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "registerPxActionListener" -> {
                // The argument is the action name itself. Each time Hansel reports that action,
                // Dart receives onActionPerformed with the same name under the key action.
                val action = call.arguments as String?
                action?.let { actionName ->
                    if (!actionName.isBlank())
                        Hansel.registerHanselActionListener(actionName) {
                            channelInvoke("onActionPerformed", mapOf("action" to actionName), null)
                        }
                }
            }

            "clearUserId" -> {
                appContext?.let {
                    Hansel.getUser().clear()
                }
            }
            "clearAttribute" -> {
                val attributeKey = call.arguments as String?

                if (appContext != null && attributeKey != null && attributeKey.isNotBlank()) {
                    Hansel.getUser().clearAttribute(attributeKey)
                }
            }
            "clearScreenName" -> {
                Hansel.onUnsetScreen()
            }
            "enableDebugLogs" -> {
                // Enables all four log levels plus the SDK's debug logs; disableDebugLogs turns
                // the same four levels off.
                HSLLogLevel.min.setEnabled(true)
                HSLLogLevel.mid.setEnabled(true)
                HSLLogLevel.debug.setEnabled(true)
                HSLLogLevel.all.setEnabled(true)
                Hansel.enableDebugLogs()
            }
            "disableDebugLogs" -> {
                HSLLogLevel.min.setEnabled(false)
                HSLLogLevel.mid.setEnabled(false)
                HSLLogLevel.debug.setEnabled(false)
                HSLLogLevel.all.setEnabled(false)
                SMTLogger.setDebugLevel(7)
            }

            "onWidgetFirstUpdate" -> {
                // promptId only gates the call; the whole argument map, promptId included, is what
                // reaches the pebble interface.
                val promptId = call.argument<String>("promptId")
                val arguments = call.arguments as Map<String, Any>?

                appContext?.let {
                    if (promptId != null && promptId.isNotBlank() && arguments != null) {
                        mPebbleInterface?.onAnchorWidgetSuccess(arguments)
                    }
                }
            }

            "onScreenChange" -> {
                // Any Dart arguments are ignored and an empty map is forwarded.
                mPebbleInterface?.onScreenChange(mapOf())
            }

            "putAttributes" -> {
                // An empty map is skipped just like a missing one.
                val attributes = call.arguments as Map<String, Any>?

                if (appContext != null && attributes != null && attributes.isNotEmpty()) {
                    Hansel.getUser().putAttributes(attributes)
                }
            }

            "onWidgetScrollUpdate" -> {
                val promptId = call.argument<String>("promptId")
                val arguments = call.arguments as Map<String, Any>?
                appContext?.let {
                    if (!promptId.isNullOrBlank() && arguments != null) {
                        mPebbleInterface?.onAnchorWidgetPositionChange(arguments)
                    }
                }
            }
            "setUserId" -> {
                val userId = call.arguments as String?

                if (appContext != null && !userId.isNullOrBlank()) {
                    Hansel.getUser().setUserId(userId)
                }
            }
            "setScreenName" -> {
                // Unlike the user commands, this one does not require an attached context.
                val screenName = call.arguments as String?

                if (!screenName.isNullOrBlank()) {
                    Hansel.onSetScreen(screenName)
                }
            }

            "initSDK" -> {
                // The application is reached through a cast to GardatraPxPlugin and a weak
                // reference; if the reference has been cleared, the SDK is not initialized.
                mAppAware?.let {
                    (it as GardatraPxPlugin).application?.get()?.let { application ->
                        initSDK(application)
                    }

                }
            }
            "registerPxDeeplinkListener" -> {
                // Every URL the SDK reports is sent to Dart as onLaunchUrl with the key url.
                Hansel.registerHanselDeeplinkListener { url ->
                    channelInvoke("onLaunchUrl", mapOf("url" to url), null)
                }
            }

            "getInteractionMaps" -> {
                result.success(Hansel.getInteractionMaps())
            }
            "registerPxInternalEventsListener" -> {
                // Each tracker event is forwarded as onEvent carrying both the event and
                // hanselData.
                HanselTracker.registerListener { event, hanselData ->
                    channelInvoke(
                        "onEvent", mapOf("event" to event, "hanselData" to hanselData), null
                    )
                }
            }

            "setPxInitializationListener" -> {
                Hansel.setHanselInitializationListener {
                    channelInvoke("onPxInitialized", emptyMap<String, Any>(), null)
                }
            }

            "logEvent" -> {
                // A missing list still gets a reply, an empty map, so the Dart caller receives a
                // result.
                val eventData = call.arguments as List<Any?>?
                if (eventData != null) {
                    logEvent(eventData, result)
                } else {
                    result.success(HashMap<String, Any>())
                }
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * The same application is passed both wrapped in a WeakReference to obtain the instance and
     * directly to initializeSdk.
     */
    private fun initSDK(application: Application) {
        Gardatra.getInstance(WeakReference(application)).initializeSdk(application)
    }

    private fun logEvent(eventData: List<Any?>, result: Result) {
        // For example, ["track", "purchase", {"price": 10}] passes this check, while a two-element
        // list logs an error and replies with an empty map.
        if (eventData.size != 3) {
            HSLLogger.e("Invalid event data for logEvent")
            result.success(HashMap<String, Any>())
            return
        }

        // Element types are checked before casting: type, then name, then metadata map.
        if (eventData[0] is String && eventData[1] is String && eventData[2] is Map<*, *>) {
            val eventType = eventData[0] as String
            val eventName = eventData[1] as String
            val metaDataMap = eventData[2] as HashMap<String, Any>
            // Whatever the tracker returns is handed back to Dart as the call's result.
            result.success(HanselTracker.logEvent(eventType, eventName, metaDataMap))
        } else {
            HSLLogger.e("Invalid event data for logEvent")
            result.success(HashMap<String, Any>())
        }
    }

    fun setAppAware(appAware: AppAware) {
        this.mAppAware = appAware
    }

    override fun setPebbleInterface(pebbleInterface: PxPebbleInterface) {
        this.mPebbleInterface = pebbleInterface
    }

    override fun startScreenCapture(activity: String, appVersion: String, screenName: String) {
        val data = HashMap<String, String>()
        data["av"] = appVersion
        data["screen"] = screenName
        // The activity name gets a trailing comma, so "MainActivity" is sent as "MainActivity,".
        data["act"] = "$activity,"

        // The reply goes to a FlutterResultHandler that holds this adapter.
        channelInvoke("startScreenCapture", data, FlutterResultHandler(1, this))
    }

    override fun startWidgetTracking(data: HashMap<String, String>) {
        // The data map is passed through unchanged.
        channelInvoke("startWidgetTracking", data, ChannelResultHandler(1))
    }

    override fun findAnchorWidget(data: HashMap<String, String>) {
        channelInvoke("findAnchorWidget", data, FlutterResultHandler(0, this))
    }

    override fun stopWidgetTracking(data: HashMap<String, String>) {
        channelInvoke("stopWidgetTracking", data, ChannelResultHandler(2))
    }

    /**
     * Returns this same instance, typed only as PxflutterInterface.
     */
    fun asFlutterInterface(): PxflutterInterface {
        return this
    }
}
