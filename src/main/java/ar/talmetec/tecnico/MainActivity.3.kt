package ar.talmetec.tecnico

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.AppContent
import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.update.UpdateInfo
import java.util.Locale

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

private fun openCampus(
    targetUrlState: MutableState<String>,
    titleState: MutableState<String>,
    screenState: MutableState<Screen>,
    url: String,
    title: String
) {
    // URL and title are written before the screen switch, so the campus screen's first composition
    // already reads them.
    setTargetUrl(targetUrlState, url)
    setTitle(titleState, title)
    setScreen(screenState, Screen.CAMPUS)
}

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
    // Matching ignores case, and Locale.ROOT keeps it independent of the device language. An
    // action not listed below does nothing.
    when (item.action.lowercase(Locale.ROOT)) {
        "diagnostic" -> setScreen(screenState, Screen.DIAGNOSTIC)
        "account", "student" -> setScreen(screenState, Screen.STUDENT)
        "campus" -> {
            // A blank targetUrl or title falls back to the default campus address and title.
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
            // Only the detail and video routes record a previous screen. Other routes leave the
            // last recorded value in place.
            setPreviousScreen(previousScreenState, currentScreen)
            setDetailItem(detailItemState, item)
            setScreen(screenState, Screen.DETAIL)
        }
        "video" -> {
            // A video item with a blank targetUrl leaves every state untouched, including the
            // previous screen.
            if (item.targetUrl.isNotBlank()) {
                setPreviousScreen(previousScreenState, currentScreen)
                setVideoItem(videoItemState, item)
                setScreen(screenState, Screen.VIDEO)
            }
        }
    }
}

@Composable
private fun ctmAppScaffold(
    screenState: MutableState<Screen>,
    bottomItems: List<BottomItem>,
    targetUrlState: MutableState<String>,
    titleState: MutableState<String>,
    previousScreenState: MutableState<Screen>,
    videoItemState: MutableState<ContentItem?>,
    detailItemState: MutableState<ContentItem?>,
    manualState: MutableState<LmqManual?>,
    appContent: AppContent,
    updateInfo: UpdateInfo?,
    updateLoading: Boolean,
    updateMessage: String,
    onUpdateClick: () -> Unit,
    onUpdateDismiss: () -> Unit,
    extraCourseContentState: MutableState<String>,
    moduleInfoOverridesState: MutableState<String>
) {
    Scaffold(
        containerColor = AppVisualRuntime.background,
        bottomBar = {
            // The bottom bar is hidden while a video, detail or PDF screen is shown.
            val inModuleDetail = screenState.value == Screen.VIDEO || screenState.value == Screen.DETAIL || screenState.value == Screen.PDF
            if (!inModuleDetail) {
                NavigationBar(containerColor = AppVisualRuntime.bottomBarBackground, tonalElevation = 0.dp) {
                    bottomItems.forEach { item ->
                        val selected = screenState.value == item.screen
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
    ) { innerPadding ->
        AppContentScreen(
            screenState,
            targetUrlState,
            titleState,
            previousScreenState,
            videoItemState,
            detailItemState,
            manualState,
            appContent,
            updateInfo,
            updateLoading,
            updateMessage,
            onUpdateClick,
            onUpdateDismiss,
            extraCourseContentState,
            moduleInfoOverridesState,
            innerPadding
        )
    }
}

@Composable
private fun AppContentScreen(
    screenState: MutableState<Screen>,
    targetUrlState: MutableState<String>,
    titleState: MutableState<String>,
    previousScreenState: MutableState<Screen>,
    videoItemState: MutableState<ContentItem?>,
    detailItemState: MutableState<ContentItem?>,
    manualState: MutableState<LmqManual?>,
    appContent: AppContent,
    updateInfo: UpdateInfo?,
    updateLoading: Boolean,
    updateMessage: String,
    onUpdateClick: () -> Unit,
    onUpdateDismiss: () -> Unit,
    extraCourseContentState: MutableState<String>,
    moduleInfoOverridesState: MutableState<String>,
    innerPadding: PaddingValues
) {
        when (screenState.value) {
            Screen.TECHNICIAN -> {
   // This screen gets no innerPadding and can only go back to MENU.
   TechnicianDiagnosticApp(
       onBackToMenu = { screenState.value = Screen.MENU }
   )
            }

            Screen.DIAGNOSTIC -> DiagnosticScreen(
                appContent,
                extraCourseContentState.value,
                moduleInfoOverridesState.value
            ) { url, title ->
                openCampus(targetUrlState, titleState, screenState, url, title)
            }
            Screen.STUDENT -> StudentScreen(innerPadding) { url, title ->
                openCampus(targetUrlState, titleState, screenState, url, title)
            }
            // Back from the campus always goes to STUDENT, even when the campus was opened from
            // diagnostic or tools.
            Screen.CAMPUS -> CampusScreen(targetUrlState.value, titleState.value, innerPadding) { screenState.value = Screen.STUDENT }
            Screen.WORKSHOP -> WorkshopScreen(innerPadding)
            Screen.COURSE -> {
                CourseScreen(
                    innerPadding = innerPadding,
                    extraCourseContentText = extraCourseContentState.value,
                    moduleInfoOverridesText = moduleInfoOverridesState.value,
                    onOpenItem = { item -> runItem(screenState, targetUrlState, titleState, previousScreenState, videoItemState, detailItemState, item) },
                    onReloadContent = {
                        extraCourseContentState.value = ContentRepository.loadExtraCourseContent()
                        moduleInfoOverridesState.value = ContentRepository.loadModuleInfoOverrides()
                    }
                )
            }
            // Back clears the item and returns to the screen recorded by runItem.
            Screen.VIDEO -> VideoScreen(videoItemState.value, innerPadding) {
                videoItemState.value = null
                screenState.value = previousScreenState.value
            }
            // The manual is cleared along with the item, so the next detail starts without one.
            Screen.DETAIL -> DetailScreen(detailItemState.value, manualState, innerPadding) {
                detailItemState.value = null
                manualState.value = null
                screenState.value = previousScreenState.value
            }
            // PDF is rendered by DetailScreen too, with the same back handling as DETAIL.
            Screen.PDF -> DetailScreen(detailItemState.value, manualState, innerPadding) {
                detailItemState.value = null
                manualState.value = null
                screenState.value = previousScreenState.value
            }
            Screen.LIBRARY -> LibraryScreen(appContent.library, innerPadding) { item ->
                runItem(screenState, targetUrlState, titleState, previousScreenState, videoItemState, detailItemState, item)
            }
            Screen.TOOLS -> ToolsScreen(innerPadding) { url, title ->
                openCampus(targetUrlState, titleState, screenState, url, title)
            }
            Screen.INSTALLERS -> InstallersScreen(
                appContent.installers,
                appContent.apps + extraApps,
                innerPadding
            ) { item ->
                runItem(screenState, targetUrlState, titleState, previousScreenState, videoItemState, detailItemState, item)
            }
            Screen.HELP -> HelpScreen(innerPadding)
            Screen.MENU -> MainMenu(
                appContent,
                updateInfo,
                updateLoading,
                updateMessage,
                onUpdateClick,
                onUpdateDismiss,
                innerPadding
            ) { item -> runItem(screenState, targetUrlState, titleState, previousScreenState, videoItemState, detailItemState, item) }
        }
}
