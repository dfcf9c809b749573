package ar.talmetec.tecnico

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import ar.talmetec.tecnico.content.AppContent
import ar.talmetec.tecnico.content.AppContentService
import ar.talmetec.tecnico.update.UpdateInfo
import ar.talmetec.tecnico.update.UpdateService
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    /**
     * Zero means the activity was not stopped, so onStart skips the re-lock check.
     */
    private var backgroundAt = 0L
    private var availableUpdate by mutableStateOf<UpdateInfo?>(null)
    private var updateBusy by mutableStateOf(false)
    private var updateMessage by mutableStateOf<String?>(null)
    private var appContent by mutableStateOf(AppContent.defaults())
    private var appLocked by mutableStateOf(false)
    private var pushTarget by mutableStateOf("")

    private var pushValue by mutableStateOf("")
    private var pushNonce by mutableStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cached content renders immediately. The network refresh replaces it later.
        appContent = AppContentService.loadCached(this)
        AppVisualRuntime.apply(AppearanceService.loadCached(this))
        // The lock is decided before composing, so the first frame never shows unlocked content.
        appLocked = AppSecurity.isPinEnabled(this)
        consumePushIntent(intent)
        setContent {
            MaterialTheme {
                if (appLocked) {
                    SecurityLockScreen(onUnlocked = { appLocked = false })
                } else {
                    CTMApp(
                        content = appContent,
                        availableUpdate = availableUpdate,
                        updateBusy = updateBusy,
                        updateMessage = updateMessage,
                        initialPushTarget = pushTarget,
                        initialPushValue = pushValue,
                        pushIntentNonce = pushNonce,
                        onPushIntentConsumed = {
                            pushTarget = ""
                            pushValue = ""
                        },
                        onCheckUpdate = { checkForUpdate(manual = true) },
                        onInstallUpdate = ::installUpdate,
                    )
                }
            }
        }
        checkForUpdate(manual = false)
        refreshContent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        consumePushIntent(intent)
    }

    private fun consumePushIntent(intent: Intent?) {
        val target =
            intent
                ?.getStringExtra("ctm_push_target")
                .orEmpty()
                .trim()
                .lowercase()
        // A blank target leaves any pending push state untouched.
        if (target.isBlank()) return
        pushTarget = target
        pushValue = intent?.getStringExtra("ctm_push_value").orEmpty().trim()
        // Changes on every accepted push, so repeating the same target and value still yields a
        // new nonce.
        pushNonce = System.currentTimeMillis()
        // Stripping the extras makes a later call with this same Intent return early instead of
        // replaying the push.
        intent?.removeExtra("ctm_push_target")
        intent?.removeExtra("ctm_push_value")
    }

    override fun onStart() {
        super.onStart()
        // Re-lock when the app comes back after at least a minute in the background.
        if (backgroundAt > 0L &&
            SystemClock.elapsedRealtime() - backgroundAt >= 60_000L &&
            AppSecurity.isPinEnabled(this)
        ) {
            appLocked = true
        }
        // Cleared so each stop is measured once.
        backgroundAt = 0L
    }

    override fun onStop() {
        // Rotation and other configuration changes do not start the background timer. The
        // monotonic clock ignores wall-clock changes.
        if (!isChangingConfigurations) backgroundAt = SystemClock.elapsedRealtime()
        super.onStop()
    }

    private fun refreshContent() {
        thread(name = "ctm-content-refresh") {
            AppContentService.refresh(this).onSuccess { refreshed ->
                runOnUiThread { appContent = refreshed }
            }
            // Runs after the content refresh on the same thread. On failure the cached appearance
            // stays.
            AppearanceService.refresh(this).onSuccess { refreshed ->
                runOnUiThread { AppVisualRuntime.apply(refreshed) }
            }
        }
    }

    private fun checkForUpdate(manual: Boolean) {
        // Skipped while an install runs, so its progress message is not overwritten.
        if (updateBusy) return
        if (manual) updateMessage = "Buscando actualizaciones…"
        thread(name = "ctm-update-check") {
            runCatching { UpdateService.check() }.onSuccess { info ->
                runOnUiThread {
                    availableUpdate = info
                    // Automatic checks only speak up when an update exists. Their failures stay
                    // silent.
                    updateMessage =
                        when {
                            info != null -> "Nueva versión ${info.versionName} disponible."
                            manual -> "Tenés la última versión disponible."
                            else -> null
                        }
                }
            }.onFailure {
                runOnUiThread {
                    if (manual) updateMessage = "No se pudo comprobar actualizaciones. Revisá tu conexión."
                }
            }
        }
    }

    private fun installUpdate(info: UpdateInfo) {
        if (updateBusy) return
        updateBusy = true
        updateMessage = "Descargando y verificando actualización…"
        thread(name = "ctm-update-download") {
            val result = UpdateService.downloadAndInstall(this, info)
            runOnUiThread {
                updateBusy = false
                // Falls back to a generic text when the exception has no message.
                updateMessage = result.fold(
                    onSuccess = { "Actualización verificada. Android abrirá el instalador." },
                    onFailure = { it.message ?: "No se pudo instalar la actualización." },
                )
            }
        }
    }
}
