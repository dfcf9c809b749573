package ar.talmetec.tecnico

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryBooks
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import ar.talmetec.tecnico.content.AppContent
import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.update.UpdateInfo
import ar.talmetec.tecnico.update.UpdateManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private enum class Screen { HOME, WORKSHOP, LIBRARY, COURSE, DIAGNOSTIC, STUDENT, ACCOUNT, CAMPUS, DETAIL, PDF, VIDEO }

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

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun CTMApp() {
    // The application context is used because the objects remembered below keep it, and it must
    // not tie them to this activity.
    val context = LocalContext.current.applicationContext
    val content = remember { AppContent.load(context) }
    val prefs = remember { context.getSharedPreferences("ctm_prefs", Context.MODE_PRIVATE) }
    // Dark mode is the default until the user saves a preference.
    var darkMode by remember { mutableStateOf(prefs.getBoolean("dark_mode", true)) }
    var screen by remember { mutableStateOf(Screen.HOME) }
    var pendingUrl by remember { mutableStateOf("") }
    var pendingTitle by remember { mutableStateOf("") }
    var previousScreen by remember { mutableStateOf(Screen.HOME) }
    var videoItem by remember { mutableStateOf<ContentItem?>(null) }
    var detailItem by remember { mutableStateOf<ContentItem?>(null) }
    var pdfManual by remember { mutableStateOf<LmqManual?>(null) }
    // Starts with fallback info so the screens have a value before the check returns.
    var updateInfo by remember { mutableStateOf(UpdateInfo.fallback()) }
    // Only signed_in and user_name are stored, not the full session.
    var signedIn by remember { mutableStateOf(prefs.getBoolean("signed_in", false)) }
    var userName by remember { mutableStateOf(prefs.getString("user_name", null)) }
    var libraryQuery by remember { mutableStateOf("") }
    var libraryType by remember { mutableStateOf("Todos") }

    val materials = remember { MaterialAccess(context) }

    fun openCampus(url: String, title: String) {
        pendingUrl = url
        pendingTitle = title
        screen = Screen.CAMPUS
    }
    // Resuelve cómo se abre cada ítem, preservando la pantalla de origen
    // y el video siempre dentro de la app.
    fun runItem(item: ContentItem, source: Screen) {
        // Only VIDEO and DETAIL record the source screen. WebView goes through openCampus, whose
        // close action always leads to ACCOUNT.
        when (val r = materials.resolve(item)) {
            is OpenResult.Video -> { videoItem = item; previousScreen = source; screen = Screen.VIDEO }
            is OpenResult.NativePdf -> { pdfManual = item.manual(); screen = Screen.PDF }
            is OpenResult.NativeDetail -> { detailItem = item; previousScreen = source; screen = Screen.DETAIL }
            is OpenResult.WebView -> openCampus(r.url, r.title)
            is OpenResult.External -> { runCatching { context.startActivity(r.intent) } }
            is OpenResult.Unavailable -> { /* nunca crashear por abrir un material */ }
        }
    }
    // The source is the screen showing when the item is picked, so back from DETAIL or VIDEO
    // returns there.
    fun selectItem(item: ContentItem) = runItem(item, screen)
    val scope = rememberCoroutineScope()
    // Writes the session to preferences and then mirrors it into state. A null session stores
    // signed_in as false, and putString with null removes user_name.
    fun saveSession(session: UserSession?) {
        prefs.edit().apply {
            putBoolean("signed_in", session != null)
            putString("user_name", session?.name)
            apply()
        }
        signedIn = session != null
        userName = session?.name
    }
    // Material sessions are cleared before the local session, so both are gone by the time the UI
    // shows the signed-out state.
    val onSignOut: () -> Unit = { materials.signOutAll(); saveSession(null) }
    val onSelectItem: (ContentItem) -> Unit = { item -> selectItem(item) }
    // Runs the update check on the IO dispatcher and replaces the fallback info with its result.
    // The result is shown on Home and Account.
    scope.launch { updateInfo = withContext(Dispatchers.IO) { UpdateManager().checkForUpdate(context) } }

    BackHandler(enabled = screen != Screen.HOME) {
        // DETAIL and VIDEO go back to the screen they were opened from. PDF always goes back to
        // LIBRARY, because the PDF paths never set previousScreen. Every other screen goes back to
        // HOME.
        if (screen == Screen.DETAIL) screen = previousScreen
        else if (screen == Screen.VIDEO) screen = previousScreen
        else if (screen == Screen.PDF) screen = Screen.LIBRARY
        else screen = Screen.HOME
    }

    MaterialTheme(colorScheme = if (darkMode) DarkScheme else LightScheme) {
        Scaffold(
            modifier = Modifier.semantics { testTagsAsResourceId = true },
            containerColor = MaterialTheme.colorScheme.background,
            bottomBar = {
                if (screen != Screen.CAMPUS && screen != Screen.DETAIL && screen != Screen.PDF && screen != Screen.VIDEO) {
                    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                        listOf(
                            Triple(Screen.HOME, "Inicio", Icons.Default.Home),
                            Triple(Screen.COURSE, "Curso", Icons.Default.School),
                            Triple(Screen.LIBRARY, "Biblioteca", Icons.Default.LibraryBooks),
                            Triple(Screen.WORKSHOP, "Taller", Icons.Default.PrecisionManufacturing),
                            Triple(Screen.ACCOUNT, "Cuenta", Icons.Default.Person)
                        ).forEach { (route, label, icon) ->
                            NavigationBarItem(
                                selected = screen == route,
                                onClick = { screen = route },
                                icon = { Icon(icon, label) },
                                label = { Text(label) }
                            )
                        }
                    }
                }
            }
        ) { padding ->
when (screen) {
                Screen.CAMPUS -> Column(Modifier.fillMaxSize().padding(padding)) {
                    CampusWebScreen(pendingUrl, pendingTitle) { screen = Screen.ACCOUNT }
                }
                Screen.DETAIL -> Column(Modifier.fillMaxSize().padding(padding)) {
                    // If no item was set, this renders an empty column instead of failing.
                    detailItem?.let { item ->
                        NativeDetailScreen(item = item, onBack = { screen = previousScreen })
                    }
                }
                Screen.VIDEO -> Column(Modifier.fillMaxSize().padding(padding)) {
                    videoItem?.let { item ->
                        VideoPlayerScreen(item = item, onBack = { screen = previousScreen })
                    }
                }
                Screen.PDF -> Column(Modifier.fillMaxSize().padding(padding)) {
                    pdfManual?.let { manual ->
                        PdfViewerScreen(manual = manual, onBack = { screen = Screen.LIBRARY })
                    }
                }
                else -> Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
                    Header()
                    when (screen) {
                        // The campus links open in the in-app web view, with the title shown in
                        // its header.
                        Screen.HOME -> Home(content, { screen = Screen.COURSE }, { openCampus("https://campus.example/acceso-alumnos/", "Ingresar al Campus") }, { item -> runItem(item, Screen.HOME) }, updateInfo, signedIn, userName, onSelectItem)
                        Screen.COURSE -> CourseScreen(content.course, onStartCourse = { item -> runItem(item, Screen.COURSE) }, onOpenRegistration = { openCampus("https://campus.example/curso/curso-de-reparacion-de-maquinas-de-coser/", "Inscripción CTM") }, onOpenCampus = { openCampus("https://campus.example/acceso-alumnos/", "Ingresar al Campus") })
                        Screen.STUDENT -> StudentScreen(onOpenCampus = { openCampus("https://campus.example/acceso-alumnos/", "Ingresar al Campus") }, onOpenRegistration = { openCampus("https://campus.example/curso/curso-de-reparacion-de-maquinas-de-coser/", "Inscripción CTM") })
                        Screen.DIAGNOSTIC -> GenericSection(content.diagnostics, { item -> runItem(item, Screen.DIAGNOSTIC) })
                        Screen.LIBRARY -> LibraryScreen(content.library, libraryQuery, libraryType, { item -> runItem(item, Screen.LIBRARY) }, { manual -> pdfManual = manual; screen = Screen.PDF })
                        Screen.WORKSHOP -> GenericSection(content.workshop, { item -> runItem(item, Screen.WORKSHOP) })
                        Screen.ACCOUNT -> AccountScreen(onOpenCampus = { openCampus("https://campus.example/acceso-alumnos/", "Mi Campus CTM") }, updateInfo = updateInfo, signedIn = signedIn, userName = userName, onSignOut = onSignOut, onSelectItem = onSelectItem)
                        else -> {}
                    }
                }
            }
        }
    }

}
