/*
 * Collects an annotation's named constant arguments as they are visited. When flushed, it turns
 * them into an AnnotationInstance and appends it to the shared source list. This is skipped if the
 * loader ignores the annotation's class, or ignores the class named by its value argument.
 * putArgument fills the map, and flushArguments reads it after visiting ends.
 */
package app.sharing

import annotationimpl.AnnotationInstance
import common.BaseArgumentVisitor
import constants.ClassConstant
import constants.ClassLiteralValue
import constants.ConstantValue
import descriptors.ClassDescriptor
import descriptors.SourceElement
import knownnames.KnownAnnotations
import names.ClassId
import names.Name
import shared.AnnotationLoader
import java.util.HashMap

class AnnotationArgumentCollector(
    val loader: AnnotationLoader,
    val typeTable: ClassDescriptor,
    val annotationClassId: ClassId,
    val source: MutableList<Any?>,
    val result: SourceElement
) : BaseArgumentVisitor(loader) {

    val arguments: HashMap<Name?, ConstantValue> = HashMap()

    override fun flushArguments() {
        val map = this.arguments
        val c = this.loader
        val annotationClassId = this.annotationClassId
        var isExceptionClass = false
        // For the class-value annotation, the referenced class decides. If the "value" argument is
        // a ClassConstant holding a class literal the loader ignores, nothing is added.
        if (annotationClassId == KnownAnnotations.classValueAnnotation) {
            val value = map[Name.identifier("value")]
            val classConstant: ConstantValue? = value as? ClassConstant
            if (classConstant != null) {
                val literal = classConstant.value as? ClassLiteralValue
                if (literal != null) {
                    isExceptionClass = c.isIgnored(literal.literal.classId)
                }
            }
        }
        if (isExceptionClass) return
        val isKotlinAnnotationClass = c.isIgnored(annotationClassId)
        if (isKotlinAnnotationClass) return
        val annotationInstance = AnnotationInstance(this.typeTable.defaultType(), map, this.result)
        this.source.add(annotationInstance)
    }

    override fun putArgument(name: Name?, value: ConstantValue) {
        // A repeated name overwrites the earlier value.
        this.arguments[name] = value
    }
}
