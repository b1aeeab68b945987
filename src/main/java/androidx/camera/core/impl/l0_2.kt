/*
 * Bundles many small deferred actions into one Runnable. The constructor stores an opcode with a
 * target and an argument, and run() switches on the opcode, casts both objects to the types that
 * branch expects and makes one call. Each opcode therefore fixes the types of its target and
 * argument, and a mismatch only shows up as a ClassCastException when run() executes. Branches 23
 * and 24 chain: the output-format branch builds a new instance with opcode 24 and posts it to the
 * encoder's listener executor. The longest branch turns a scan result into a result Intent,
 * optionally saving the frame as a JPEG in the cache directory.
 */
package androidx.camera.core.impl

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.util.Log
import android.view.Surface

import com.pritanor.android.Gardatra
import com.pritanor.android.notification.SMTBootPNReceiver
import com.pritanor.android.smartechpush.notification.audio.SMTMusicService

import backpress.BackDispatcher
import backpress.HostActivity
import barcode.ScanResult
import barcode.ScanSession
import callbacks.ResultDispatcher
import callbacks.TaggedAction
import completion.CompletionSink
import crashshield.CrashShieldHandler
import encoder.CodecCallback
import encoder.CodecEncoder
import encoder.EncodedChunk
import encoder.EncoderListener
import encoder.ObserverRegistry
import encoder.OutputBuffer
import encoder.SurfaceListener
import futures.PendingFuture
import handler.HandlerHolder
import holders.ValueHolder
import intents.IntentConsumer
import logging.Logger
import observation.ObservedValue
import pending.PendingTask
import platform.ResultCallback
import replies.PendingReply
import results.ResultValue
import scanning.MetadataKey
import app.tasks.TaskRunner

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.concurrent.Executor
import java.util.concurrent.Future
import java.util.concurrent.RejectedExecutionException

import org.json.JSONArray
import org.json.JSONObject

/** Runnable that performs one of several deferred actions, chosen by [opcode], on [target] and [argument]. */
class l0_2(
    @JvmField val opcode: Int,
    @JvmField val target: Any?,
    @JvmField val argument: Any?
) : Runnable {

    /**
     * Branches without a try block let any exception from their call escape run() to whatever
     * thread or executor is running it.
     */
    override fun run() {
        when (opcode) {
            0 -> {
                val observer = target as m0_2
                // The value is forwarded only while a.get() is true; otherwise the action does
                // nothing.
                if (observer.a.get()) {
                    val value = argument as n0_2
                    observer.b.a(value.a)
                }
            }

            1 -> {
                val logger = target as com.facebook.login.u_2
                val bundle = argument as Bundle
                // The call is skipped entirely once the handler reports this class as crashing.
                // Any Throwable from the call, Errors included, goes back to the handler instead
                // of escaping run().
                if (!CrashShieldHandler.isCrashing(com.facebook.login.u_2::class.java)) {
                    try {
                        logger.b.e(bundle, "fb_mobile_login_heartbeat")
                    } catch (e: Throwable) {
                        CrashShieldHandler.handleThrowable(e, com.facebook.login.u_2::class.java)
                    }
                }
            }

            2 -> {
                (target as IntentConsumer).accept(argument as Intent)
            }

            3 -> {
                val sink = argument as CompletionSink
                val source = target as com.google.firebase.messaging.n_2
                // Only Exception subclasses are routed to fail; an Error from source.a() escapes
                // run() and the sink is never completed.
                try {
                    sink.complete(source.a())
                } catch (e: Exception) {
                    sink.fail(e)
                }
            }

            4 -> {
                Gardatra.b(target as Gardatra, argument as Context)
            }

            5 -> {
                com.pritanor.android.e.d_2.j(target as com.pritanor.android.e.d_2, argument as JSONObject)
            }

            6 -> {
                com.pritanor.android.e.d_2.h(target as Activity, argument as com.pritanor.android.e.d_2)
            }

            7 -> {
                com.pritanor.android.e.d_2.m(target as com.pritanor.android.e.d_2, argument as JSONArray)
            }

            8 -> {
                com.pritanor.android.e.e_2.b(target as ValueHolder, argument as com.pritanor.android.e.e_2)
            }

            9 -> {
                com.pritanor.android.e.f_2.b(target as ValueHolder, argument as com.pritanor.android.e.f_2)
            }

            10 -> {
                com.pritanor.android.k.k_2.b(target as Activity, argument as String)
            }

            11 -> {
                SMTBootPNReceiver.a(target as Context, argument as SMTBootPNReceiver)
            }

            12 -> {
                SMTMusicService.a(target as SMTMusicService, argument as String)
            }

            13 -> {
                val channel = (target as com.pritanor.gardatra_base.GardatraHelper).channel
                val resultHandler = com.pritanor.gardatra_base.ChannelResultHandler(0)
                channel.send("onhandleDeeplinkAction", argument as Map<*, *>, resultHandler)
            }

            14 -> {
                val plugin = target as com.pritanor.gardatra_base.e_2
                // plugin.d.value must be a Number; it is converted to Long before the call, so a
                // null or non-numeric value throws here.
                plugin.a((plugin.d.value as Number).toLong(), argument as HashMap<*, *>)
            }

            15 -> {
                val future: Future<*> = target as PendingFuture
                val callback = argument as Function1<*, *>
                // future.get() blocks the thread running this Runnable until the future completes.
                // An ExecutionException, an interruption or a failed cast all land in the catch
                // and reach the callback through fail.
                try {
                    ResultDispatcher.deliver(future.get() as ResultValue, callback)
                } catch (e: Exception) {
                    ResultDispatcher.fail(e, callback)
                }
            }

            16 -> {
                val codecCallback = argument as CodecCallback
                val runner = TaskRunner(22, codecCallback)
                (target as Executor).execute(runner)
            }

            17 -> {
                (target as CodecEncoder).pendingTasks.remove(argument as PendingTask)
            }

            18 -> {
                (target as CodecEncoder).outputBuffers.remove(argument as OutputBuffer)
            }

            // Opcodes 19 and 21 make the same a(...) call; 19 takes the receiver from the key of a
            // map entry, while 21 receives it directly.
            19 -> {
                ((target as Map.Entry<*, *>).key as s0_2).a(argument as ObservedValue)
            }

            20 -> {
                val observers = (target as ObserverRegistry).observers
                val observer = argument as s0_2
                observers.remove(observer)
            }

            21 -> {
                (target as s0_2).a(argument as ObservedValue)
            }

            22 -> {
                val encoder = (target as CodecCallback).encoder
                // Ordinals 0, 7 and 8 drop the codec error silently, and 1 to 6 report it through
                // reportError with code 1. Any other ordinal throws, so a state added to the enum
                // without updating these lists ends up in the throw branch.
                when (encoder.state.ordinal) {
                    0, 7, 8 -> {
                    }

                    1, 2, 3, 4, 5, 6 -> {
                        val error: Throwable = argument as MediaCodec.CodecException
                        encoder.reportError(1, error.message, error)
                    }

                    else -> {
                        throw IllegalStateException("Unknown state: " + encoder.state)
                    }
                }
            }

            23 -> {
                val callback = target as CodecCallback
                val format = argument as MediaFormat
                // Once the callback is marked reset, a late format change is only logged and never
                // reaches the listener.
                if (callback.reset) {
                    Logger.warn(callback.encoder.tag, "Receives onOutputFormatChanged after codec is reset.")
                } else {
                    when (callback.encoder.state.ordinal) {
                        0, 7, 8 -> {
                        }

                        1, 2, 3, 4, 5, 6 -> {
                            val listener: EncoderListener
                            val executor: Executor
                            // The listener and its executor are read together under the encoder
                            // lock so they form a matching pair. The post happens after the lock
                            // is released, so the lock is not held while the executor accepts the
                            // task.
                            synchronized(callback.encoder.lock) {
                                val encoder = callback.encoder
                                listener = encoder.listener
                                executor = encoder.listenerExecutor
                            }
                            try {
                                // The format is wrapped in a new instance with opcode 24, which
                                // later hands it to onOutputConfigUpdate on that executor; a
                                // rejected post is logged and the format is dropped.
                                executor.execute(l0_2(24, listener, format))
                            } catch (e: RejectedExecutionException) {
                                Logger.error(callback.encoder.tag, "Unable to post to the supplied executor.", e)
                            }
                        }

                        else -> {
                            throw IllegalStateException("Unknown state: " + callback.encoder.state)
                        }
                    }
                }
            }

            24 -> {
                val format = argument as MediaFormat
                // The listener receives the format inside a TaggedAction built with tag 11, not as
                // the raw MediaFormat.
                val action = TaggedAction(11, format)
                (target as EncoderListener).onOutputConfigUpdate(action)
            }

            25 -> {
                (target as EncoderListener).onEncodedData(argument as EncodedChunk)
            }

            26 -> {
                (target as SurfaceListener).onSurface(argument as Surface)
            }

            27 -> {
                ((target as PendingReply).result as ResultCallback).success(argument)
            }

            28 -> {
                val session = (target as HandlerHolder).handler as ScanSession
                val returnImagePath = session.returnImagePath
                val scanResult = argument as ScanResult
                val activity = session.activity
                var imagePath: String? = null
                // The frame is only encoded and stored when the session asked for an image path;
                // otherwise the intent carries no path extra.
                if (returnImagePath) {
                    val frame = scanResult.frame
                    val image = frame.image
                    val rect = Rect(0, 0, image.width, image.height)
                    val yuvImage = YuvImage(image.data, frame.format, image.width, image.height, null)
                    val stream = ByteArrayOutputStream()
                    // The YUV frame is first compressed to JPEG at quality 90 so that
                    // BitmapFactory can decode it.
                    yuvImage.compressToJpeg(rect, 90, stream)
                    val bytes = stream.toByteArray()
                    val options = BitmapFactory.Options()
                    // An inSampleSize of 2 halves each dimension during decoding, so a 1280x720
                    // frame becomes a 640x360 bitmap with a quarter of the pixels.
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
                    val rotation = frame.rotation
                    // A non-zero angle produces a new rotated bitmap, so 90 turns 640x360 into
                    // 360x640; an angle of zero keeps the decoded bitmap as is.
                    if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    }

                    // The temp file gets a unique name under the activity's cache directory. On
                    // IOException only a warning is logged and imagePath stays null, so the scan
                    // still completes without the image.
                    try {
                        val photoFile = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val output = FileOutputStream(photoFile)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
                        output.close()
                        imagePath = photoFile.absolutePath
                    } catch (e: IOException) {
                        Log.w("g", "Unable to create temporary file and store bitmap! $e")
                    }
                }

                val intent = Intent("com.google.zxing.client.android.SCAN")
                intent.addFlags(524288)
                intent.putExtra("SCAN_RESULT", scanResult.result.text)
                val decoded = scanResult.result
                intent.putExtra("SCAN_RESULT_FORMAT", decoded.format.toString())
                val rawBytes = decoded.rawBytes
                if (rawBytes != null && rawBytes.size > 0) {
                    intent.putExtra("SCAN_RESULT_BYTES", rawBytes)
                }

                val metadata = decoded.metadata
                if (metadata != null) {
                    // Each metadata field becomes an extra only when it is present, so every one
                    // of these keys is optional in the resulting intent.
                    if (metadata.containsKey(MetadataKey.UPC_EAN_EXTENSION)) {
                        intent.putExtra(
                            "SCAN_RESULT_UPC_EAN_EXTENSION",
                            metadata[MetadataKey.UPC_EAN_EXTENSION]!!.toString()
                        )
                    }

                    val orientation = metadata[MetadataKey.ORIENTATION] as Number?
                    if (orientation != null) {
                        intent.putExtra("SCAN_RESULT_ORIENTATION", orientation.toInt())
                    }

                    val errorCorrectionLevel = metadata[MetadataKey.ERROR_CORRECTION_LEVEL] as String?
                    if (errorCorrectionLevel != null) {
                        intent.putExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL", errorCorrectionLevel)
                    }

                    val byteSegments = metadata[MetadataKey.BYTE_SEGMENTS] as Iterable<*>?
                    if (byteSegments != null) {
                        // Segments are stored under numbered keys starting at 0, so three segments
                        // give the suffixes _0, _1 and _2; the count itself is not put in the
                        // intent.
                        var index = 0
                        for (segment in byteSegments) {
                            intent.putExtra("SCAN_RESULT_BYTE_SEGMENTS_$index", segment as ByteArray)
                            index++
                        }
                    }
                }

                if (imagePath != null) {
                    intent.putExtra("SCAN_RESULT_IMAGE_PATH", imagePath)
                }

                // The result intent is attached to the activity before finishScan is called, so it
                // is already in place when the session finishes.
                activity.setResult(-1, intent)
                session.finishScan()
            }

            else -> {
                // Every opcode not matched above, 29 or any other value, ends here and is treated
                // as a back-dispatcher registration on a HostActivity.
                val hostActivity = target as HostActivity
                val dispatcher = argument as BackDispatcher
                hostActivity.addObserverForBackInvoker(dispatcher)
            }
        }
    }
}
