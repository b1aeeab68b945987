/*
 * Stand-in for the Hansel SDK (not served). Hansel's dashboard cannot be had: the stand-in keeps
 * what the app hands it (pairing link, user id and attributes, screen, listeners) and reports
 * itself initialised and synced when the push SDK core initialises it.
 */
package io.hansel.hanselsdk

import io.hansel.core.logger.HSLLogLevel

object Hansel {
    var pairedLink: String? = null
        private set
    var screen: String? = null
        private set
    var initialized = false
        private set
    private val user = HanselUser()
    private val actionListeners = HashMap<String, HanselActionListener>()
    private var deeplinkListener: HanselDeepLinkListener? = null
    private var initializationListener: HanselInitializationListener? = null
    private val syncListeners = HashMap<HanselRequestType, HanselSyncStateListener>()

    @JvmStatic
    fun pairTestDevice(link: String?) {
        if (link != null) pairedLink = link
    }

    @JvmStatic
    fun getUser(): HanselUser = user

    @JvmStatic
    fun onSetScreen(name: String) {
        screen = name
    }

    @JvmStatic
    fun onUnsetScreen() {
        screen = null
    }

    @JvmStatic
    fun enableDebugLogs() = HSLLogLevel.debug.setEnabled(true)

    @JvmStatic
    fun registerHanselActionListener(action: String, listener: HanselActionListener) {
        actionListeners[action] = listener
    }

    /** A nudge's action: reaches the listener registered for it; false when none is. */
    fun performAction(action: String): Boolean {
        val listener = actionListeners[action] ?: return false
        listener.onActionPerformed(action)
        return true
    }

    @JvmStatic
    fun registerHanselDeeplinkListener(listener: HanselDeepLinkListener) {
        deeplinkListener = listener
    }

    /** A nudge's link: reaches the deeplink listener; false when none is registered. */
    fun openDeeplink(url: String): Boolean {
        val listener = deeplinkListener ?: return false
        listener.onLaunchUrl(url)
        return true
    }

    /** What Hansel holds about this user and screen. */
    @JvmStatic
    fun getInteractionMaps(): HashMap<String, Any?> = hashMapOf(
        "userId" to user.userId, "attributes" to HashMap(user.attributes), "screen" to screen
    )

    @JvmStatic
    fun setHanselInitializationListener(listener: HanselInitializationListener) {
        initializationListener = listener
        if (initialized) listener.onHanselInitialized()
    }

    @JvmStatic
    fun setHanselSyncStateListener(type: HanselRequestType, listener: HanselSyncStateListener) {
        syncListeners[type] = listener
        if (initialized && type == HanselRequestType.`init`) listener.onHanselSynced(true)
    }

    /** Called by the push SDK core when it initialises. */
    internal fun initialize() {
        if (initialized) return
        initialized = true
        initializationListener?.onHanselInitialized()
        syncListeners[HanselRequestType.`init`]?.onHanselSynced(true)
    }
}

class HanselUser {
    var userId: String? = null
        private set
    val attributes = HashMap<String, Any>()

    fun setUserId(id: String) {
        userId = id
    }

    fun putAttributes(values: Map<String, Any>) = attributes.putAll(values)

    fun clearAttribute(key: String) {
        attributes.remove(key)
    }

    fun clear() {
        userId = null
        attributes.clear()
    }
}

fun interface HanselActionListener {
    fun onActionPerformed(action: String)
}

fun interface HanselDeepLinkListener {
    fun onLaunchUrl(url: String)
}

fun interface HanselInitializationListener {
    fun onHanselInitialized()
}

fun interface HanselSyncStateListener {
    fun onHanselSynced(synced: Boolean)
}

enum class HanselRequestType { `init` }
