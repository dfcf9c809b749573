/*
 * Stand-in server for the app's remote hosts (*.example), which cannot be reached here. Used by
 * the tests and the start command only, never built into the app. It listens on the loopback
 * interface on a free port, and a URLStreamHandlerFactory sends every https://HOST/PATH?Q the app
 * opens to http://127.0.0.1:PORT/HOST/PATH?Q, so the app keeps its own URLs. Its answers come
 * from the files in stubs/data: routes.json names the documents, the catalogue and the update
 * document; any other path is a file under stubs/data/files/HOST/PATH, else 404.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.net.URLStreamHandler
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

object StubServer {
    private val data = File(System.getProperty("ctm.stub.data", "stubs/data"))
    private val overrides = ConcurrentHashMap<String, Pair<Int, String>>()
    private var server: HttpServer? = null

    /** Each request as HOST/PATH?QUERY, in arrival order. */
    val requests = CopyOnWriteArrayList<String>()

    @Synchronized
    fun start() {
        if (server != null) return
        val started = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        started.createContext("/") { exchange ->
            try {
                handle(exchange)
            } finally {
                exchange.close()
            }
        }
        started.executor = Executors.newCachedThreadPool { Thread(it, "stub-server").apply { isDaemon = true } }
        started.start()
        server = started
        val port = started.address.port
        URL.setURLStreamHandlerFactory { protocol -> if (protocol == "https") Redirect(port) else null }
    }

    /** Answers HOST/PATH (any query) with this status and body until reset. */
    fun override(route: String, status: Int, body: String) {
        overrides[route] = status to body
    }

    fun reset() {
        overrides.clear()
        requests.clear()
    }

    private class Redirect(private val port: Int) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            URL("http", InetAddress.getLoopbackAddress().hostAddress, port, "/" + url.host + url.file).openConnection()
    }

    private fun handle(exchange: HttpExchange) {
        val raw = exchange.requestURI.rawPath.removePrefix("/")
        val host = raw.substringBefore('/')
        val path = "/" + URLDecoder.decode(raw.substringAfter('/', ""), "UTF-8")
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        requests += host + path + (exchange.requestURI.rawQuery?.let { "?$it" } ?: "")
        overrides[host + path]?.let { (status, body) -> return send(exchange, status, body.toByteArray(), "application/json") }

        val routes = JSONObject(File(data, "routes.json").readText())
        val route = routes.keys().asSequence().firstOrNull { key ->
            key.substringBefore('?') == host + path &&
                key.substringAfter('?', "").split('&').filter { it.isNotEmpty() }.all { query[it.substringBefore('=')] == it.substringAfter('=') }
        }?.let { routes.getJSONObject(it) }
        val file = File(data, "files/$host$path")
        when {
            route?.has("file") == true -> send(exchange, 200, File(data, route.getString("file")).readBytes(), "application/json")
            route?.has("catalog") == true -> send(exchange, 200, catalog(route.getString("catalog"), query).toString().toByteArray(), "application/json")
            route?.has("update") == true -> send(exchange, 200, update(route.getString("update")).toString().toByteArray(), "application/json")
            file.isFile -> send(exchange, 200, file.readBytes(), contentType(file.name))
            else -> send(exchange, 404, """{"message":"No encontrado"}""".toByteArray(), "application/json")
        }
    }

    /**
     * The catalogue: every word of q in the title, brands, models or code; sorted by title; paged
     * by page and per_page, per_page capped by the data's maxPerPage.
     */
    private fun catalog(name: String, query: Map<String, String>): JSONObject {
        val doc = JSONObject(File(data, name).readText())
        val all = doc.getJSONArray("items").let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
        val words = query["q"].orEmpty().lowercase().split(' ').filter { it.isNotBlank() }
        val matching = all.filter { manual ->
            val text = (listOf(manual.optString("title"), manual.optString("code")) + names(manual, "brand") + names(manual, "model"))
                .joinToString(" ").lowercase()
            words.all { it in text }
        }.sortedBy { it.optString("title") }.let { if (query["order"] == "DESC") it.reversed() else it }
        val perPage = (query["per_page"]?.toIntOrNull() ?: 20).coerceIn(1, doc.optInt("maxPerPage", 100))
        val totalPages = maxOf(1, (matching.size + perPage - 1) / perPage)
        val page = (query["page"]?.toIntOrNull() ?: 1).coerceIn(1, totalPages)
        return JSONObject()
            .put("total", matching.size)
            .put("totalPages", totalPages)
            .put("page", page)
            .put("items", JSONArray(matching.drop((page - 1) * perPage).take(perPage)))
    }

    private fun names(manual: JSONObject, key: String): List<String> =
        manual.optJSONArray(key)?.let { array -> (0 until array.length()).map { array.optJSONObject(it)?.optString("name").orEmpty() } }.orEmpty()

    /** The update document, its SHA-256 worked out from the APK file it points at. */
    private fun update(name: String): JSONObject {
        val doc = JSONObject(File(data, name).readText())
        val apk = doc.getString("apkFile")
        val sha = MessageDigest.getInstance("SHA-256").digest(File(data, "files/$apk").readBytes()).joinToString("") { "%02x".format(it) }
        return JSONObject()
            .put("versionName", doc.getString("versionName"))
            .put("notes", doc.optString("notes"))
            .put("apkUrl", "https://$apk")
            .put("sha256", sha)
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.')) {
        "json" -> "application/json"
        "png" -> "image/png"
        "pdf" -> "application/pdf"
        "apk" -> "application/vnd.android.package-archive"
        "html" -> "text/html"
        else -> "application/octet-stream"
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray, type: String) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
