/*
 * Stand-in for the push SDK's view helpers (not served): a progress dialog with a message.
 */
package com.pritanor.android.smartechappinbox.views

import android.content.Context
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

object SMTViewUtils {
    fun showProgress(context: Context, message: String): AlertDialog =
        AlertDialog.Builder(context).setMessage(message).setView(ProgressBar(context)).setCancelable(false).show()

    fun dismissProgress(dialog: AlertDialog?) {
        if (dialog?.isShowing == true) dialog.dismiss()
    }
}
