/*
 * Creates error types, error type constructors and a few preset error types, and tells whether a
 * declaration is an error. createErrorClassType builds an ErrorTypeConstructor and passes it to
 * createErrorTypeWithConstructor. That method wraps the constructor in an ErrorType whose scope is
 * itself an error type named after the constructor's message. The preset fields are built through
 * these same methods when the object initializes.
 */
package db

import declarations.Declaration
import names.NodeSet
import types.TypeConstructor

public object ErrorTypes {

    @JvmField
    public val errorTypeDescriptor: ErrorDeclaration = ErrorDeclaration

    /**
     * ErrorTypeConstructor.getClassifier returns this same instance, so every error type
     * constructor shares one classifier.
     */
    @JvmField
    public val unresolvedClassType: ErrorClassType =
        ErrorClassType(NodeSet.special(String.format(ErrorEntity.ERROR_CLASS.textFormat(), "unknown class")))

    @JvmField
    public val cyclicSupertypesType: ErrorType = createErrorClassType(ErrorTypeKind.CYCLIC_SUPERTYPES)

    @JvmField
    public val errorPropertyType: ErrorType = createErrorClassType(ErrorTypeKind.ERROR_PROPERTY_TYPE)

    @JvmField
    public val errorTypeKinds: Set<ErrorTypeKindEntry> = setOf(ErrorTypeKindEntry())

    @JvmStatic
    public fun createErrorType(kind: ErrorScopeKind, vararg formatParams: String): ErrorTypeBase =
        createErrorType(kind, false, *formatParams)

    @JvmStatic
    public fun createErrorType(
        kind: ErrorScopeKind,
        isResultNotNull: Boolean,
        vararg formatParams: String
    ): ErrorTypeBase {
        // isResultNotNull only chooses the concrete class; kind and formatParams are passed
        // through unchanged in both cases.
        return if (isResultNotNull) {
            ErrorTypeWithFlag(kind, *formatParams)
        } else {
            ErrorTypeBase(kind, *formatParams)
        }
    }

    @JvmStatic
    public fun createErrorClassType(
        kind: ErrorTypeKind,
        vararg formatParams: String
    ): ErrorType {
        val arguments = emptyList<Any?>()
        val typeConstructor = createErrorTypeConstructor(kind, *formatParams)

        return createErrorTypeWithConstructor(kind, arguments, typeConstructor, *formatParams)
    }

    /**
     * The scope takes typeConstructor.toString() as its only format param; for an
     * ErrorTypeConstructor that is its formatted message. The boolean passed to ErrorType is
     * always false here.
     */
    @JvmStatic
    public fun createErrorTypeWithConstructor(
        kind: ErrorTypeKind,
        arguments: List<*>,
        typeConstructor: TypeConstructor,
        vararg formatParams: String
    ): ErrorType =
        ErrorType(typeConstructor,
            createErrorType(ErrorScopeKind.ERROR_TYPE_SCOPE, typeConstructor.toString()),
            kind,
            arguments,
            false,
            *formatParams
        )

    @JvmStatic
    public fun createErrorTypeConstructor(kind: ErrorTypeKind, vararg formatParams: String):
            ErrorTypeConstructor =
        ErrorTypeConstructor(kind, *formatParams)

    /** True for the error class itself, anything it contains, and the shared error declaration. */
    @JvmStatic
    public fun isError(declaration: Declaration?): Boolean {
        // The null case returns before any member is read, so getContainer is only called on
        // non-null declarations. Only the immediate container is checked, so a declaration nested
        // two levels inside an error class is not matched.
        return when {
            declaration == null -> false
            declaration is ErrorClassType -> true
            declaration.getContainer() is ErrorClassType -> true
            declaration === errorTypeDescriptor -> true
            else -> false
        }
    }
}
