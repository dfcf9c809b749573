/*
 * Provides the app's display content (navigation, screen sections, library and notices) from a
 * remote JSON endpoint, backed by a cached copy in SharedPreferences and by the built-in defaults.
 * refresh downloads the JSON, parses it and only then stores the raw text. loadCached later runs
 * that stored text through the same parse, falling back to defaults when nothing is stored or
 * parsing throws. Parsing is lenient: each helper takes the matching default and uses it for
 * missing objects or blank strings, and skips entries that have no usable text.
 */
package ar.talmetec.tecnico.content

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object AppContentService {
    private const val PREFS = "ctm_app_content"
    /**
     * Holds the raw response text rather than the parsed model, so any change to parse also
     * applies to cached data on the next loadCached.
     */
    private const val KEY_JSON = "last_valid_json"
    private const val CONTENT_URL = "https://app-content.example/wp-json/ctm-app/v1/content"

    fun loadCached(context: Context): AppContent {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_JSON, null)
        if (saved != null) {
            // getOrNull is null only when the JSONObject constructor or parse throws; in that case
            // execution falls through to the defaults.
            val parsed = runCatching { parse(JSONObject(saved)) }.getOrNull()
            if (parsed != null) return parsed
        }
        return AppContent.defaults()
    }

    /**
     * The whole body runs inside runCatching, so network errors, a non-2xx status and malformed
     * JSON all come back as Result.failure and leave the cache untouched. The I/O is blocking, so
     * on Android this must be called off the main thread.
     */
    fun refresh(context: Context): Result<AppContent> = runCatching {
        // require throws IllegalArgumentException here, which becomes a failure result rather than
        // escaping to the caller.
        require(CONTENT_URL.isNotBlank()) { "Contenido remoto no configurado" }
        val connection = URL(CONTENT_URL).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 7000
            connection.readTimeout = 7000
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "CTM-Tecnico/0.4.3")
            // Reading responseCode is what sends the request and waits for the status line.
            val code = connection.responseCode
            // Any status outside 2xx fails, including redirects or 304 that HttpURLConnection did
            // not follow.
            if (code !in 200..299) error("No se pudo actualizar el contenido")
            val raw = connection.inputStream.bufferedReader().use { it.readText() }
            // Parsing happens before saving, so text that is not a JSON object never reaches the
            // cache. Valid JSON with an unexpected shape still parses to defaults and is saved.
            val parsed = parse(JSONObject(raw))
            // apply writes asynchronously; the parsed value is returned without waiting for the
            // write to finish.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_JSON, raw).apply()
            parsed
        } finally {
            // Runs on both the success and the failure path, so the connection is released even
            // when parsing throws.
            connection.disconnect()
        }
    }

    private fun parse(json: JSONObject): AppContent {
        // The defaults are built once per parse, and every nested helper receives its matching
        // piece as a fallback.
        val fallback = AppContent.defaults()
        return AppContent(
            revision = json.optInt("revision", fallback.revision),
            updatedAt = json.optString("updatedAt", fallback.updatedAt),
            navigation = parseNavigation(json.optJSONObject("navigation"), fallback.navigation),
            home = parseSection(json.optJSONObject("home"), fallback.home),
            diagnostics = parseSection(json.optJSONObject("diagnostics"), fallback.diagnostics),
            library = parseLibrary(json.optJSONObject("library"), fallback.library),
            workshop = parseSection(json.optJSONObject("workshop"), fallback.workshop),
            course = parseSection(json.optJSONObject("course"), fallback.course),
            notices = parseItems(json.optJSONArray("notices"), fallback.notices)
        )
    }

    /**
     * optString returns an empty string for a missing key, so ifBlank treats a missing value and a
     * whitespace-only value the same way. Non-blank values are kept untrimmed.
     */
    private fun parseSection(json: JSONObject?, fallback: ContentSection): ContentSection {
        if (json == null) return fallback
        return ContentSection(
            title = json.optString("title").ifBlank { fallback.title },
            intro = json.optString("intro").ifBlank { fallback.intro },
            items = parseItems(json.optJSONArray("items"), fallback.items)
        )
    }


    private fun parseNavigation(json: JSONObject?, fallback: NavigationConfig): NavigationConfig {
        if (json == null) return fallback
        val itemsJson = json.optJSONArray("items") ?: return fallback
        // Keys are trimmed and lowercased before this check, so " Library " matches while unknown
        // keys are dropped.
        val allowed = setOf("home", "diagnostic", "library", "workshop", "account")
        val parsed = mutableListOf<NavigationItemConfig>()
        for (i in 0 until itemsJson.length()) {
            val item = itemsJson.optJSONObject(i) ?: continue
            val key = item.optString("key").trim().lowercase()
            if (key !in allowed) continue
            // Label, icon and order fall back to the default entry with the same key when the
            // remote value is blank or missing.
            val fallbackItem = fallback.items.firstOrNull { it.key == key }
            // The order comes from the remote value, else the default entry, else the array
            // position. For example, the third array entry (i = 2) with neither gets 30. An item
            // is visible unless it explicitly says false.
            parsed += NavigationItemConfig(
                key = key,
                label = item.optString("label").trim().ifBlank { fallbackItem?.label ?: key },
                icon = item.optString("icon").trim().lowercase().ifBlank { fallbackItem?.icon ?: "home" },
                visible = if (item.has("visible")) item.optBoolean("visible", true) else true,
                order = item.optInt("order", fallbackItem?.order ?: (i + 1) * 10)
            )
        }
        // A list with no acceptable entries discards the whole remote navigation block.
        if (parsed.isEmpty()) return fallback
        // Items missing from the remote list keep their fallback configuration.
        val parsedKeys = parsed.map { it.key }.toSet()
        // Remote entries come first, followed by default entries whose keys did not appear
        // remotely.
        val complete = parsed + fallback.items.filter { it.key !in parsedKeys }
        // sortedBy is stable, so entries with equal order keep the remote-first arrangement.
        return NavigationConfig(complete.sortedBy { it.order })
    }

    private fun parseLibrary(json: JSONObject?, fallback: LibrarySection): LibrarySection {
        if (json == null) return fallback
        // When either nested object is absent, orEmpty turns every field blank, so all of them
        // take their defaults.
        val manualsJson = json.optJSONObject("manuals")
        val uiJson = json.optJSONObject("ui")
        return LibrarySection(
            title = json.optString("title").ifBlank { fallback.title },
            intro = json.optString("intro").ifBlank { fallback.intro },
            manuals = LibraryManualsConfig(
                cardTitle = manualsJson?.optString("cardTitle").orEmpty().ifBlank { fallback.manuals.cardTitle },
                cardText = manualsJson?.optString("cardText").orEmpty().ifBlank { fallback.manuals.cardText },
                cardBadge = manualsJson?.optString("cardBadge").orEmpty().ifBlank { fallback.manuals.cardBadge },
                cardImage = manualsJson?.optString("cardImage").orEmpty().trim(),
                button = manualsJson?.optString("button").orEmpty().ifBlank { fallback.manuals.button },
                screenTitle = manualsJson?.optString("screenTitle").orEmpty().ifBlank { fallback.manuals.screenTitle },
                screenIntro = manualsJson?.optString("screenIntro").orEmpty().ifBlank { fallback.manuals.screenIntro },
                searchKicker = manualsJson?.optString("searchKicker").orEmpty().ifBlank { fallback.manuals.searchKicker },
                searchTitle = manualsJson?.optString("searchTitle").orEmpty().ifBlank { fallback.manuals.searchTitle },
                searchPlaceholder = manualsJson?.optString("searchPlaceholder").orEmpty().ifBlank { fallback.manuals.searchPlaceholder },
                searchButton = manualsJson?.optString("searchButton").orEmpty().ifBlank { fallback.manuals.searchButton },
                allButton = manualsJson?.optString("allButton").orEmpty().ifBlank { fallback.manuals.allButton }
            ),
            ui = LibraryUiConfig(
                guidesTitle = uiJson?.optString("guidesTitle").orEmpty().ifBlank { fallback.ui.guidesTitle },
                guidesIntro = uiJson?.optString("guidesIntro").orEmpty().ifBlank { fallback.ui.guidesIntro },
                openGuideText = uiJson?.optString("openGuideText").orEmpty().ifBlank { fallback.ui.openGuideText },
                openItemText = uiJson?.optString("openItemText").orEmpty().ifBlank { fallback.ui.openItemText },
                backToLibraryText = uiJson?.optString("backToLibraryText").orEmpty().ifBlank { fallback.ui.backToLibraryText },
                backToGuideText = uiJson?.optString("backToGuideText").orEmpty().ifBlank { fallback.ui.backToGuideText }
            ),
            guides = parseLibraryGuides(json.optJSONArray("guides"), fallback.guides)
        )
    }

    /**
     * A missing array keeps the default guides. A present array replaces them entirely, even when
     * it is empty or every entry is skipped.
     */
    private fun parseLibraryGuides(array: JSONArray?, fallback: List<LibraryGuide>): List<LibraryGuide> {
        if (array == null) return fallback
        val parsed = mutableListOf<LibraryGuide>()
        for (i in 0 until array.length()) {
            val guide = array.optJSONObject(i) ?: continue
            val title = guide.optString("title").trim()
            val text = guide.optString("text").trim()
            // A guide survives when it has a title or a text; badge, button and image may stay
            // empty because they have no default.
            if (title.isBlank() && text.isBlank()) continue
            parsed += LibraryGuide(
                title = title,
                text = text,
                badge = guide.optString("badge").trim(),
                button = guide.optString("button").trim(),
                imageUrl = guide.optString("image").trim(),
                items = parseLibraryGuideItems(guide.optJSONArray("items"))
            )
        }
        return parsed
    }

    /**
     * There is no fallback list here; a missing "items" array yields an empty list.
     */
    private fun parseLibraryGuideItems(array: JSONArray?): List<LibraryGuideItem> {
        if (array == null) return emptyList()
        val parsed = mutableListOf<LibraryGuideItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val title = item.optString("title").trim()
            val text = item.optString("text").trim()
            val detail = item.optString("detail").trim()
            // An item is dropped only when title, text and detail are all blank.
            if (title.isBlank() && text.isBlank() && detail.isBlank()) continue
            parsed += LibraryGuideItem(
                title = title,
                text = text,
                badge = item.optString("badge").trim(),
                button = item.optString("button").trim(),
                imageUrl = item.optString("image").trim(),
                detail = detail,
                detailImageUrl = item.optString("detailImage").trim()
            )
        }
        return parsed
    }

    /**
     * "notices": [] yields no notices, whereas omitting the key keeps the default list; the same
     * rule applies to section items.
     */
    private fun parseItems(array: JSONArray?, fallback: List<ContentItem>): List<ContentItem> {
        if (array == null) return fallback
        val parsed = mutableListOf<ContentItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val title = item.optString("title").trim()
            val text = item.optString("text").trim()
            if (title.isBlank() && text.isBlank()) continue
            // The JSON keys "url" and "poster" feed targetUrl and posterUrl. The action is
            // lowercased for matching. autoplay defaults to false and controls to true when absent
            // or not boolean-convertible.
            parsed += ContentItem(
                title = title,
                text = text,
                badge = item.optString("badge").trim(),
                action = item.optString("action").trim().lowercase(),
                targetUrl = item.optString("url").trim(),
                posterUrl = item.optString("poster").trim(),
                autoplay = item.optBoolean("autoplay", false),
                controls = item.optBoolean("controls", true),
                detail = item.optString("detail").trim(),
                imageUrl = item.optString("image").trim(),
                detailImageUrl = item.optString("detailImage").trim()
            )
        }
        return parsed
    }
}
