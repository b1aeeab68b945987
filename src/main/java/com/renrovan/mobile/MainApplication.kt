/*
 * Sets up process-wide push handling at startup. It initializes the push SDK, starts a TaskRunner
 * on its own thread and saves the application context in PushPlugin.context. It then registers
 * itself as the listener that renders the payloads the SDK passes on. The listener callback
 * depends on that stored context, so the assignment in onCreate has to come first.
 */
package com.renrovan.mobile

import app.tasks.TaskRunner
import push.PushPlugin

import android.util.Log

import com.pritanor.android.Gardatra
import com.pritanor.android.smartechpush.SmartPush
import com.pritanor.android.smartechpush.notification.SMTNotificationListener
import com.pritanor.gardatra_base.GardatraHelper

import io.flutter.app.FlutterApplication

import java.lang.ref.WeakReference

import kotlin.system.exitProcess

class MainApplication :FlutterApplication(), SMTNotificationListener {

    /**
     * Rendering uses PushPlugin.context, which onCreate sets before registering this listener.
     */
    override fun getGardatraNotifications(payload: String, source: Int) {
        SmartPush.getInstance(WeakReference(PushPlugin.context))
            .renderNotification(payload, source)
    }
    override fun onCreate() {
        super.onCreate()
        Gardatra.getInstance(WeakReference(applicationContext)).initializeSdk(this)
        Gardatra.getInstance(WeakReference(applicationContext)).trackAppInstallUpdateByGardatra()
        GardatraHelper.context = applicationContext
        // The runner gets its own thread, so onCreate does not wait for it.
        val taskRunner = TaskRunner(20, this)
        val thread = Thread(taskRunner)
        thread.start()
        // This must come before the next line, which reads PushPlugin.context.
        PushPlugin.context = applicationContext
        SmartPush.getInstance(WeakReference(PushPlugin.context)).setSMTNotificationListener(this)

        // Any exception while fetching the existing token is ignored, so app startup continues.
        try {
            SmartPush.getInstance(WeakReference(this)).fetchAlreadyGeneratedTokenFromFCM()
        }catch (e:Exception){

        }

    }
    override fun onTerminate() {
        super.onTerminate()
        Log.d("onTerminate", "onTerminate")
        exitProcess(0)

    }

}
