/*
 * Lambda returning the number of an ElementGroup's elements, shared through one arity-1 instance.
 */
package app.valmero

import app.model.ElementGroup
import app.reflect.LambdaBase

class ElementCountFunction(arity: Int) : LambdaBase(arity), Function1<ElementGroup, Int> {
    override fun invoke(p: ElementGroup): Int = p.elements.size

    companion object {
        @JvmField
        val instance = ElementCountFunction(1)
    }
}
