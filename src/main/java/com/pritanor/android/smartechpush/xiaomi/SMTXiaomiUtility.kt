/*
 * Converts trid strings with stateless companion functions: parseTrid flags ids beginning with
 * "XR" and shortens them, while convertToXiaomiTopicTrid shortens any trid the same way and
 * appends "-XR".
 */
package com.pritanor.android.smartechpush.xiaomi

import android.util.Pair

class SMTXiaomiUtility {

    companion object {
        /**
         * If the trid starts with "XR", returns true together with the part of the trid
         * before the first hyphen found from index 6 on.
         * Otherwise returns false together with the unchanged trid.
         * */
        fun parseTrid(trid: String): Pair<Boolean, String> {
            var isParamTridPresent = false
            var tridValue = trid
            if (trid.startsWith("XR")) {
                // The search starts at index 6, so any earlier hyphen is skipped; e.g. "XR1234-ab"
                // gives 6 and "XR1234". With no such hyphen this is -1 and substring throws.
                val indexOfHyphen = trid.indexOf("-", 6)
                tridValue = trid.substring(0, indexOfHyphen)
                isParamTridPresent = true
            }
            return Pair(isParamTridPresent, tridValue)
        }

        /**
         * Keeps the part of the trid before the first hyphen found from index 6 on
         * and appends "-XR" to it.
         * **/
        fun convertToXiaomiTopicTrid(trid: String): String {
            // For example, "ab1234-x-y" has its hyphen at 6, so the result is "ab1234-XR".
            val indexOfHyphen = trid.indexOf("-", 6)
            val trid = trid.substring(0, indexOfHyphen)
            return "$trid-XR"
        }
    }
}
