package ar.talmetec.tecnico

import android.content.Intent
import android.net.Uri
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import ar.talmetec.tecnico.content.AppContent
import ar.talmetec.tecnico.update.UpdateInfo

/**
 * 60,000 ms is 60 seconds.
 */
private const val PIN_RELOCK_AFTER_MS = 60_000L

/**
 * These are getters, so each read returns the current AppVisualRuntime value.
 */
private val CTMRed: Color
    get() = AppVisualRuntime.accent
private val CTMDark: Color
    get() = AppVisualRuntime.cardTitle
private val CTMPanel: Color
    get() = AppVisualRuntime.headerBackground
private val CTMSoft: Color
    get() = AppVisualRuntime.background
private val CTMText: Color
    get() = AppVisualRuntime.bodyText

/**
 * Keys are matched case-insensitively, and an unknown key yields null, which removes that item
 * from the bar.
 */
private fun navigationScreen(key: String): Screen? = when (key.lowercase()) {
    "home" -> Screen.HOME
    "workshop" -> Screen.WORKSHOP
    "diagnostic" -> Screen.DIAGNOSTIC
    "account" -> Screen.ACCOUNT
    "library" -> Screen.LIBRARY
    else -> null
}

/**
 * An unrecognised icon key falls back to the home icon instead of failing.
 */
private fun navigationIcon(key: String): ImageVector = when (key.lowercase()) {
    "home" -> Icons.Filled.Home
    "build" -> Icons.Filled.Build
    "account" -> Icons.Filled.AccountCircle
    "book" -> Icons.Filled.MenuBook
    "camera" -> Icons.Filled.CameraAlt
    "info" -> Icons.Filled.Info
    "list" -> Icons.Filled.List
    "favorite" -> Icons.Filled.Favorite
    "settings" -> Icons.Filled.Settings
    "school" -> Icons.Filled.School
    "search" -> Icons.Filled.Search
    else -> Icons.Filled.Home
}

@Composable
private fun CTMApp(
    appContent: AppContent,
    availableUpdate: UpdateInfo?,
    updateBusy: Boolean,
    updateMessage: String,
    pushTarget: String,
    pushValue: String,
    pushNonce: Long,
    onPushConsumed: () -> Unit,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: (UpdateInfo) -> Unit
) {
    var screen by remember { mutableStateOf(Screen.HOME) }
    var campusUrl by remember { mutableStateOf("https://campus.example/acceso-alumnos/") }
    var campusTitle by remember { mutableStateOf("Campus Técnico") }
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingScreen by remember { mutableStateOf<Screen?>(null) }
    var unlockedAt by remember { mutableStateOf<Long?>(null) }
    var previousScreen by remember { mutableStateOf(Screen.HOME) }
    var libraryLaunchTarget by remember { mutableStateOf("") }
    var libraryLaunchValue by remember { mutableStateOf("") }
    val context = LocalContext.current

    fun openCampus(url: String, title: String) {
        campusUrl = url
        campusTitle = title
        screen = Screen.COURSE
    }

    // A new push nonce routes the app to the pushed target once, then reports it as consumed.
    LaunchedEffect(pushNonce) {
        // A zero nonce means no push has arrived, so nothing is routed and nothing is reported as
        // consumed. A blank target is skipped the same way.
        if (pushNonce == 0L || pushTarget.isBlank()) return@LaunchedEffect
        when (pushTarget) {
            "campus" -> openCampus("https://campus.example/acceso-alumnos/", "Campus Técnico")
            "account" -> screen = Screen.ACCOUNT
            "diagnostic" -> screen = Screen.DIAGNOSTIC
            "home" -> screen = Screen.HOME
            "course" -> screen = Screen.COURSE
            "workshop" -> screen = Screen.WORKSHOP
            "library" -> {
                // Clears any earlier "manuals" or "guide" launch target so a plain library push
                // opens the library's default view.
                libraryLaunchTarget = ""
                libraryLaunchValue = ""
                screen = Screen.LIBRARY
            }
            "manuals" -> {
                libraryLaunchTarget = "manuals"
                libraryLaunchValue = ""
                screen = Screen.LIBRARY
            }
            "guide" -> {
                libraryLaunchTarget = "guide"
                libraryLaunchValue = pushValue
                screen = Screen.LIBRARY
            }
            "url" -> {
                if (pushValue.isNotBlank()) {
                    // A launch that throws, for example when no app handles the URI, is swallowed
                    // so the push is still consumed.
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pushValue)))
                    }
                }
            }
        }
        // This runs for unknown targets and for failed URL launches too, so every push with a
        // nonzero nonce and a non-blank target is acknowledged exactly once.
        onPushConsumed()
    }

    // Items whose key has no matching screen are dropped. The rest are shown in ascending order.
    val visualBottomItems = appContent.navigation.items
        .filter { it.visible }
        .sortedBy { it.order }
        .mapNotNull { item ->
            navigationScreen(item.key)?.let { destination ->
                BottomItem(destination, item.label, navigationIcon(item.icon))
            }
        }

    // This fallback applies when no visible item maps to a known screen, not only when the item
    // list is empty.
    val bottomItems = visualBottomItems.ifEmpty {
        listOf(
            BottomItem(Screen.HOME, "Inicio", Icons.Filled.Home),
            BottomItem(Screen.DIAGNOSTIC, "Diagnóstico", Icons.Filled.Search),
            BottomItem(Screen.LIBRARY, "Biblioteca", Icons.Filled.MenuBook),
            BottomItem(Screen.WORKSHOP, "Taller", Icons.Filled.Build),
            BottomItem(Screen.ACCOUNT, "Cuenta", Icons.Filled.AccountCircle)
        )
    }

    MaterialTheme {
        CTMAppContent(
            screen = screen,
            bottomItems = bottomItems,
            campusUrl = campusUrl,
            campusTitle = campusTitle,
            pendingAction = pendingAction,
            previousScreen = previousScreen,
            pendingScreen = pendingScreen,
            unlockedAt = unlockedAt,
            appContent = appContent,
            availableUpdate = availableUpdate,
            updateBusy = updateBusy,
            updateMessage = updateMessage,
            onInstallUpdate = onInstallUpdate,
            onCheckUpdate = onCheckUpdate,
            libraryLaunchTarget = libraryLaunchTarget,
            libraryLaunchValue = libraryLaunchValue
        )
    }
}
