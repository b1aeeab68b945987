/*
 * Stand-in for the push SDK's inbox settings (not served): the inbox's base URL.
 */
package com.pritanor.android.inbox

class SMTAppInboxData {
    var base_url = ""
}
