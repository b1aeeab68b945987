/*
 * Builds the type constructor for error types. The message is formatted once, at construction, and
 * is also what toString returns. The constructor reports no parent types and no parameters, is not
 * concrete, and always returns the shared unresolved class type from ErrorTypes as its classifier.
 */
package db

import declarations.ClassifierDeclaration
import library.DefaultTypeLibrary
import library.TypeLibrary
import types.TypeConstructor

public class ErrorTypeConstructor(
    @JvmField public val kind: ErrorTypeKind,
    @JvmField public vararg val formatParams: String
) : TypeConstructor {

    /**
     * The format runs in two stages: formatParams fill the kind's pattern, and that text then
     * fills the error-type pattern as an argument, so a % inside a param is never read by the
     * outer format.
     */
    @JvmField
    public val message: String =
        String.format(ErrorEntity.ERROR_TYPE.textFormat(), String.format(kind.messageFormat(), *formatParams))

    override fun getTypeLibrary(): TypeLibrary = DefaultTypeLibrary.instance

    override fun getClassifier(): ClassifierDeclaration = ErrorTypes.unresolvedClassType

    override fun getParentTypes(): Collection<*> = emptyList<Any?>()

    override fun getParameters(): List<*> = emptyList<Any?>()

    override fun isConcrete(): Boolean = false

    override fun toString(): String = message
}
