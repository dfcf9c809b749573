/*
 * Maps image URLs, and URL plus description pairs, to display options parsed from a JSON string
 * kept in SharedPreferences. Each resolve call reloads the stored string and rebuilds both maps
 * when it differs from the last one seen. Indexing walks four screen sections, then notices, then
 * the library's manuals card and guides, registering each non-blank image URL. Lookup tries the
 * exact pair first, then the URL alone, then defaults.
 */
package ar.talmetec.tecnico.content

import android.content.Context
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

object ImageDisplayRegistry {
    private const val PREFS = "ctm_app_content"
    private const val KEY_JSON = "last_valid_json"

    private val byKey = ConcurrentHashMap<String, ImageDisplayOptions>()
    private val byUrl = ConcurrentHashMap<String, ImageDisplayOptions>()
    @Volatile private var cachedRaw: String? = null

    /**
     * Blank URLs return defaults without reading preferences. The description is trimmed the same
     * way register trims it, so " Frenos " matches an entry stored as "Frenos".
     */
    fun resolve(context: Context, url: String, contentDescription: String?): ImageDisplayOptions {
        if (url.isBlank()) return ImageDisplayOptions()
        refreshIfNeeded(context)
        val description = contentDescription.orEmpty().trim()
        return byKey[key(url, description)] ?: byUrl[url] ?: ImageDisplayOptions()
    }

    /**
     * Synchronized so concurrent refreshes cannot interleave their clear and rebuild steps.
     */
    @Synchronized
    private fun refreshIfNeeded(context: Context) {
        // A missing key becomes "", which differs from the initial null cachedRaw, so the first
        // call always passes the equality check below.
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_JSON, null)
            .orEmpty()

        if (raw == cachedRaw) return
        cachedRaw = raw
        byKey.clear()
        byUrl.clear()
        // Blank storage leaves both maps empty, so every lookup yields the default options.
        if (raw.isBlank()) return

        // Parse failures are swallowed; cachedRaw already holds the new string, so the same bad
        // JSON is not parsed again until it changes.
        runCatching { index(JSONObject(raw)) }
    }

    private fun index(root: JSONObject) {
        // Registration order decides the URL-only fallback: these screens, in this order, win over
        // notices and the library.
        listOf("home", "diagnostics", "workshop", "course").forEach { screenName ->
            indexItems(root.optJSONObject(screenName)?.optJSONArray("items"))
        }
        indexItems(root.optJSONArray("notices"))

        // Without a library object, indexing stops here.
        val library = root.optJSONObject("library") ?: return
        library.optJSONObject("manuals")?.let { manual ->
            register(
                url = manual.optString("cardImage"),
                contentDescription = manual.optString("cardTitle"),
                mode = manual.optString("cardImageMode", "auto"),
                fit = manual.optString("cardImageFit", "contain")
            )
        }

        // Without a guides array, indexing stops here.
        val guides = library.optJSONArray("guides") ?: return
        for (guideIndex in 0 until guides.length()) {
            val guide = guides.optJSONObject(guideIndex) ?: continue
            register(
                url = guide.optString("image"),
                contentDescription = guide.optString("title"),
                mode = guide.optString("imageMode", "auto"),
                fit = guide.optString("imageFit", "contain")
            )
            val items = guide.optJSONArray("items") ?: continue
            for (itemIndex in 0 until items.length()) {
                val item = items.optJSONObject(itemIndex) ?: continue
                val title = item.optString("title")
                register(
                    url = item.optString("image"),
                    contentDescription = title,
                    mode = item.optString("imageMode", "auto"),
                    fit = item.optString("imageFit", "contain")
                )
                // Library items register their detail image under the bare title, unlike
                // indexItems, which prefixes it.
                register(
                    url = item.optString("detailImage"),
                    contentDescription = title,
                    mode = item.optString("detailImageMode", "auto"),
                    fit = item.optString("detailImageFit", "contain")
                )
            }
        }
    }

    private fun indexItems(items: JSONArray?) {
        if (items == null) return

        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val title = item.optString("title")
            register(
                url = item.optString("image"),
                contentDescription = title,
                mode = item.optString("imageMode", "auto"),
                fit = item.optString("imageFit", "contain")
            )
            // The detail image's description is the title with a prefix: a title "Frenos" gives
            // "Imagen de Frenos".
            register(
                url = item.optString("detailImage"),
                contentDescription = "Imagen de $title",
                mode = item.optString("detailImageMode", "auto"),
                fit = item.optString("detailImageFit", "contain")
            )
        }
    }

    /**
     * For a repeated URL and description pair, the last registration overwrites the earlier one in
     * byKey.
     */
    private fun register(url: String, contentDescription: String, mode: String, fit: String) {
        val cleanUrl = url.trim()
        if (cleanUrl.isBlank()) return
        val options = ImageDisplayOptions(normalizeMode(mode), normalizeFit(fit))
        byKey[key(cleanUrl, contentDescription.trim())] = options
        // The first registration of a URL wins as the description-independent fallback.
        byUrl.putIfAbsent(cleanUrl, options)
    }

    /**
     * The NUL separator keeps URL and description apart, so the pairs ("ab", "c") and ("a", "bc")
     * map to different keys.
     */
    private fun key(url: String, contentDescription: String): String =
        "$url\u0000$contentDescription"

    /**
     * Matching ignores case: "Wide" becomes "wide", and an unknown value such as "tall" becomes
     * "auto".
     */
    private fun normalizeMode(value: String): String = when (value.lowercase()) {
        "banner",
        "square",
        "full",
        "wide",
        "portrait",
        "landscape" -> value.lowercase()
        else -> "auto"
    }

    /**
     * Only "cover", in any letter case, gives "cover"; everything else, including "", gives
     * "contain".
     */
    private fun normalizeFit(value: String): String =
        if (value.equals("cover", ignoreCase = true)) {
            "cover"
        } else {
            "contain"
        }
}
