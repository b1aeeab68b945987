/*
 * Pairs a data stream with a request so that one suspending call can consume the stream.
 */
package app.coroutine

import barcode.view.Request
import collector.RequestCollector
import stream.DataStream

class RequestJob(val flow: DataStream, val request: Request) {
    // Collects the flow into a collector bound to the request.
    suspend fun run() {
        // A new collector is built on every call to run.
        flow.collect(RequestCollector(1, request))
    }
}
