/*
 * Receiver lambdas that read a signature's value from one of two maps, or null if absent.
 */
package app.sharing

val fromConstantMap: MemberConstants.(MemberSignature) -> Any? = {
    constantValues[it]
}
val fromPropertyMap: MemberConstants.(MemberSignature) -> Any? = {
    propertyValues[it]
}
