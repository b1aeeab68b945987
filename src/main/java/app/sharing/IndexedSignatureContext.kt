/*
 * Resolves an annotation for one indexed slot of a member signature. It appends "@index" to the
 * signature text, then fetches or creates that signature's record list in the container's map. The
 * loader then adds the annotation into that list.
 */
package app.sharing

import com.google.android.gms.internal.auth.k_2
import kotlinclass.BinarySource
import names.ClassId
import shared.AnnotationLoader
import java.util.ArrayList
import java.util.HashMap

class IndexedSignatureContext(
    @JvmField val container: k_2,
    signature: MemberSignature
) : RequestBuilderBase(container, signature) {

    @Suppress("UNCHECKED_CAST")
    fun resolveAt(index: Int, classId: ClassId, source: BinarySource): AnnotationArgumentCollector? {
        val signature = this.key as MemberSignature
        // Example: "foo(I)V" at index 1 becomes "foo(I)V@1", so each index keeps its own list.
        val scopedSignature = MemberSignature(signature.signature + "@" + index)
        val container = this.container
        val recordsBySignature = container.c as HashMap<MemberSignature, MutableList<Any?>>
        var records = recordsBySignature[scopedSignature]
        if (records == null) {
            records = ArrayList()
            recordsBySignature[scopedSignature] = records
        }
        return (container.b as AnnotationLoader).loadAnnotation(classId, source, records)
    }
}
