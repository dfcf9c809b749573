/*
 * Queries a remote manuals catalogue over HTTP and turns its JSON into a ManualsResult. search
 * tries the primary endpoint and then each fallback in order, returning the first parsed response
 * and otherwise rethrowing the last failure. searchEndpoint builds the query string and reads the
 * body with fixed timeouts. It turns HTTP errors, empty bodies and missing item lists into
 * IOExceptions and maps each item object to an LmqManual.
 */
package ar.talmetec.tecnico

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

object ManualsService {
    private const val PRIMARY_ENDPOINT = "https://www.manuals-catalog.example/wp-json/lmq-manuales/v1/manuales"

    fun search(query: String, page: Int, perPage: Int = 20): ManualsResult {
        // Primary endpoint first, then the fallbacks, without duplicates
        val endpoints = buildList {
            if (PRIMARY_ENDPOINT.isNotBlank()) {
                add(PRIMARY_ENDPOINT)
            }
            addAll(fallbackEndpoints)
        }.distinct()

        var lastError: Throwable? = null

        // The return inside runCatching leaves search with the first endpoint that yields a
        // result; a failure only records the error and moves on, so the thrown error is the last
        // endpoint's.
        for (endpoint in endpoints) {
            runCatching {
                return searchEndpoint(endpoint, query, page, perPage)
            }.onFailure { lastError = it }
        }

        throw lastError ?: IOException("No se encontró una ruta disponible para el catálogo")
    }

    private fun searchEndpoint(
        endpoint: String,
        query: String,
        page: Int,
        perPage: Int
    ): ManualsResult {
        // Endpoints that already carry a query string, like the fallbacks, get their parameters
        // after "&".
        val separator = if (endpoint.contains("?")) "&" else "?"
        // Page is raised to at least 1 and per_page kept within 1..48, so page 0 is sent as 1 and
        // 100 per page as 48; results are always sorted by title ascending.
        val url = endpoint +
            separator +
            "q=" + URLEncoder.encode(query, "UTF-8") +
            "&page=" + page.coerceAtLeast(1) +
            "&per_page=" + perPage.coerceIn(1, 48) +
            "&sortby=title&order=ASC"

        val connection = URL(url).openConnection() as HttpURLConnection

        try {
            connection.apply {
                instanceFollowRedirects = true
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "CTM-Tecnico/0.4.3 Android")
                setRequestProperty("Cache-Control", "no-cache")
            }

            val status = connection.responseCode
            // Error responses are read from errorStream, which can be null; the body then becomes
            // empty.
            val stream = if (status in 200..299) {
                connection.inputStream
            } else {
                connection.errorStream
            }

            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()

            if (status !in 200..299) {
                // Use the server's "message" field when the error body is JSON
                val message = runCatching {
                    JSONObject(body).optString("message")
                }.getOrNull().orEmpty()

                // E.g. a 404 with a JSON message gives "HTTP 404: <message>", and a non-JSON body
                // just "HTTP 404".
                throw IOException("HTTP $status" + if (message.isNotBlank()) ": $message" else "")
            }

            if (body.isBlank()) {
                throw IOException("El servidor respondió sin datos")
            }

            val json = JSONObject(body)
            // optJSONArray gives null when "items" is missing or not an array, which is treated as
            // a malformed response.
            val itemsJson = json.optJSONArray("items")
                ?: throw IOException("La respuesta del catálogo no contiene manuales")

            val items = buildList {
                for (index in 0 until itemsJson.length()) {
                    // Non-object entries are skipped rather than failing the whole page.
                    val item = itemsJson.optJSONObject(index) ?: continue

                    add(
                        LmqManual(
                            title = item.optString("title").trim(),
                            brands = item.optJSONArray("brand").names(),
                            models = item.optJSONArray("model").names(),
                            language = item.optString("language").trim(),
                            pages = item.optInt("pages"),
                            year = item.optInt("year"),
                            code = item.optString("code").trim(),
                            hasFile = item.optBoolean("hasFile", false),
                            viewUrl = item.optString("viewUrl").trim(),
                            downloadUrl = item.optString("downloadUrl").trim(),
                            views = item.optInt("views"),
                            downloads = item.optInt("downloads")
                        )
                    )
                }
            }

            // Missing fields fall back to the item count, one page and the requested page;
            // totalPages and page are at least 1, so a response without totalPages hides the
            // catalogue pager.
            return ManualsResult(
                total = json.optInt("total", items.size),
                totalPages = json.optInt("totalPages", 1).coerceAtLeast(1),
                page = json.optInt("page", page).coerceAtLeast(1),
                items = items
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Collects the trimmed "name" of each object in a brand or model array, skipping non-objects
     * and blank names; a missing array gives an empty list.
     */
    private fun JSONArray?.names(): List<String> {
        if (this == null) return emptyList()

        return buildList {
            for (index in 0 until length()) {
                val value = optJSONObject(index)?.optString("name")?.trim().orEmpty()
                if (value.isNotBlank()) add(value)
            }
        }
    }

    /**
     * Tried after the primary endpoint, in this order.
     */
    private val fallbackEndpoints = listOf(
        "https://www.manuals-catalog.example/?lmq_ctm_api=manuales",
        "https://www.manuals-catalog.example/wp-admin/admin-ajax.php?action=lmq_um_ctm_manuals",
        "https://manuals-catalog.example/?lmq_ctm_api=manuales"
    )
}
