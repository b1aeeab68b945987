package app.sharing

import android.os.Build
import androidx.appcompat.app.L_2
import androidx.work.B_2
import androidx.work.E_2
import androidx.work.F_2
import checks.Preconditions
import com.google.android.gms.internal.auth.k_2
import common.BaseArgumentVisitor
import common.QueuedCall
import common.TaskQueue
import common.TextHelpers
import descriptors.SourceElement
import errors.ProcessingException
import input.InputFrame
import `j$`.util.DesugarCollections
import keys.PrimitiveFactory
import kotlinclass.BinarySource
import names.ClassId
import names.QualifiedName
import proto.NameSource
import proto.TypeSource
import shared.AnnotationLoader
import support.Component
import tasks.CancelToken
import tasks.CancelTokenImpl
import tasks.CancelTokenSource
import tasks.TaskImpl
import tasks.TaskSource
import work.RequestSpec
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

@Suppress("UNCHECKED_CAST")
abstract class RequestBuilderBase : AnnotationMemberVisitor {
    @JvmField
    val kind: Int

    @JvmField
    var state: Any?

    @JvmField
    val holder: Any

    @JvmField
    var key: Any?

    constructor() {
        this.kind = 4
        this.state = AtomicInteger(0)
        this.holder = AtomicBoolean(false)
        val queue = TaskQueue()
        queue.lock = Any()
        queue.pending = ArrayDeque<Any?>()
        queue.current = AtomicReference<Any?>()
        this.key = queue
    }

    fun build(): F_2 {
        val request = createRequest()
        val constraints = (state as RequestSpec).constraints
        val sdkInt = Build.VERSION.SDK_INT
        val hasOtherConstraints = sdkInt >= 24 && constraints.h.a.size > 0 || constraints.d || constraints.b ||
            sdkInt >= 23 && constraints.c

        require(!((state as RequestSpec).expedited && hasOtherConstraints)) { "Expedited jobs only support network and storage constraints" }

        this.key = UUID.randomUUID()

        // Copy of the current spec, which then receives the new id
        val previous = state as RequestSpec
        val spec = RequestSpec()
        spec.state = E_2.ENQUEUED
        spec.input = androidx.work.i_2.c
        spec.output = androidx.work.i_2.c
        spec.constraints = androidx.work.c_2.i
        spec.backoffPolicy = androidx.work.a_2.EXPONENTIAL
        spec.backoffDelayDuration = 30000L
        spec.scheduleRequestedAt = -1L
        spec.outOfQuotaPolicy = B_2.RUN_AS_NON_EXPEDITED_WORK_REQUEST
        spec.id = previous.id
        spec.workerClassName = previous.workerClassName
        spec.state = previous.state
        spec.inputMergerClassName = previous.inputMergerClassName
        spec.input = androidx.work.i_2(previous.input)
        spec.output = androidx.work.i_2(previous.output)
        spec.initialDelay = previous.initialDelay
        spec.intervalDuration = previous.intervalDuration
        spec.flexDuration = previous.flexDuration
        val previousConstraints = previous.constraints
        val constraintsCopy = androidx.work.c_2(0)
        constraintsCopy.a = androidx.work.u_2.NOT_REQUIRED
        constraintsCopy.f = -1L
        constraintsCopy.g = -1L
        constraintsCopy.h = androidx.work.e_2()
        constraintsCopy.b = previousConstraints.b
        constraintsCopy.c = previousConstraints.c
        constraintsCopy.a = previousConstraints.a
        constraintsCopy.d = previousConstraints.d
        constraintsCopy.e = previousConstraints.e
        constraintsCopy.h = previousConstraints.h
        spec.constraints = constraintsCopy
        spec.runAttemptCount = previous.runAttemptCount
        spec.backoffPolicy = previous.backoffPolicy
        spec.backoffDelayDuration = previous.backoffDelayDuration
        spec.periodStartTime = previous.periodStartTime
        spec.minimumRetentionDuration = previous.minimumRetentionDuration
        spec.scheduleRequestedAt = previous.scheduleRequestedAt
        spec.expedited = previous.expedited
        spec.outOfQuotaPolicy = previous.outOfQuotaPolicy
        this.state = spec
        spec.id = (this.key as UUID).toString()

        return request
    }

    override fun visitAnnotation(classId: ClassId, source: BinarySource): AnnotationArgumentVisitor? {
        return ((holder as k_2).b as AnnotationLoader).loadAnnotation(classId, source, state as ArrayList<Any?>)
    }

    fun enqueue(executor: Executor, callable: Callable<*>, token: CancelToken): TaskImpl {
        Preconditions.checkState((state as AtomicInteger).get() > 0)
        if ((token as CancelTokenImpl).task.isComplete()) {
            val canceled = TaskImpl()
            canceled.markCanceled()
            return canceled
        }
        val tokenSource = CancelTokenSource()
        val completion = TaskSource(tokenSource.token)
        val listener = L_2(executor, token, tokenSource, completion)
        val call = QueuedCall(this, token, tokenSource, callable, completion, 4)
        (key as TaskQueue).submit(call, listener)
        return completion.task
    }

    override fun visitEnd() {
        val results = state as ArrayList<Any?>
        if (!results.isEmpty()) {
            ((holder as k_2).c as HashMap<Any?, Any?>).put(key as MemberSignature, results)
        }
    }

    @Throws(GeneralSecurityException::class)
    fun getPrimitive(sig: com.google.crypto.tink.shaded.protobuf.a_2, expectedReturnType: Class<*>): Any? {
        val factory = (state as Map<*, *>)[expectedReturnType] as PrimitiveFactory?
            ?: throw IllegalArgumentException("Requested primitive class " + expectedReturnType.canonicalName + " not supported.")
        return factory.create(sig)
    }

    override fun toString(): String {
        return when (this.kind) {
            2 -> this.javaClass.simpleName + ": " + this.qualifiedName()
            else -> super.toString()
        }
    }

    constructor(serviceName: NameSource, methodName: TypeSource, outputType: SourceElement) {
        this.kind = 2
        this.key = serviceName
        this.state = methodName
        this.holder = outputType
    }

    constructor(clazz: Class<*>, factories: Array<PrimitiveFactory>) {
        this.kind = 1
        this.key = clazz
        val factoryMap = HashMap<Class<*>, PrimitiveFactory>()
        for (factory in factories) {
            val containsKey = factoryMap.containsKey(factory.primitiveClass)
            val primitiveClass = factory.primitiveClass
            if (containsKey) {
                throw IllegalArgumentException(
                    TextHelpers.appendClassName(
                        primitiveClass,
                        StringBuilder("KeyTypeManager constructed with duplicate factories for primitive ")
                    )
                )
            }
            factoryMap[primitiveClass] = factory
        }
        this.holder = if (factories.size > 0) factories[0].primitiveClass else Void::class.java
        this.state = DesugarCollections.unmodifiableMap(factoryMap)
    }

    constructor(workerClass: Class<*>) {
        this.kind = 3
        this.holder = HashSet<Any?>()
        this.key = UUID.randomUUID()
        this.state = RequestSpec((this.key as UUID).toString(), workerClass.name)
        val name = workerClass.name
        (this.holder as HashSet<Any?>).add(name)
    }

    constructor(container: k_2, signature: MemberSignature) {
        this.kind = 0
        this.holder = container
        this.key = signature
        this.state = ArrayList<Any?>()
    }

    abstract fun createRequest(): F_2

    abstract fun qualifiedName(): QualifiedName?

    abstract fun displayName(): String

    abstract fun argumentVisitor(): BaseArgumentVisitor?

    abstract fun component(): Component

    @Throws(com.google.crypto.tink.shaded.protobuf.F_2::class)
    abstract fun parseKey(sig: com.google.crypto.tink.shaded.protobuf.h_2): com.google.crypto.tink.shaded.protobuf.a_2

    @Throws(ProcessingException::class)
    abstract fun process(frame: InputFrame): List<*>

    @Throws(GeneralSecurityException::class)
    abstract fun validateKey(parsedKey: com.google.crypto.tink.shaded.protobuf.a_2)
}
