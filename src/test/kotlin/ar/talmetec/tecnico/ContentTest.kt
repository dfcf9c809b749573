package ar.talmetec.tecnico

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ar.talmetec.tecnico.content.AppContentService
import ar.talmetec.tecnico.content.AppearanceConfig
import ar.talmetec.tecnico.content.ImageDisplayOptions
import ar.talmetec.tecnico.content.ImageDisplayRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ContentTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val contentRoute = "app-content.example/wp-json/ctm-app/v1/content"

    @Test fun badDocumentKeepsWhatWasShownAndTheCache() {
        launchApp()
        rule.waitForText("Centro técnico del servidor")
        StubServer.override(contentRoute, 200, "<html>mantenimiento</html>")
        assertTrue(AppContentService.refresh(app).isFailure)
        assertEquals(7, AppContentService.loadCached(app).revision)
        launchApp(prepare = { StubServer.override(contentRoute, 200, "<html>mantenimiento</html>") })
        rule.waitUntil(10_000) { StubServer.requests.any { it.startsWith(contentRoute) } }
        rule.waitForIdle()
        // The first activity still shows the refreshed content; the second shows it from the cache.
        assertEquals(2, rule.onAllNodesWithText("Centro técnico del servidor").fetchSemanticsNodes().size)
    }

    @Test fun appearanceIsCachedAndAppliedWithInvalidColoursFallingBack() {
        StubServer.start()
        StubServer.reset()
        val config = AppearanceService.refresh(app).getOrThrow()
        assertEquals("#0D3B66", config.headerBackground)
        assertEquals(AppearanceConfig.defaults().accent, config.accent)
        assertEquals(config, AppearanceService.loadCached(app))
        AppVisualRuntime.apply(config)
        assertEquals(Color(0xFF0D3B66), AppVisualRuntime.headerBackground)
        assertEquals(Color(0xFFD63B32), AppVisualRuntime.accent)
        // The runtime keeps its previous colour for a value it cannot read.
        AppVisualRuntime.apply(config.copy(accent = "#112233"))
        AppVisualRuntime.apply(config.copy(accent = "12345", badge = "#ABCDEF"))
        assertEquals(Color(0xFF112233), AppVisualRuntime.accent)
        assertEquals(Color(0xFFABCDEF), AppVisualRuntime.badge)
        StubServer.override("content.example/wp-json/ctm-app/v1/content", 500, "{}")
        assertTrue(AppearanceService.refresh(app).isFailure)
        assertEquals(config, AppearanceService.loadCached(app))
    }

    @Test fun contentImageIsFetchedOnceThenServedFromTheCache() {
        val image = "https://media.example/img/aviso.png?v=${System.nanoTime()}"
        val document = File("stubs/data/content.json").readText().replace("https://media.example/img/aviso.png", image)
        launchApp(prepare = { StubServer.override(contentRoute, 200, document) })
        rule.waitUntil(10_000) { rule.onAllNodesWithContentDescription("Nuevo módulo de diagnóstico").fetchSemanticsNodes().isNotEmpty() }
        assertNotNull(ContentImageCache.get(image))
        rule.tab("Diagnóstico").performClick()
        rule.tab("Inicio").performClick()
        rule.onAllNodesWithContentDescription("Nuevo módulo de diagnóstico").fetchSemanticsNodes().single()
        assertEquals(1, StubServer.requests.count { it.startsWith("media.example/img/aviso.png") })
    }

    @Test fun imageDisplayOptionsComeFromTheCachedContent() {
        StubServer.start()
        StubServer.reset()
        AppContentService.refresh(app).getOrThrow()
        val tension = "https://media.example/img/tension.png"
        assertEquals(ImageDisplayOptions("banner", "cover"), ImageDisplayRegistry.resolve(app, tension, "Ficha de tensión"))
        assertEquals(ImageDisplayOptions("banner", "cover"), ImageDisplayRegistry.resolve(app, tension, "otra descripción"))
        assertEquals(ImageDisplayOptions(), ImageDisplayRegistry.resolve(app, "https://media.example/img/tension-detalle.png", "Imagen de Ficha de tensión"))
        assertEquals(ImageDisplayOptions(), ImageDisplayRegistry.resolve(app, "https://media.example/img/otra.png", null))
    }
}
