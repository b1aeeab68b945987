/*
 * Stand-in for the Flutter embedding (not served): the engine's Dart side, reduced to its messenger.
 */
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
