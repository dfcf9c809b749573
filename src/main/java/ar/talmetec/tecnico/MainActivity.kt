/*
 * Hosts the app's single activity and its Compose interface, and routes between screens. The
 * activity loads cached content and appearance, decides the PIN lock, then refreshes content and
 * checks for updates on background threads; each result is written back into Compose state through
 * runOnUiThread. Push intents become a target, a value and a nonce, which CTMApp acts on once
 * through a LaunchedEffect. CTMApp builds the bottom bar from the content's navigation items and
 * owns the screen and campus state holders. CTMAppContent writes those holders directly, through
 * runItem or its own handlers, and draws the screen chosen by the Screen enum with the card and
 * page composables below.
 */
package ar.talmetec.tecnico

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.AppContent
import ar.talmetec.tecnico.content.AppContentService
import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.content.ContentSection
import ar.talmetec.tecnico.update.UpdateInfo
import ar.talmetec.tecnico.update.UpdateService
import java.util.Locale
import kotlin.concurrent.thread

class MainActivity : ComponentActivity() {
    /**
     * elapsedRealtime stamp taken in onStop, or 0 when no background period is pending; onStart
     * compares it with PIN_RELOCK_AFTER_MS and then resets it to 0.
     */
    private var backgroundAt = 0L
    /**
     * Null while no newer version is known; set only on the UI thread by checkForUpdate, so a
     * change recomposes the home and account screens.
     */
    private var availableUpdate by mutableStateOf<UpdateInfo?>(null)
    /**
     * True only between the start of installUpdate and its result; while set, both checkForUpdate
     * and installUpdate return at once and the install buttons are disabled.
     */
    private var updateBusy by mutableStateOf(false)
    private var updateMessage by mutableStateOf<String?>(null)
    /**
     * Starts from the built-in defaults, is replaced by the cached copy in onCreate and later by a
     * successful refresh.
     */
    private var appContent by mutableStateOf(AppContent.defaults())
    /**
     * While true, setContent draws only the lock screen, so CTMApp and its remembered state leave
     * the composition.
     */
    private var appLocked by mutableStateOf(false)
    /**
     * Lowercased, trimmed target of the latest push intent; onPushConsumed sets it back to "" once
     * CTMApp has routed it.
     */
    private var pushTarget by mutableStateOf("")

    private var pushValue by mutableStateOf("")
    /**
     * Set to System.currentTimeMillis for each push that has a target, and used as the
     * LaunchedEffect key, so a repeat of the same target routes again; 0 means no push yet.
     */
    private var pushNonce by mutableStateOf(0L)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Read before setContent, so the first frame shows cached content and not the defaults.
        appContent = AppContentService.loadCached(this)
        // Cached appearance is applied before composing, so the colors read from AppVisualRuntime
        // start from the cached values.
        AppVisualRuntime.apply(AppearanceService.loadCached(this))
        // The lock is decided before composing, so the first frame never shows unlocked content.
        // A configuration change carries the lock over, so rotating does not ask for the PIN again.
        appLocked = if (savedInstanceState?.containsKey(LOCKED_STATE) == true) savedInstanceState.getBoolean(LOCKED_STATE) else AppSecurity.isPinEnabled(this)
        // Handled before composing, so a push that launched the activity is already in state when
        // CTMApp first runs its effect, or after unlock if the app starts locked.
        consumePushIntent(intent)
        PushManager.bootstrap(this)
        setContent {
            MaterialTheme {
                if (appLocked) {
                    // Unlocking recomposes into CTMApp from scratch: its remembered screen, campus
                    // URL and title start again at HOME and their defaults.
                    SecurityLockScreen(onUnlocked = { appLocked = false })
                } else {
                    CTMApp(
                        appContent = appContent,
                        availableUpdate = availableUpdate,
                        updateBusy = updateBusy,
                        updateMessage = updateMessage,
                        pushTarget = pushTarget,
                        pushValue = pushValue,
                        pushNonce = pushNonce,
                        onPushConsumed = {
                            pushTarget = ""
                            pushValue = ""
                        },
                        onCheckUpdate = { checkForUpdate(manual = true) },
                        onInstallUpdate = ::installUpdate,
                    )
                }
            }
        }
        // The automatic check passes manual = false, so no progress text is shown and a failure
        // stays silent.
        checkForUpdate(manual = false)
        // Runs after setContent; each refreshed value reaches the interface only through
        // runOnUiThread.
        refreshContent()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps getIntent in line with the newest one before its push
        // extras are read and removed.
        setIntent(intent)
        consumePushIntent(intent)
    }

    /**
     * Reads a push target such as " Library " as "library" and stores it with the trimmed value
     * and a fresh nonce. An intent without a target returns early and leaves any pending push
     * untouched. The extras are then removed, so a later read of the same Intent object finds no
     * target.
     */
    private fun consumePushIntent(intent: Intent?) {
        val target =
            intent
                ?.getStringExtra("ctm_push_target")
                .orEmpty()
                .trim()
                .lowercase()
        if (target.isBlank()) return
        pushTarget = target
        pushValue = intent?.getStringExtra("ctm_push_value").orEmpty().trim()
        pushNonce = System.currentTimeMillis()
        intent?.removeExtra("ctm_push_target")
        intent?.removeExtra("ctm_push_value")
    }

    override fun onStart() {
        super.onStart()
        // Re-lock when the app comes back after at least a minute in the background.
        if (backgroundAt > 0L &&
            SystemClock.elapsedRealtime() - backgroundAt >= PIN_RELOCK_AFTER_MS &&
            AppSecurity.isPinEnabled(this)
        ) {
            // Example: stopped at elapsedRealtime 100_000 and started at 170_000 gives 70_000 ≥
            // 60_000, so with a PIN set the app locks; started at 150_000 gives 50_000 and it
            // stays open.
            appLocked = true
        }
        // Reset on every start, so a later onStart without a new onStop never compares against an
        // old stamp.
        backgroundAt = 0L
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only a recreation for a configuration change keeps the state; a restored process locks again.
        if (isChangingConfigurations) outState.putBoolean(LOCKED_STATE, appLocked)
    }

    override fun onStop() {
        // A stop caused by a configuration change leaves no stamp, so rotating never counts as
        // background time; elapsedRealtime keeps counting while the device sleeps.
        if (!isChangingConfigurations) backgroundAt = SystemClock.elapsedRealtime()
        super.onStop()
    }

    /**
     * One thread runs both refreshes in turn, so the appearance refresh waits for the content
     * refresh. A failure of either is ignored and the cached values stay in place.
     */
    private fun refreshContent() {
        thread(name = "ctm-content-refresh") {
            AppContentService.refresh(this).onSuccess { refreshed ->
                runOnUiThread { appContent = refreshed }
            }
            AppearanceService.refresh(this).onSuccess { refreshed ->
                runOnUiThread { AppVisualRuntime.apply(refreshed) }
            }
        }
    }

    /**
     * Returns while an install is downloading. A manual check shows its progress text at once,
     * before the network call starts on the worker thread.
     */
    private fun checkForUpdate(manual: Boolean) {
        if (updateBusy) return
        if (manual) updateMessage = "Buscando actualizaciones…"
        thread(name = "ctm-update-check") {
            // A null result means no newer version is available; any exception thrown by the check
            // goes to onFailure.
            runCatching { UpdateService.check() }.onSuccess { info ->
                runOnUiThread {
                    availableUpdate = info
                    // Example: info with versionName "1.2" gives "Nueva versión 1.2 disponible."
                    // in both modes; a null result with manual = true reports being up to date,
                    // and with manual = false sets null, clearing an earlier message.
                    updateMessage =
                        when {
                            info != null -> "Nueva versión ${info.versionName} disponible."
                            manual -> "Tenés la última versión disponible."
                            else -> null
                        }
                }
            }.onFailure {
                runOnUiThread {
                    // An automatic check that fails changes nothing, and a manual one keeps
                    // availableUpdate as it was.
                    if (manual) updateMessage = "No se pudo comprobar actualizaciones. Revisá tu conexión."
                }
            }
        }
    }

    private fun installUpdate(info: UpdateInfo) {
        if (updateBusy) return
        // Set on the UI thread before the worker starts, so a second tap returns at the guard and
        // the install buttons render disabled.
        updateBusy = true
        updateMessage = "Descargando y verificando actualización…"
        thread(name = "ctm-update-download") {
            val result = UpdateService.downloadAndInstall(this, info)
            runOnUiThread {
                updateBusy = false
                // Success and failure both end busy; the failure text is the exception's message,
                // or a fixed text when it has none.
                updateMessage = result.fold(
                    onSuccess = { "Actualización verificada. Android abrirá el instalador." },
                    onFailure = { it.message ?: "No se pudo instalar la actualización." },
                )
            }
        }
    }
}

/**
 * Background time, in milliseconds, after which onStart locks again: 60_000 ms is one minute.
 */
private const val PIN_RELOCK_AFTER_MS = 60_000L

/**
 * Bundle key for the lock flag; it is written only during a configuration change and read in
 * onCreate.
 */
private const val LOCKED_STATE = "ctm_app_locked"

/**
 * These are getters, not stored values, so each read goes back to AppVisualRuntime and not to a
 * value captured at initialization.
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
 * Matches navigation keys case-insensitively, so "Library" gives LIBRARY; keys such as "course"
 * give null, and CTMApp drops those items from the bar.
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
 * An unknown icon name falls back to the home icon, so a mapped item always has an icon to draw.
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
    updateMessage: String?,
    pushTarget: String,
    pushValue: String,
    pushNonce: Long,
    onPushConsumed: () -> Unit,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: (UpdateInfo) -> Unit
) {
    // The screen, campus URL and title and previous screen are passed down as MutableState
    // objects, so CTMAppContent and runItem write them directly instead of calling back up.
    val screenState = remember { mutableStateOf(Screen.HOME) }
    var screen by screenState
    // Default campus address, overwritten by each openCampus call before the CAMPUS screen is
    // shown.
    val campusUrlState = remember { mutableStateOf("https://campus.example/acceso-alumnos/") }
    var campusUrl by campusUrlState
    val campusTitleState = remember { mutableStateOf("Campus Técnico") }
    var campusTitle by campusTitleState
    var pendingAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var pendingScreen by remember { mutableStateOf<Screen?>(null) }
    var unlockedAt by remember { mutableStateOf<Long?>(null) }
    val previousScreenState = remember { mutableStateOf(Screen.HOME) }
    // Set only by push routing and passed on to LibraryScreen; a plain "library" push clears both,
    // while "manuals" and "guide" fill them.
    var libraryLaunchTarget by remember { mutableStateOf("") }
    var libraryLaunchValue by remember { mutableStateOf("") }
    val context = LocalContext.current

    // Local helper for push routing; the top-level openCampus does the same work through the state
    // objects.
    fun openCampus(url: String, title: String) {
        campusUrl = url
        campusTitle = title
        screen = Screen.CAMPUS
    }

    // A new push nonce routes the app to the pushed target once, then reports it as consumed.
    LaunchedEffect(pushNonce) {
        // A nonce of 0 means no push has arrived, and a blank target means this push was already
        // consumed, for example when CTMApp recomposes after an unlock.
        if (pushNonce == 0L || pushTarget.isBlank()) return@LaunchedEffect
        // A target that matches no branch changes no screen but still reaches onPushConsumed
        // below.
        when (pushTarget) {
            "campus" -> openCampus("https://campus.example/acceso-alumnos/", "Campus Técnico")
            "account" -> screen = Screen.ACCOUNT
            "diagnostic" -> screen = Screen.DIAGNOSTIC
            "home" -> screen = Screen.HOME
            "course" -> screen = Screen.COURSE
            "workshop" -> screen = Screen.WORKSHOP
            "library" -> {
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
                // The pushed value is handed to the library only for "guide"; "manuals" always
                // sends an empty value.
                libraryLaunchTarget = "guide"
                libraryLaunchValue = pushValue
                screen = Screen.LIBRARY
            }
            "url" -> {
                // A "url" push leaves the screen as it is and asks Android to view the value; a
                // blank value does nothing, and runCatching swallows failures such as
                // ActivityNotFoundException when no app handles the URI.
                if (pushValue.isNotBlank()) {
                    runCatching {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pushValue)))
                    }
                }
            }
        }
        // Reached for every target, routed or not, so each push nonce is acted on at most once.
        onPushConsumed()
    }

    // Keeps visible items, sorts them by order and drops the ones whose key has no screen.
    // Example: home at order 1, library at 2 and an unknown key at 0 give [home, library].
    val visualBottomItems = appContent.navigation.items
        .filter { it.visible }
        .sortedBy { it.order }
        .mapNotNull { item ->
            navigationScreen(item.key)?.let { destination ->
                BottomItem(destination, item.label, navigationIcon(item.icon))
            }
        }

    // Used only when no configured item maps to a screen, so the bar is never empty.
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
            screenState = screenState,
            bottomItems = bottomItems,
            targetUrlState = campusUrlState,
            titleState = campusTitleState,
            previousScreenState = previousScreenState,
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

/**
 * These setters only assign value; runItem and the top-level openCampus use them to write holders
 * owned by CTMApp and CTMAppContent.
 */
private fun setScreen(screenState: MutableState<Screen>, screen: Screen) {
    screenState.value = screen
}

private fun setTargetUrl(state: MutableState<String>, url: String) {
    state.value = url
}

private fun setTitle(state: MutableState<String>, title: String) {
    state.value = title
}

private fun setVideoItem(state: MutableState<ContentItem?>, item: ContentItem) {
    state.value = item
}

private fun setDetailItem(state: MutableState<ContentItem?>, item: ContentItem) {
    state.value = item
}


private fun setPreviousScreen(state: MutableState<Screen>, screen: Screen) {
    state.value = screen
}

/**
 * URL and title are written before the screen, so CampusWebScreen composes with the new target.
 */
private fun openCampus(
    targetUrlState: MutableState<String>,
    titleState: MutableState<String>,
    screenState: MutableState<Screen>,
    url: String,
    title: String
) {
    setTargetUrl(targetUrlState, url)
    setTitle(titleState, title)
    setScreen(screenState, Screen.CAMPUS)
}

/**
 * Dispatches a tapped item by its action, compared in lowercase with Locale.ROOT so the device
 * language cannot change the match. An unknown or blank action does nothing. currentScreen is read
 * when the call starts, before any write, so detail and video record the screen the item was
 * tapped on.
 */
private fun runItem(
    screenState: MutableState<Screen>,
    targetUrlState: MutableState<String>,
    titleState: MutableState<String>,
    previousScreenState: MutableState<Screen>,
    videoItemState: MutableState<ContentItem?>,
    detailItemState: MutableState<ContentItem?>,
    item: ContentItem,
    currentScreen: Screen = screenState.value
) {
    when (item.action.lowercase(Locale.ROOT)) {
        "diagnostic" -> setScreen(screenState, Screen.DIAGNOSTIC)
        "account", "student" -> setScreen(screenState, Screen.STUDENT)
        "campus" -> {
            // A blank target falls back to the student access page, and a blank title to "Campus
            // CTM".
            val target = item.targetUrl.ifBlank { "https://campus.example/acceso-alumnos/" }
            openCampus(
                targetUrlState,
                titleState,
                screenState,
                target,
                item.title.ifBlank { "Campus CTM" }
            )
        }
        "workshop" -> setScreen(screenState, Screen.WORKSHOP)
        "course" -> setScreen(screenState, Screen.COURSE)
        "library" -> setScreen(screenState, Screen.LIBRARY)
        "detail" -> {
            // The previous screen is stored first so that back and "Volver" return to the screen
            // the item came from.
            setPreviousScreen(previousScreenState, currentScreen)
            setDetailItem(detailItemState, item)
            setScreen(screenState, Screen.DETAIL)
        }
        "video" -> {
            // A video item without a URL is ignored: no screen change and no previous screen
            // recorded.
            if (item.targetUrl.isNotBlank()) {
                setPreviousScreen(previousScreenState, currentScreen)
                setVideoItem(videoItemState, item)
                setScreen(screenState, Screen.VIDEO)
            }
        }
    }
}

/**
 * The opt-in is needed for testTagsAsResourceId. The video, detail and PDF holders live here,
 * while screen, campus target and previous screen come from CTMApp.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CTMAppContent(
    screenState: MutableState<Screen>,
    bottomItems: List<BottomItem>,
    targetUrlState: MutableState<String>,
    titleState: MutableState<String>,
    previousScreenState: MutableState<Screen>,
    appContent: AppContent,
    availableUpdate: UpdateInfo?,
    updateBusy: Boolean,
    updateMessage: String?,
    onInstallUpdate: (UpdateInfo) -> Unit,
    onCheckUpdate: () -> Unit,
    libraryLaunchTarget: String,
    libraryLaunchValue: String
) {
    val videoItemState = remember { mutableStateOf<ContentItem?>(null) }
    val detailItemState = remember { mutableStateOf<ContentItem?>(null) }
    val manualState = remember { mutableStateOf<LmqManual?>(null) }
    var screen by screenState
    val previousScreen by previousScreenState
    val pendingUrl by targetUrlState
    val pendingTitle by titleState
    val videoItem by videoItemState
    val detailItem by detailItemState
    var pdfManual by manualState
    // Binds the three shared holders, so screens below pass only a URL and a title.
    fun openCampus(url: String, title: String) = openCampus(targetUrlState, titleState, screenState, url, title)
    // Leaves currentScreen at its default, so runItem reads the screen shown at tap time.
    val onItem: (ContentItem) -> Unit = { item ->
        runItem(screenState, targetUrlState, titleState, previousScreenState, videoItemState, detailItemState, item)
    }

    // Disabled on HOME, so back there goes to the system. Detail and video return to the stored
    // previous screen, PDF to the library and every other screen to HOME. Example: HOME, then
    // WORKSHOP, then a detail item: back shows WORKSHOP, back again shows HOME.
    BackHandler(enabled = screen != Screen.HOME) {
        if (screen == Screen.DETAIL) screen = previousScreen
        else if (screen == Screen.VIDEO) screen = previousScreen
        else if (screen == Screen.PDF) screen = Screen.LIBRARY
        else screen = Screen.HOME
    }

    // Exposes Compose test tags as resource ids, so view-based UI test tools can find them.
    Scaffold(
        modifier = Modifier.semantics { testTagsAsResourceId = true },
        containerColor = AppVisualRuntime.background,
        bottomBar = {
            // The bottom bar is hidden while a video, detail or PDF screen is shown.
            val inModuleDetail = screenState.value == Screen.VIDEO || screenState.value == Screen.DETAIL || screenState.value == Screen.PDF
            if (!inModuleDetail) {
                // The bar stays visible on CAMPUS; only VIDEO, DETAIL and PDF hide it.
                NavigationBar(containerColor = AppVisualRuntime.bottomBarBackground, tonalElevation = 0.dp) {
                    bottomItems.forEach { item ->
                        val selected = screenState.value == item.screen
                        // Each click lambda is remembered per item. A click sets the screen
                        // directly and records no previous screen, and on COURSE, STUDENT or
                        // CAMPUS no item shows as selected.
                        NavigationBarItem(
                            selected = selected,
                            onClick = remember(item) { { screenState.value = item.screen } },
                            icon = { Icon(item.icon, contentDescription = item.label) },
                            label = {
                                Text(
                                    item.label,
                                    fontSize = 10.sp,
                                    maxLines = 1
                                )
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = AppVisualRuntime.primaryButtonText,
                                selectedTextColor = AppVisualRuntime.primaryButtonText,
                                indicatorColor = AppVisualRuntime.menuSelected,
                                unselectedIconColor = AppVisualRuntime.bottomBarText,
                                unselectedTextColor = AppVisualRuntime.bottomBarText
                            )
                        )
                    }
                }
            }
        }
    ) { padding ->
        when (screen) {
            // Closing the campus page goes to ACCOUNT, while the back key from CAMPUS goes to
            // HOME.
            Screen.CAMPUS -> Column(Modifier.fillMaxSize().padding(padding)) {
                CampusWebScreen(pendingUrl, pendingTitle) { screen = Screen.ACCOUNT }
            }
            // DETAIL is set only after the item holder is filled, so the null case draws an empty
            // column.
            Screen.DETAIL -> Column(Modifier.fillMaxSize().padding(padding)) {
                detailItem?.let { item ->
                    NativeDetailScreen(item = item, onClose = { screen = previousScreen })
                }
            }
            Screen.VIDEO -> Column(Modifier.fillMaxSize().padding(padding)) {
                videoItem?.let { item ->
                    VideoPlayerScreen(item = item, onClose = { screen = previousScreen })
                }
            }
            // The library callback stores the manual before switching to PDF, and closing always
            // returns to LIBRARY.
            Screen.PDF -> Column(Modifier.fillMaxSize().padding(padding)) {
                pdfManual?.let { manual ->
                    PdfViewerScreen(manual = manual, onClose = { screen = Screen.LIBRARY })
                }
            }
            else -> Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                Header()
                when (screen) {
                    // The course card's main button opens COURSE and its outlined button opens the
                    // campus login page.
                    Screen.HOME -> Home(appContent, { screen = Screen.COURSE }, { openCampus("https://campus.example/acceso-alumnos/", "Ingresar al Campus") }, onItem, availableUpdate, updateBusy, updateMessage, onInstallUpdate)
                    Screen.COURSE -> CourseScreen(appContent.course, onItem = onItem, onEnroll = { openCampus("https://campus.example/curso/curso-de-reparacion-de-maquinas-de-coser/", "Inscripción CTM") }, onLogin = { openCampus("https://campus.example/acceso-alumnos/", "Ingresar al Campus") })
                    Screen.STUDENT -> StudentScreen(onLogin = { openCampus("https://campus.example/acceso-alumnos/", "Ingresar al Campus") }, onEnroll = { openCampus("https://campus.example/curso/curso-de-reparacion-de-maquinas-de-coser/", "Inscripción CTM") })
                    Screen.DIAGNOSTIC -> GenericSection(appContent.diagnostics, onItem)
                    // Stores the chosen manual, then switches to PDF, which reads it from
                    // manualState.
                    Screen.LIBRARY -> LibraryScreen(appContent.library, libraryLaunchTarget, libraryLaunchValue, onItem, { manual -> pdfManual = manual; screen = Screen.PDF })
                    Screen.WORKSHOP -> GenericSection(appContent.workshop, onItem)
                    Screen.ACCOUNT -> AccountScreen(onCampus = { openCampus("https://campus.example/acceso-alumnos/", "Mi Campus CTM") }, availableUpdate = availableUpdate, updateBusy = updateBusy, updateMessage = updateMessage, onCheckUpdate = onCheckUpdate, onInstallUpdate = onInstallUpdate)
                    else -> {}
                }
            }
        }
    }
}

/**
 * A section's items as CourseScreen lists them: an InfoCard for an item without an action, an
 * ActionCard for the others.
 */
@Composable
private fun GenericSection(section: ContentSection, onItem: (ContentItem) -> Unit) =
    Page(section.title, section.intro) {
        section.items.forEach { item ->
            if (item.action.isBlank()) InfoCard(item.title, item.text, item.badge, item.imageUrl)
            else ActionCard(item.title, item.text, item.badge, item.imageUrl) { onItem(item) }
        }
    }

/**
 * Labels shared by the screens that open the campus.
 */
private object BrandedUi {
    const val CAMPUS_BUTTON = "Ingresar al Campus CTM"
}

/**
 * The first five values are the only ones navigationScreen can place in the bottom bar. COURSE and
 * STUDENT are reached through items, pushes or buttons, and CAMPUS, VIDEO, DETAIL and PDF replace
 * the scrolling page layout.
 */
private enum class Screen {
    HOME,
    DIAGNOSTIC,
    LIBRARY,
    WORKSHOP,
    ACCOUNT,
    COURSE,
    STUDENT,
    CAMPUS,
    VIDEO,
    DETAIL,
    PDF,
}

/**
 * Also used as the remember key for each bar item's click handler.
 */
private data class BottomItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector
)

private val DarkScheme = darkColorScheme(
    primary = Color(0xFF54B8FF),
    secondary = Color(0xFFFFD166),
    tertiary = Color(0xFF66D19E),
    background = Color(0xFF071018),
    surface = Color(0xFF101C2B),
    surfaceVariant = Color(0xFF1A2A3A),
    onPrimary = Color(0xFF00131F),
    onSecondary = Color(0xFF2E1C00),
    onTertiary = Color(0xFF00140A),
    onBackground = Color(0xFFEAF3FF),
    onSurface = Color(0xFFEAF3FF),
    onSurfaceVariant = Color(0xFFC9D7E5),
    outline = Color(0xFF8FAFC7),
    error = Color(0xFFFF6B6B)
)

private val LightScheme = lightColorScheme(
    primary = Color(0xFF005B97),
    secondary = Color(0xFF8A5A00),
    tertiary = Color(0xFF006B4E),
    background = Color(0xFFF4F8FC),
    surface = Color(0xFFFFFFFF),
    surfaceVariant = Color(0xFFDDE8F2),
    onPrimary = Color.White,
    onSecondary = Color.White,
    onTertiary = Color.White,
    onBackground = Color(0xFF071018),
    onSurface = Color(0xFF071018),
    onSurfaceVariant = Color(0xFF33485A),
    outline = Color(0xFF6D849A),
    error = Color(0xFFB00020)
)

// Home screen: intro text, notices, pending update, course card and tools list.
@Composable
private fun Home(
    content: AppContent,
    onCourse: () -> Unit,
    onCampus: () -> Unit,
    onItem: (ContentItem) -> Unit,
    availableUpdate: UpdateInfo?,
    updateBusy: Boolean,
    updateMessage: String?,
    onInstallUpdate: (UpdateInfo) -> Unit
) {
    /**
     * Sections appear in this order: title, intro, notices, pending update, course card, tools and
     * the fixed update note.
     */
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(content.home.title, color = AppVisualRuntime.cardTitle, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text(content.home.intro, color = AppVisualRuntime.bodyText)
        content.notices.forEach { NoticeCard(it) }
        // Drawn only while availableUpdate is set; the argument order picks the private overload
        // below.
        availableUpdate?.let { UpdateCard(it, updateBusy, updateMessage, onInstallUpdate) }
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.headerBackground)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.School, null, tint = AppVisualRuntime.accent)
                    Spacer(Modifier.padding(4.dp))
                    Text("FORMACIÓN CTM", color = AppVisualRuntime.accent, fontWeight = FontWeight.Bold)
                }
                Text(content.course.intro, color = AppVisualRuntime.headerText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                // Despite its label, this button calls onCourse, which opens the COURSE screen.
                Button(onCourse, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AppVisualRuntime.primaryButton, contentColor = AppVisualRuntime.primaryButtonText)) { Text("Informar novedades") }
                OutlinedButton(onCampus, Modifier.fillMaxWidth()) { Text("Campus del curso") }
            }
        }
        Text("Herramientas", color = AppVisualRuntime.cardTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Same rule as GenericSection, tested the other way round: an item with an action gets an
        // ActionCard.
        content.home.items.forEach { item ->
            if (item.action.isNotBlank()) ActionCard(item.title, item.text, item.badge, item.imageUrl) { onItem(item) }
            else InfoCard(item.title, item.text, item.badge, item.imageUrl)
        }
        // The badge is "direct" uppercased with Locale.ROOT, giving "DIRECT" whatever the device
        // language.
        Feature("Actualizaciones", "Edición Direct · versión 0.4.3. También podés buscar actualizaciones desde Cuenta.", "direct".uppercase(Locale.ROOT))
    }
}

@Composable
private fun NoticeCard(item: ContentItem) {
    // The title is always drawn; image and text only when they are not blank.
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            if (item.imageUrl.isNotBlank()) RemoteContentImage(item.imageUrl, item.title)
            Text(item.title, color = AppVisualRuntime.accent, fontWeight = FontWeight.Bold)
            if (item.text.isNotBlank()) Text(item.text, color = AppVisualRuntime.bodyText)
        }
    }
}

@Composable
private fun UpdateCard(info: UpdateInfo, busy: Boolean, message: String?, onInstall: (UpdateInfo) -> Unit) {
    // Takes busy before message, unlike the internal UpdateCard; calls with (info, busy, message,
    // handler) resolve here and are reordered for the inner card.
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        UpdateCard(info, message, busy, onInstall)
    }
}

// ─────────────────────────────────────────────────────────────────────────────
// Datos
// ─────────────────────────────────────────────────────────────────────────────

private data class RemoteContentResult(
  val data: AppContent,
  val source: String
)

// ─────────────────────────────────────────────────────────────────────────────
// Interfaz principal
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun UpdateCard(
  info: UpdateInfo,
  message: String?,
  busy: Boolean,
  onClick: (UpdateInfo) -> Unit
) {
  /**
   * Both install buttons are disabled while busy, so a second download cannot start from this
   * card.
   */
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(21.dp),
    colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground),
    border = BorderStroke(1.dp, AppVisualRuntime.border)
  ) {
    Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
      ) {
        Text(
          "Actualización disponible",
          modifier = Modifier.weight(1f),
          color = AppVisualRuntime.cardTitle,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold
        )
        Text(
          info.versionName,
          color = AppVisualRuntime.badge,
          fontWeight = FontWeight.Bold
        )
      }
      // The notes from UpdateInfo use the normal size. The separate `message` argument is shown
      // smaller below them. Blank values of either are skipped.
      if (info.notes.isNotBlank()) {
        Text(
          info.notes,
          color = AppVisualRuntime.bodyText
        )
      }
      message?.takeIf { it.isNotBlank() }?.let {
        Text(
          it,
          color = AppVisualRuntime.bodyText,
          fontSize = 12.sp
        )
      }
      Button(
        onClick = { onClick(info) },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
          containerColor = AppVisualRuntime.primaryButton,
          contentColor = AppVisualRuntime.primaryButtonText
        )
      ) {
        // The label reflects busy only; the progress or error text comes through message above.
        Text(
          if (busy) {
            "Preparando actualización…"
          } else {
            "Descargar e instalar"
          }
        )
      }
      Text(
        "La APK se verifica con SHA-256 antes de abrir el instalador de Android.",
        color = AppVisualRuntime.secondaryText,
        fontSize = 11.sp
      )
    }
  }
}



@Composable
private fun CourseScreen(
  section: ContentSection,
  onItem: (ContentItem) -> Unit,
  onEnroll: () -> Unit,
  onLogin: () -> Unit
) {
  // The items follow the same InfoCard and ActionCard rule as GenericSection, and the two account
  // buttons always come after them.
  Page(section.title, section.intro) {
    section.items.forEach { item: ContentItem ->
      if (item.action.isBlank()) {
        InfoCard(item.title, item.text, item.badge, item.imageUrl)
      } else {
        ActionCard(
          item.title,
          item.text,
          item.badge,
          item.imageUrl
        ) {
          onItem(item)
        }
      }
    }
    // CTMAppContent wires onEnroll to the enrollment page and onLogin to the student login page.
    Button(
      onClick = onEnroll,
      modifier = Modifier.fillMaxWidth(),
      colors = ButtonDefaults.buttonColors(
        containerColor = AppVisualRuntime.primaryButton,
        contentColor = AppVisualRuntime.primaryButtonText
      )
    ) {
      Text("Continuar con mi cuenta CTM")
    }
    OutlinedButton(
      onClick = onLogin,
      modifier = Modifier.fillMaxWidth()
    ) {
      Text("Ya tengo cuenta CTM")
    }
    Text(
      "La inscripción y el acceso se realizan contra el Campus oficial CTM dentro de la app.",
      color = AppVisualRuntime.secondaryText,
      fontSize = 12.sp
    )
  }
}

@Composable
private fun StudentScreen(
  onLogin: () -> Unit,
  onEnroll: () -> Unit
) {
  // Both cards use ActionCard's empty image default and only forward the click to the given
  // handler.
  Page(
    "Acceso de alumno",
    "Usás la misma cuenta del Campus CTM. No se crea una cuenta paralela para la app."
  ) {
    ActionCard(
      "Ingresar con mi cuenta CTM",
      "Se abre el sitio oficial dentro de la app. El CTM administra usuario, contraseña y sesión.",
      "Campus oficial"
    ) { onLogin() }

    ActionCard(
      "Inscribirme a un curso",
      "Abre las propedéuticas, tarifas, horarios y enlace oficial de inscripción.",
      "IOMA"
    ) { onEnroll() }

    Card(
      modifier = Modifier.fillMaxWidth(),
      colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)
    ) {
      Text(
        "La app no guarda contraseñas propias. Si una funcionalidad nueva necesita datos personales, va autenticarte y usar el endpoint oficial del Campus.",
        modifier = Modifier.padding(14.dp),
        color = AppVisualRuntime.bodyText
      )
    }
  }
}

@Composable
private fun NativeDetailScreen(item: ContentItem, onClose: () -> Unit) {
    // Scrolls and draws its own Header, because the DETAIL branch in CTMAppContent provides
    // neither.
    Column(
        modifier = Modifier.fillMaxSize().background(AppVisualRuntime.background).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        Header()
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // onClose is wired to return to the stored previous screen.
            OutlinedButton(onClick = onClose) { Text("Volver", fontWeight = FontWeight.Bold) }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(item.title, modifier = Modifier.weight(1f), color = AppVisualRuntime.cardTitle, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                if (item.badge.isNotBlank()) Text(item.badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            if (item.imageUrl.isNotBlank()) RemoteContentImage(item.imageUrl, item.title)
            if (item.text.isNotBlank()) Text(item.text, color = AppVisualRuntime.bodyText, fontSize = 16.sp)
            // The inner card appears only when there is detail text or a detail image, and each
            // part inside it is still skipped when blank.
            if (item.detail.isNotBlank() || item.detailImageUrl.isNotBlank()) {
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
                    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (item.detailImageUrl.isNotBlank()) RemoteContentImage(item.detailImageUrl, "Imagen de ${item.title}")
                        if (item.detail.isNotBlank()) Text(item.detail, color = AppVisualRuntime.bodyText, fontSize = 16.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun Feature(title: String, text: String, badge: String) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(AppVisualRuntime.cardBackground)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title takes the remaining width, so the badge, when not blank, sits at the
                // right edge.
                Text(title, color = AppVisualRuntime.cardTitle, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                if (badge.isNotBlank()) Text(badge, color = AppVisualRuntime.badge, fontWeight = FontWeight.Bold, fontSize = 11.sp)
            }
            Spacer(Modifier.height(5.dp))
            Text(text, color = AppVisualRuntime.bodyText)
        }
    }
}

@Composable private fun InfoCard(title: String, text: String, badge: String = "", imageUrl: String = "") {
    // The body, image included, is drawn by infoCardContent, which uses the same title and badge
    // rule as Feature.
    Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(AppVisualRuntime.cardBackground)) { infoCardContent(imageUrl, title, text, badge) }
}

// The body of the info card, the page layout with its title, subtitle and slot
// content, and the small state setters used by the app root.

@Composable
private fun ColumnScope.infoCardContent(
    imageUrl: String,
    title: String,
    body: String,
    badge: String
) {
    // Uses the ColumnScope receiver of the Card it is called from; title and badge share one row,
    // and image and body are skipped when blank.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        if (imageUrl.isNotBlank()) {
            RemoteContentImage(
                url = imageUrl,
                contentDescription = title
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(text = title, color = AppVisualRuntime.cardTitle, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (badge.isNotBlank()) { Text(text = badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
        if (body.isNotBlank()) { Text(text = body, color = AppVisualRuntime.bodyText) }
    }
}

@Composable
internal fun Page(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    // Caller content is placed between the subtitle and an 8 dp end spacer, with 12 dp between all
    // children.
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = title,
            color = AppVisualRuntime.cardTitle,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = subtitle, color = AppVisualRuntime.bodyText, fontSize = 15.sp)
        content()
        Spacer(modifier = Modifier.height(8.dp))
    }
}

// Setters for the app root's state holders.
private fun setScreen2(state: androidx.compose.runtime.MutableState<Screen>, screen: Screen) { state.value = screen }
private fun setText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setText2(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setText3(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setText4(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setItem(state: androidx.compose.runtime.MutableState<ContentItem>, item: ContentItem) { state.value = item }
private fun setItem2(state: androidx.compose.runtime.MutableState<ContentItem>, item: ContentItem) { state.value = item }
private fun setManual(state: androidx.compose.runtime.MutableState<LmqManual>, manual: LmqManual) { state.value = manual }

// Title bar: a background column with the "CTM" and "TÉCNICO" labels on one row, and a subtitle below.
@Composable
private fun Header() {
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppVisualRuntime.headerBackground)
            .padding(horizontal = 20.dp, vertical = 17.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("CTM", color = AppVisualRuntime.accent, fontSize = 32.sp, fontWeight = FontWeight.Black)
            // The weighted spacer pushes "TÉCNICO" to the right edge of the row.
            Spacer(Modifier.weight(1f))
            Text("TÉCNICO", color = AppVisualRuntime.headerText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text("Herramientas · Formación · Gestión", color = AppVisualRuntime.secondaryText, fontSize = 12.sp)
    }
}

@Composable
private fun AccountScreen(
    onCampus: () -> Unit,
    availableUpdate: UpdateInfo?,
    updateBusy: Boolean,
    updateMessage: String?,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: (UpdateInfo) -> Unit
) = Page("Mi cuenta", "Tu identidad CTM concentra los accesos y productos habilitados.") {
    InfoCard("Cuenta CTM", "El acceso de la app utiliza directamente tu cuenta del Campus Técnico.")
    Button(
        onClick = onCampus,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppVisualRuntime.primaryButton,
            contentColor = AppVisualRuntime.primaryButtonText
        )
    ) { Text(BrandedUi.CAMPUS_BUTTON) }

    SecuritySettingsPanel()

    InfoCard(
        title = "Versión instalada",
        text = "CTM Técnico 0.4.3 · canal ${"direct".uppercase()}"
    )

    // Disabled during an install; checkForUpdate also returns while busy, so this only mirrors
    // that guard.
    Button(
        onClick = onCheckUpdate,
        modifier = Modifier.fillMaxWidth(),
        enabled = !updateBusy,
        colors = ButtonDefaults.buttonColors(
            containerColor = AppVisualRuntime.headerBackground,
            contentColor = AppVisualRuntime.headerText
        )
    ) {
        Text(if (updateBusy) "Procesando…" else "Buscar actualizaciones")
    }

    // isNullOrBlank also smart-casts updateMessage to String for the Text below.
    if (!updateMessage.isNullOrBlank()) {
        Text(updateMessage, color = AppVisualRuntime.bodyText, fontSize = 13.sp)
    }

    if (availableUpdate != null) {
        // Drawn only while an update is known; the card also shows updateMessage, so the text can
        // appear both here and above.
        UpdateCard(availableUpdate, updateBusy, updateMessage, onInstallUpdate)
    }

    InfoCard(
        "Sesión del Campus",
        "Podés conservarla en este dispositivo o borrarla desde Seguridad de la app. CTM Técnico no almacena la contraseña del Campus."
    )
}

@Composable
private fun ActionCard(title: String, text: String, badge: String, imageUrl: String = "", onClick: () -> Unit) =
    Card(onClick = onClick, shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            if (imageUrl.isNotBlank()) RemoteContentImage(imageUrl, title)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = AppVisualRuntime.cardTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (badge.isNotBlank()) Text(badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            if (text.isNotBlank()) Text(text, color = AppVisualRuntime.bodyText)
            Text("Abrir →", color = AppVisualRuntime.accent, fontWeight = FontWeight.SemiBold)
        }
    }
