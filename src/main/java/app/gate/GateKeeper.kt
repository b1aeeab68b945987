/*
 * Holds a named boolean flag, hashed from both fields.
 */
package app.gate

data class GateKeeper(val name: String, val value: Boolean) {

    override fun hashCode(): Int = name.hashCode() * 31 + if (value) 1 else 0
}
