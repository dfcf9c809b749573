package ar.talmetec.tecnico

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

/** Starts the stub server (once) with no overrides, runs prepare, then MainActivity as Android would. */
fun launchApp(intent: Intent? = null, prepare: () -> Unit = {}): ActivityController<MainActivity> {
    StubServer.start()
    StubServer.reset()
    prepare()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * The compose rule of the app's tests. No test destroys its activity: under Robolectric a destroyed
 * activity's compose root never reports idle again, which would stall every later test.
 */
abstract class AppTest {
    @get:Rule val rule = createEmptyComposeRule()
}

/** Waits until some node shows this text, substring match when asked. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeoutMillis: Long = 10_000) =
    waitUntil(timeoutMillis) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

/** A bottom-bar item by its label. */
fun ComposeTestRule.tab(label: String) =
    onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))

/** Clicks the node showing this text through its click action, wherever it is on the screen. */
fun ComposeTestRule.click(text: String, substring: Boolean = false) {
    onNodeWithText(text, substring = substring).performSemanticsAction(SemanticsActions.OnClick)
}

/** The views on the activity's screen, depth first. */
fun views(activity: android.app.Activity): Sequence<android.view.View> {
    fun walk(view: android.view.View): Sequence<android.view.View> = sequenceOf(view) +
        ((view as? android.view.ViewGroup)?.let { group -> (0 until group.childCount).asSequence().flatMap { walk(group.getChildAt(it)) } } ?: emptySequence())
    return walk(activity.window.decorView)
}

fun findWebView(activity: android.app.Activity) = views(activity).filterIsInstance<android.webkit.WebView>().first()
