/*
 * Stand-in for the Flutter embedding (not served): the Application base class a Flutter app
 * extends. The real one only prepares the engine's loader, which this host has no use for.
 */
package io.flutter.app

import android.app.Application

open class FlutterApplication : Application()
