/*
 * Keeps the application context the push listener renders with; MainApplication sets it at start.
 */
package push

import android.content.Context

object PushPlugin {
    lateinit var context: Context
}
