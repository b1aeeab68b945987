/*
 * Wraps a single untyped delegate whose runtime type depends on the constructor used, and every
 * method casts it back to the type it needs. The annotation-visitor methods read a
 * CaptureSessionState delegate and route values to the abstract putArgument. The listener methods
 * read a concurrent map of event queues. A caller must build the object with the matching delegate
 * before calling a method that casts it, or that method throws ClassCastException.
 */
@file:Suppress("UNCHECKED_CAST")

package app.codec.descriptors

import android.content.Context
import android.media.MediaCodecInfo
import android.os.Bundle
import annotations.AnnotationsSource
import annotations.MetadataProvider
import app.sharing.AnnotationArgumentSink
import app.sharing.AnnotationArgumentVisitor
import app.sharing.ShareController
import checks.Preconditions
import codec.CodecQueryException
import com.google.crypto.tink.shaded.protobuf.F_2
import com.google.crypto.tink.shaded.protobuf.a_2
import com.google.crypto.tink.shaded.protobuf.h_2
import config.Configuration
import constants.AnnotationConstantValue
import constants.ConstantHolder
import constants.ConstantValue
import constants.EnumValueHolder
import declarations.SourceConstants
import emitter.Listener
import emitter.Wrapper
import factories.DataSourceFactory
import io.flutter.plugins.googlemaps.t_2
import loaders.CaptureSessionState
import names.ClassId
import names.Name
import receivers.SerializableSource
import settings.SettingsBundle
import settings.SettingsHolder
import settings.TextureRegistry
import timing.Clock
import types.KotlinType
import visitors.ConnectivityUtils
import java.security.GeneralSecurityException
import java.util.ArrayList
import java.util.HashMap
import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantReadWriteLock

abstract class ProxyBase : Callbacks, AnnotationArgumentSink,
    AnnotationArgumentVisitor, SerializableSource, SettingsHolder, MetadataProvider {

    /**
     * Public and mutable. Its type is set only by the constructors and is otherwise unchecked, so
     * reassigning it changes which methods still work.
     */
    @JvmField
    var delegate: Any? = null

    constructor(delegate: Any?) {
        this.delegate = delegate
    }

    constructor(service: ConfigHelpers) {
        Preconditions.checkNotNull(service)
        this.delegate = service
    }

    constructor(annotations: AnnotationsSource) {
        this.delegate = annotations
    }

    constructor(type: KotlinType) {
        this.delegate = type
    }

    /**
     * Asks the codec for its capabilities for one MIME type. Any RuntimeException, including the
     * NullPointerException from requireNonNull when capabilities is null, is rethrown as
     * CodecQueryException naming that MIME type.
     */
    constructor(info: MediaCodecInfo, mimeType: String) {
        try {
            val capabilities = info.getCapabilitiesForType(mimeType)
            Objects.requireNonNull(capabilities)
            this.delegate = capabilities
        } catch (e: RuntimeException) {
            throw CodecQueryException(Strings.concat("Unable to get CodecCapabilities for mime: ", mimeType), e)
        }
    }

    // Picks the backing object for the given kind.
    constructor(kind: Int) {
        // Each kind pairs with a method group: 8 with unlockWrite, 13 with getOrCreate, 14 with
        // the listener methods, and any unlisted kind, such as 0, with addArgument and
        // flushArguments.
        this.delegate = when (kind) {
            8 -> ReentrantReadWriteLock()
            9 -> SettingsBundle()
            10 -> Bundle()
            13 -> HashMap<Any?, Any?>()
            14 -> ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>>()
            else -> ArrayList<Any?>()
        }
    }

    constructor() {
        this.delegate = null
    }

    override fun getMonitor(): Monitor = throw NullPointerException()

    override fun getContext(): Context = throw NullPointerException()

    override fun getWorker(): Worker = throw NullPointerException()

    override fun getClock(): Clock = throw NullPointerException()

    override fun getConfiguration(): Configuration = throw NullPointerException()

    abstract fun isSupported(normalizedName: t_2): Boolean

    abstract fun createValue(key: Any?): Any?

    abstract fun getBufferCount(): Int

    override fun onConstantAdded(constant: AnnotationConstantValue) {}

    override fun visitAnnotation(classId: ClassId): AnnotationArgumentSink? = null

    /**
     * Wraps the enum class and entry in an EnumValueHolder so subclasses receive every argument
     * through putArgument. By contrast, visitEnum ignores its input.
     */
    override fun visitEnumValue(name: Name?, enumClassId: ClassId, enumEntryName: Name) {
        putArgument(name, EnumValueHolder(enumClassId, enumEntryName))
    }

    override fun visitEnum(enumClassId: ClassId, enumEntryName: Name) {}

    abstract fun getSupportedRates(startBootstrapSeconds: Float): Set<*>

    /**
     * Creates a fresh argument list for each nested annotation. The ShareController gets that list
     * plus this object as parent, so nested values collect apart from the outer arguments.
     */
    override fun getArgumentSink(classId: ClassId, name: Name?): AnnotationArgumentSink {
        val arguments = ArrayList<Any?>()
        return (delegate as CaptureSessionState).containsOption(classId, SourceConstants.NO_SOURCE, arguments).let {
            ShareController(it, this, name, arguments)
        }
    }

    override fun visit(name: Name?, value: Any?) {
        putArgument(name, CaptureSessionState.createConstant(delegate as CaptureSessionState, name, value))
    }

    override fun getAnnotationsSource(): AnnotationsSource = delegate as AnnotationsSource

    /**
     * Each array value gets its own visitor with an empty list, linked back to this object through
     * parent.
     */
    override fun beginArrayValue(name: Name?): AnnotationArgumentVisitor {
        ConnectivityUtils.DEFAULT
        val loader = delegate as CaptureSessionState
        val visitor = ConnectivityUtils()
        visitor.loader = loader
        visitor.name = name
        visitor.parent = this
        visitor.arguments = ArrayList<Any?>()
        return visitor
    }

    /**
     * Initializes the worker before resetting it.
     */
    open fun propagateReset() {
        (delegate as ConfigHelpers).worker.let {
            ConfigHelpers.ensureInitialized(it)
            it.propagateReset()
        }
    }

    override fun getType(): KotlinType = delegate as KotlinType

    abstract fun isAccepted(type: t_2): Boolean

    abstract fun putArgument(name: Name?, value: ConstantValue)

    /**
     * Sends every string collected so far to setOptions. The list is never cleared, so a second
     * flush resends earlier strings.
     */
    override fun flushArguments() {
        setOptions((delegate as ArrayList<String>).toTypedArray())
    }

    /**
     * Non-String arguments are dropped without error.
     */
    override fun addArgument(argument: Any?) {
        if (argument is String) {
            (delegate as ArrayList<String>).add(argument)
        }
    }

    override fun visitConstant(name: Name?, value: AnnotationConstantValue) {
        putArgument(name, ConstantHolder(value))
    }

    abstract fun onStart()

    abstract val settings: TextureRegistry?

    abstract fun findOptionByName(name: a_2): Any?

    abstract fun setPosition(position: Int, offset: Long)

    abstract fun createSource(routeSource: Context): DataSourceFactory?

    @Throws(F_2::class)
    abstract fun parseFrom(bytes: h_2): a_2

    @Throws(GeneralSecurityException::class)
    abstract fun validateFormat(format: a_2)

    abstract fun setOptions(options: Array<String>)

    /**
     * Runs the lookup and createValue under the map's lock, so each key's value is created once.
     * Because it tests containsKey, a stored null is returned as is without calling createValue
     * again.
     */
    open fun getOrCreate(key: Any?): Any? {
        val map = delegate as HashMap<Any?, Any?>
        synchronized(map) {
            return if (!map.containsKey(key)) map.let {
                createValue(key).also { p -> it[key] = p }
            } else map[key]
        }
    }

    /**
     * Removes only the first match. A Wrapper matches by its origin, so a listener added through
     * addWrappedListener can be removed by passing the original listener. An unknown event does
     * nothing.
     */
    open fun removeListener(event: String, listener: Listener) {
        val list = (delegate as ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>>)[event]
        if (list != null) {
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val l: Listener = iterator.next()
                if (listener == l || (l is Wrapper && listener == l.origin)) {
                    iterator.remove()
                    break
                }
            }
        }
    }

    /**
     * Two threads may both see no queue. putIfAbsent lets only one queue be stored, and the other
     * thread adopts it, so neither listener is lost. Adding the same listener twice registers it
     * twice.
     */
    open fun addListener(event: String, listener: Listener) {
        val map = delegate as ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>>
        var l: ConcurrentLinkedQueue<Listener>? = map[event]
        if (l == null) {
            l = ConcurrentLinkedQueue()
            val existing = map.putIfAbsent(event, l)
            if (existing != null) {
                l = existing
            }
        }
        l.add(listener)
    }

    /**
     * The Wrapper keeps this object, the event and the original listener, which removeListener
     * reads through origin.
     */
    open fun addWrappedListener(event: String, listener: Listener) {
        addListener(event, Wrapper(this, event, listener))
    }

    /**
     * The calling thread must hold the write lock of a kind-8 delegate, or ReentrantReadWriteLock
     * throws IllegalMonitorStateException.
     */
    open fun unlockWrite() {
        (delegate as ReentrantReadWriteLock).writeLock().unlock()
    }

    /**
     * Calls listeners in the order they were added. Returns this so calls can be chained, and does
     * nothing for an event with no queue.
     */
    open fun dispatchEvent(event: String, vararg args: Any?): ProxyBase {
        val list = (delegate as ConcurrentHashMap<String, ConcurrentLinkedQueue<Listener>>)[event]
        list?.forEach { it.call(*args) }
        return this
    }
}
