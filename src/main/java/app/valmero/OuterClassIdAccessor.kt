/*
 * Callable reference to Edge.getOuterClassId, exposing owner, name and JVM signature for
 * reflection while invoke simply calls the method; a shared arity-1 instance serves callers.
 */
package app.valmero

import app.names.Edge
import app.reflect.FunctionReferenceBase
import app.reflect.Reflection

class OuterClassIdAccessor(arity: Int) : FunctionReferenceBase(arity), Function1<Edge, Any?> {

    override fun getOwner() = Reflection.factory.getOrCreateKotlinClass(Edge::class.java)

    override fun getName() = "getOuterClassId"

    override fun getSignature() = "getOuterClassId()Lorg/jetbrains/kotlin/name/ClassId;"

    override fun invoke(p: Edge): Any? = p.getOuterClassId()

    companion object {
        @JvmField
        val instance = OuterClassIdAccessor(1)
    }
}
