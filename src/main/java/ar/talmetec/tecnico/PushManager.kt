/*
 * Sets up push notifications from a config that is fetched over HTTP, cached as JSON in private
 * preferences, and used to build the default Firebase app by hand before subscribing to one
 * messaging topic. bootstrap acts first on the cached copy, so startup does not wait on the
 * network. A background thread then fetches a fresh config, stores it and repeats the same
 * init-and-subscribe step. The user's opt-in flag and a consent-asked flag live in the same
 * preferences file. Errors from fetching, parsing and Firebase calls are swallowed, and the cached
 * state stays as it was.
 */
package ar.talmetec.tecnico

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread
import org.json.JSONException
import org.json.JSONObject

object PushManager {
    private const val PREFS = "ctm_push"
    private const val KEY_CONFIG = "config_json"
    private const val KEY_OPT_IN = "opt_in"
    private const val KEY_CONSENT_ASKED = "consent_asked"

    /**
     * The cached path runs synchronously and the network path runs on a new thread. A failed fetch
     * is dropped, so the last cached config stays in effect.
     */
    fun bootstrap(context: Context) {
        initializeCached(context)

        thread(name = "ctm-push-config") {
            runCatching { fetchConfig() }
                .onSuccess { config ->
                    applyRemoteConfig(context.applicationContext, config)
                }
        }
    }

    fun initializeCached(context: Context): Boolean {
        val config = loadCachedConfig(context)
        if (!config.ready) return false

        val appContext = context.applicationContext
        val initialized = initializeFirebase(appContext, config)
        // Subscribing needs both a working Firebase app and the user's opt-in. The init result is
        // returned even when subscribing is skipped.
        if (initialized && isOptedIn(context)) {
            subscribe(appContext, config)
        }

        return initialized
    }

    fun isOptedIn(context: Context): Boolean {
        // An unset flag counts as opted in, so users who were never asked still get the topic.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_OPT_IN, true)
    }

    fun hasAskedConsent(context: Context): Boolean {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_CONSENT_ASKED, false)
    }

    fun markConsentAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_CONSENT_ASKED, true)
            .apply()
    }

    /**
     * Either choice also records that consent was asked, so hasAskedConsent returns true
     * afterwards.
     */
    fun setOptIn(context: Context, enabled: Boolean) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_OPT_IN, enabled)
            .putBoolean(KEY_CONSENT_ASKED, true)
            .apply()

        val config = loadCachedConfig(appContext)
        // Without a ready cached config nothing reaches Firebase now. The saved flag is read later
        // by initializeCached or applyRemoteConfig.
        if (!config.ready || !initializeFirebase(appContext, config)) return

        if (enabled) {
            subscribe(appContext, config)
        } else {
            unsubscribe(config)
        }
    }

    fun loadCachedConfig(context: Context): CTMPushConfig {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_CONFIG, null)
            ?: return CTMPushConfig()

        // Missing and malformed JSON both fall back to a default-constructed config, which callers
        // test through ready.
        return runCatching { parseConfig(JSONObject(raw)) }.getOrElse {
            CTMPushConfig()
        }
    }

    /**
     * This runs on the fetch thread. The config is persisted before Firebase is touched, so the
     * next launch's cached path sees it even if init fails here.
     */
    private fun applyRemoteConfig(context: Context, config: CTMPushConfig) {
        // These keys match the ones parseConfig reads, so the stored JSON parses back to the same
        // trimmed values.
        val json = JSONObject().apply {
            put("enabled", config.enabled)
            put("projectId", config.projectId)
            put("applicationId", config.applicationId)
            put("apiKey", config.apiKey)
            put("senderId", config.senderId)
            put("topic", config.topic)
            put("channelId", config.channelId)
            put("channelName", config.channelName)
            put("channelDescription", config.channelDescription)
        }

        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_CONFIG, json.toString())
            .apply()

        if (config.ready && initializeFirebase(context, config) && isOptedIn(context)) {
            subscribe(context, config)
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun fetchConfig(): CTMPushConfig {
        val endpoint = "https://tienda.example/wp-json/ctm-app/v1/push-config"
        if (endpoint.isBlank()) throw IllegalArgumentException("Push no configurado")

        val conn = URL(endpoint).openConnection() as HttpURLConnection

        try {
            conn.apply {
                instanceFollowRedirects = true
                connectTimeout = 7000
                readTimeout = 7000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "CTM-Tecnico/0.4.3 Android")
            }
            val code = conn.responseCode
            // Any non-2xx status throws, and bootstrap catches it, so the cache is not
            // overwritten.
            if (code !in 200..299) throw IllegalStateException("No se pudo consultar Firebase")
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            return parseConfig(JSONObject(body))
        } finally {
            // This runs after success and after every throw.
            conn.disconnect()
        }
    }

    private fun parseConfig(json: JSONObject): CTMPushConfig {
        // optString's fallback covers only a missing key, while ifBlank also replaces values that
        // are present but blank. For example, "topic": "  " trims to "" and becomes ctm_general.
        // channelDescription has no ifBlank, so a blank value stays empty.
        return CTMPushConfig(
            enabled = json.optBoolean("enabled", false),
            projectId = json.optString("projectId").trim(),
            applicationId = json.optString("applicationId").trim(),
            apiKey = json.optString("apiKey").trim(),
            senderId = json.optString("senderId").trim(),
            topic = json.optString("topic", "ctm_general").trim().ifBlank { "ctm_general" },
            channelId = json.optString("channelId", "ctm_updates").trim().ifBlank { "ctm_updates" },
            channelName = json.optString("channelName", "Novedades CTM").trim().ifBlank { "Novedades CTM" },
            channelDescription = json.optString("channelDescription", "Actualizaciones, novedades y promociones de CTM.").trim(),
        )
    }

    /**
     * Any Firebase error yields false instead of propagating.
     */
    private fun initializeFirebase(context: Context, config: CTMPushConfig): Boolean {
        if (!config.ready) return false

        return runCatching {
            // Reuse the default app only when it was built for the same application id; otherwise rebuild it.
            val existing = FirebaseApp.getApps(context).firstOrNull { it.name == FirebaseApp.DEFAULT_APP_NAME }
            // runCatching is inline, so this return leaves initializeFirebase itself. A default
            // app with the same application id is reused without rebuilding.
            if (existing != null && existing.options.applicationId == config.applicationId) return true
            // A default app built for another application id is deleted so initializeApp can
            // register a new one under the default name.
            existing?.delete()

            val options = FirebaseOptions.Builder()
                .setApplicationId(config.applicationId)
                .setApiKey(config.apiKey)
                .setProjectId(config.projectId)
                .setGcmSenderId(config.senderId)
                .build()

            FirebaseApp.initializeApp(context, options) != null
        }.getOrDefault(false)
    }

    private fun subscribe(context: Context, config: CTMPushConfig) {
        runCatching {
            // Calling initializeFirebase again is cheap when the default app already matches,
            // since it returns at the reuse check.
            if (initializeFirebase(context, config)) {
                FirebaseMessaging.getInstance().subscribeToTopic(config.topic)
            }
        }
    }

    private fun unsubscribe(config: CTMPushConfig) {
        runCatching {
            // This relies on the caller having initialized Firebase already, as setOptIn does.
            // Errors are ignored.
            FirebaseMessaging.getInstance().unsubscribeFromTopic(config.topic)
        }
    }
}
