/*
 * Stand-in for the CDP backend (cannot be had): a small HTTP server serving the endpoints the
 * SDK's Fenvalor*Api interfaces declare, under the paths RetrofitClientInstance gives each service.
 * It stores tracked events, delivery requests, identified tokens (one uid each) and tracking-link clicks, holds the inbox messages
 * (read/delete state, labels, unread counts), reader segments and media templates of a seed file,
 * and answers from what it holds; the images beside the seed (images/) are served as they are. Start: see the README ("CDP stand-in server").
 */
package com.fenvalor.server

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class CdpServer(private val seedFile: File, port: Int = 8089) {
    private val seed = JsonParser.parseString(seedFile.readText()).asJsonObject
    private val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    val messages: List<JsonObject> = seed.getAsJsonArray("messages").map { it.asJsonObject }
    val events = CopyOnWriteArrayList<JsonObject>()
    val deliveries = CopyOnWriteArrayList<JsonObject>()
    private val identified = HashMap<String, String>()
    val clicks = CopyOnWriteArrayList<String>()
    val templateViews = CopyOnWriteArrayList<JsonObject>()
    val url: String get() = "http://localhost:${server.address.port}/"

    init {
        server.createContext("/images/") { exchange ->
            val image = File(seedFile.parentFile, exchange.requestURI.path.removePrefix("/"))
            exchange.sendResponseHeaders(if (image.isFile) 200 else 404, if (image.isFile) image.length() else -1)
            exchange.responseBody.use { if (image.isFile) image.inputStream().copyTo(it) }
        }
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
            val path = exchange.requestURI.path
            val (status, answer) = synchronized(this) { route(exchange.requestMethod, path, json) }
            val bytes = Gson().toJson(answer).toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start() }
    fun stop() = server.stop(0)

    private fun data(value: Any) = 200 to JsonObject().apply { add("data", Gson().toJsonTree(value)) }
    private val notFound = 404 to JsonObject().apply { addProperty("error", "not found") }

    private fun visible(message: JsonObject) = message.get("status").asString != DELETED

    private fun route(method: String, path: String, json: JsonObject): Pair<Int, JsonObject> {
        val inbox = "/inbox/access/api/app-inbox/message"
        return when {
            path.endsWith("/data/event") -> {
                events.add(json); 200 to JsonObject().apply { addProperty("status", "ok") }
            }
            path.endsWith("/delivery/interaction/v2") -> {
                deliveries.add(json)
                val screen = json.getAsJsonObject("extra")?.get("screen_name")?.asString
                data(templates().filter { it.get("event").asString == json.get("en")?.asString && it.get("screen")?.asString in listOf(null, screen) })
            }
            path.endsWith("/media-template/info") -> template(json)?.let { data(it) } ?: notFound
            path.endsWith("/media-template/view-info") -> template(json)?.let { template ->
                templateViews.add(json)
                val story = template.get("storyId").asString
                data(mapOf("content" to template.getAsJsonObject("content"), "trackingUrls" to mapOf("impression" to "${url}track/view-$story")))
            } ?: notFound
            path.endsWith("/delivery/interaction/app") -> media(json)
            path.startsWith("/analytic/thestar/customer/") -> segment(path.substringAfterLast('/'))
            path == "/api/app/identify" -> {
                data(mapOf("uid" to identified.getOrPut(json.get("identifier").asString) { UUID.randomUUID().toString() }))
            }
            path.startsWith("/track/") -> {
                clicks.add(path.removePrefix("/track/")); data("ok")
            }
            path == "$inbox/performance" -> data(list(json))
            path == "/inbox/access/api/app-inbox/catalog/performance" -> data(seed.getAsJsonArray("catalogs"))
            path == "$inbox/count-unread" -> data(messages.count { it.get("status").asString == UNREAD })
            path == "$inbox/mark-all-as-read" -> {
                messages.filter { it.get("status").asString == UNREAD }.forEach { it.addProperty("status", READ) }
                data("ok")
            }
            path == inbox && method == "PUT" -> {
                val ids = json.getAsJsonArray("ids").map { it.asString }
                messages.filter { it.get("item_id").asString in ids }.forEach { it.addProperty("status", json.get("status").asString) }
                data("ok")
            }
            path.startsWith("$inbox/") -> messages.firstOrNull { visible(it) && it.get("item_id").asString == path.substringAfterLast('/') }
                ?.let { data(withTracking(it)) } ?: notFound
            else -> notFound
        }
    }

    private fun templates() = seed.getAsJsonArray("templates").map { it.asJsonObject }

    /** The template of the story a media-template request selected. */
    private fun template(json: JsonObject) = templates().firstOrNull { it.get("storyId").asString == json.get("selected_story_id")?.asString }

    /** The visible messages in the asked catalogs (all when none is asked), page by page from 1. */
    private fun list(json: JsonObject): List<JsonObject> {
        val catalogs = json.getAsJsonArray("catalogs")?.map { it.asString }.orEmpty()
        val limit = json.get("limit").asInt
        val page = maxOf(json.get("page").asInt, 1)
        return messages.filter(::visible)
            .filter { message -> catalogs.isEmpty() || message.getAsJsonArray("catalog_ids").any { it.asString in catalogs } }
            .drop((page - 1) * limit).take(limit).map(::withTracking)
    }

    private fun withTracking(message: JsonObject) = message.deepCopy().apply { addProperty("tracking_url", "${url}track/${get("item_id").asString}") }

    /** A reader's segment from the seed, with the events held today that name the reader as customer. */
    private fun segment(readerId: String): Pair<Int, JsonObject> {
        val segment = seed.getAsJsonObject("segments").get(readerId)?.asJsonObject ?: return notFound
        val read = events.count { it.getAsJsonObject("dims")?.getAsJsonObject("customers")?.get("customer_id")?.asString == readerId }
        return 200 to segment.deepCopy().apply { addProperty("customerId", readerId); addProperty("totalReadToday", read) }
    }

    /** The media template of the asked story, or of the first story held. */
    private fun media(json: JsonObject): Pair<Int, JsonObject> {
        deliveries.add(json)
        val stories = seed.getAsJsonObject("media")
        val storyId = json.get("story_id")?.asString ?: stories.keySet().first()
        val story = stories.get(storyId)?.asJsonObject ?: return 200 to JsonObject().apply { addProperty("status", false) }
        return 200 to story.deepCopy().apply {
            addProperty("status", true); addProperty("storyId", storyId.toInt())
            addProperty("serverName", "cdp-stand-in"); addProperty("serverIP", "localhost")
        }
    }

    companion object {
        const val UNREAD = "1"
        const val READ = "2"
        const val DELETED = "3"

        /** Runs the stand-in: args are the seed file and the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = CdpServer(File(args.getOrElse(0) { "stubs/com/fenvalor/server/cdp-seed.json" }), args.getOrElse(1) { "8089" }.toInt()).start()
            println("CDP stand-in listening on ${server.url}")
        }
    }
}
