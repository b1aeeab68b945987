/*
 * Holds the application context for the gardatra_base helpers; MainApplication sets it at start.
 */
package com.pritanor.gardatra_base

import android.content.Context

class d_2 {
    companion object {
        @JvmStatic
        lateinit var d: Context
    }
}
