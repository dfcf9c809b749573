package ar.talmetec.tecnico

import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class ScreensTest : AppTest() {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()

    private fun start(defaults: Boolean = false) {
        controller = launchApp(prepare = { if (defaults) StubServer.override("app-content.example/wp-json/ctm-app/v1/content", 503, "{}") })
        rule.waitForText(if (defaults) "Tu centro técnico CTM" else "Centro técnico del servidor")
    }

    private fun back() {
        rule.waitForIdle()
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitForIdle()
    }

    private fun webUrl() = shadowOf(findWebView(activity)).lastLoadedUrl

    @Test fun detailOpensAndVolverReturns() {
        start()
        rule.click("Ficha de tensión", substring = true)
        rule.onNodeWithText("Ajustá primero la bobina y después el tensor superior.").assertExists()
        rule.click("Volver")
        rule.onNodeWithText("Centro técnico del servidor").assertExists()
    }

    @Test fun videoPlaysTheItemsUrlAsTheItemSays() {
        start()
        rule.click("Video de enhebrado", substring = true)
        rule.waitForText("Paso a paso del enhebrado superior.")
        val playerView = views(activity).filterIsInstance<PlayerView>().first()
        val player: Player = playerView.player!!
        assertEquals("https://media.example/video/enhebrado.mp4", player.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertTrue(player.playWhenReady)
        assertFalse(playerView.useController)
        rule.tab("Inicio").assertDoesNotExist()
        rule.click("Volver")
        rule.onNodeWithText("Centro técnico del servidor").assertExists()
    }

    @Test fun campusItemOpensItsUrlOrTheDefault() {
        start()
        rule.click("Campus virtual", substring = true)
        rule.waitForText("Campus Técnico CTM")
        assertEquals("https://campus.example/mi-curso/", webUrl())
        rule.onNodeWithContentDescription("Cerrar").performClick()
        rule.onNodeWithText("Seguridad de la app").assertExists()
        rule.tab("Inicio").performClick()
        rule.click("Informar novedades")
        rule.click("Campus del alumno", substring = true)
        rule.waitForText("Campus Técnico CTM")
        assertEquals("https://campus.example/acceso-alumnos/", webUrl())
    }

    @Test fun sectionsListTheirItems() {
        start(defaults = true)
        rule.tab("Diagnóstico").performClick()
        rule.onNodeWithText("Rompe el hilo superior").assertExists()
        rule.onNodeWithText("Se traba en la zona del crochet").assertExists()
        rule.tab("Taller").performClick()
        rule.onNodeWithText("Sincronización").assertExists()
        rule.onNodeWithText("PRO").assertExists()
    }

    @Test fun courseAndStudentButtonsOpenTheCampusPages() {
        start(defaults = true)
        val enrol = "https://campus.example/curso/curso-de-reparacion-de-maquinas-de-coser/"
        val login = "https://campus.example/acceso-alumnos/"
        listOf("Continuar con mi cuenta CTM" to enrol, "Ya tengo cuenta CTM" to login).forEach { (button, url) ->
            rule.tab("Inicio").performClick()
            rule.click("Informar novedades")
            rule.click(button)
            rule.waitForText("Campus Técnico CTM")
            assertEquals(url, webUrl())
        }
        listOf("Ingresar con mi cuenta CTM" to login, "Inscribirme a un curso" to enrol).forEach { (card, url) ->
            rule.tab("Inicio").performClick()
            rule.click("Acceso de alumno", substring = true)
            rule.click(card, substring = true)
            rule.waitForText("Campus Técnico CTM")
            assertEquals(url, webUrl())
        }
    }

    @Test fun campusKeepsOnlyHttpsCampusLinksInside() {
        start()
        rule.click("Campus virtual", substring = true)
        rule.waitForText("Campus Técnico CTM")
        val web = findWebView(activity)
        val client = shadowOf(web).webViewClient
        fun opens(url: String) = client.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(opens("https://campus.example/clase/2"))
        assertFalse(opens("https://aula.campus.example/"))
        assertNull(shadowOf(activity.application).nextStartedActivity)
        listOf("https://tienda.example/curso", "http://campus.example/", "https://evilcampus.example/").forEach {
            assertTrue(opens(it))
            assertEquals(it, shadowOf(activity.application).nextStartedActivity.dataString)
        }
        shadowOf(web).pushEntryToHistory("https://campus.example/mi-curso/")
        shadowOf(web).pushEntryToHistory("https://campus.example/clase/2")
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        rule.onNodeWithText("Campus virtual").assertExists()
        back()
        rule.onNodeWithText("Seguridad de la app").assertExists()
    }

    @Test fun systemBackFollowsTheAppsRules() {
        start()
        rule.tab("Diagnóstico").performClick()
        rule.click("Ruido en el crochet", substring = true)
        rule.onNodeWithText("Aceitá los puntos marcados en el manual.").assertExists()
        back()
        rule.onNodeWithText("Frunce la costura").assertExists()
        back()
        rule.onNodeWithText("Centro técnico del servidor").assertExists()
        rule.click("Video de enhebrado", substring = true)
        back()
        rule.onNodeWithText("Centro técnico del servidor").assertExists()
        rule.tab("Manuales").performClick()
        rule.click("Abrir catálogo")
        rule.onNodeWithText("Todos").performClick()
        rule.waitForText("Ver manual")
        rule.onAllNodesWithText("Ver manual")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Visor CTM · archivo temporal privado")
        back()
        rule.onNodeWithText("Guías rápidas").assertExists()
        back()
        rule.onNodeWithText("Centro técnico del servidor").assertExists()
    }
}
