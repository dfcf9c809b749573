package ar.talmetec.tecnico

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppTest() {
    @Test fun firstStartShowsDefaultHomeAndFiveBottomItems() {
        launchApp(prepare = { StubServer.override("app-content.example/wp-json/ctm-app/v1/content", 503, "{}") })
        rule.onNodeWithText("Tu centro técnico CTM").assertExists()
        listOf("Inicio", "Diagnóstico", "Biblioteca", "Taller", "Cuenta").forEach { rule.tab(it).assertExists() }
    }

    @Test fun eachBottomItemShowsItsScreen() {
        launchApp(prepare = { StubServer.override("app-content.example/wp-json/ctm-app/v1/content", 503, "{}") })
        mapOf(
            "Diagnóstico" to "Diagnóstico CTM",
            "Biblioteca" to "Biblioteca CTM",
            "Taller" to "Taller móvil",
            "Cuenta" to "Mi cuenta",
            "Inicio" to "Tu centro técnico CTM",
        ).forEach { (tab, title) ->
            rule.tab(tab).performClick()
            rule.onNodeWithText(title).assertExists()
        }
    }

    @Test fun refreshShowsTheServersContent() {
        launchApp()
        rule.waitForText("Centro técnico del servidor")
        rule.onNodeWithText("Nuevo módulo de diagnóstico").assertExists()
        rule.tab("Manuales").assertExists()
        rule.tab("Taller").assertDoesNotExist()
    }
}
