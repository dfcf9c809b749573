package ar.talmetec.tecnico

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Semaphore
import stubs.ShadowPdfPage
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class LibraryTest : AppTest() {
    private val primary = "www.manuals-catalog.example/wp-json/lmq-manuales/v1/manuales"

    private fun openCatalogue(prepare: () -> Unit = {}) {
        launchApp(prepare = prepare)
        rule.waitForText("Manuales")
        rule.tab("Manuales").performClick()
        rule.onNodeWithText("Catálogo de manuales").assertExists()
        rule.click("Abrir catálogo")
    }

    private fun search(query: String) {
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.click("Buscar")
    }

    @Test fun libraryHomeShowsManualsCardAndGuides() {
        launchApp()
        rule.waitForText("Manuales")
        rule.tab("Manuales").performClick()
        listOf("Biblioteca del servidor", "Catálogo de manuales", "Guías rápidas", "Guía de Prensatelas", "Guía de Agujas", "Abrir agujas")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun searchListsMatchesAndPages() {
        openCatalogue()
        search("singer")
        rule.waitForText("Manual de usuario Singer Facilita 4423")
        rule.onNodeWithText("Manual de usuario Singer Tradition 2250").assertExists()
        rule.onNodeWithText("Manual de usuario Brother JX2517").assertDoesNotExist()
        rule.click("Todos")
        rule.waitForText("Página 1 de 2")
        rule.click("▶")
        rule.waitForText("Página 2 de 2")
        rule.onNodeWithText("Manual de usuario Singer Tradition 2250").assertExists()
        assertTrue(StubServer.requests.last().contains("page=2"))
    }

    @Test fun primaryFailureFallsBackToTheNextEndpoint() {
        openCatalogue { StubServer.override(primary, 500, "{}") }
        search("janome")
        rule.waitForText("Manual de usuario Janome 2212")
        val catalogue = StubServer.requests.filter { it.contains("manuals-catalog") }
        assertEquals(listOf(primary, "www.manuals-catalog.example/"), catalogue.map { it.substringBefore('?') })
    }

    @Test fun failingCatalogueShowsTheLastError() {
        openCatalogue {
            listOf(primary, "www.manuals-catalog.example/", "www.manuals-catalog.example/wp-admin/admin-ajax.php")
                .forEach { StubServer.override(it, 500, "{}") }
            StubServer.override("manuals-catalog.example/", 503, """{"message":"Catálogo en mantenimiento"}""")
        }
        search("singer")
        rule.waitForText("HTTP 503: Catálogo en mantenimiento")
    }

    @Test fun emptyResultIsSaidPlainly() {
        openCatalogue()
        search("zzz")
        rule.waitForText("No se encontraron manuales para esa búsqueda.")
    }

    @Test fun guideItemAndBack() {
        launchApp()
        rule.waitForText("Manuales")
        rule.tab("Manuales").performClick()
        rule.click("Ver guía")
        rule.onNodeWithText("Los prensatelas más usados.").assertExists()
        rule.click("Ver ficha")
        rule.onNodeWithText("Se coloca a la izquierda o a la derecha de la aguja.").assertExists()
        rule.click("← Volver a la guía")
        rule.onNodeWithText("Ver ojal").assertExists()
        rule.click("← Volver a Biblioteca")
        rule.onNodeWithText("Guías rápidas").assertExists()
    }

    @Test fun manualWithFileOpensThePdfViewerAndVolverReturns() {
        openCatalogue()
        search("tradition")
        rule.waitForText("Ver manual")
        rule.click("Ver manual")
        rule.waitForText("Página 1 de 3")
        val shown = { page: Int -> rule.onAllNodesWithContentDescription("Página $page").fetchSemanticsNodes().isNotEmpty() }
        rule.waitUntil(10_000) { shown(1) }
        // A second tap while the first page change still renders waits for it, with no error.
        val gate = Semaphore(0).also { ShadowPdfPage.gate = it }
        rule.click("▶")
        rule.waitForText("Página 2 de 3")
        rule.waitUntil { gate.hasQueuedThreads() }
        rule.click("▶")
        rule.waitForText("Página 3 de 3")
        Thread.sleep(500) // the second render reaches the renderer while the first holds its page
        gate.release()
        rule.waitUntil(10_000) { shown(3) }
        rule.onNodeWithText("No se pudo abrir el PDF").assertDoesNotExist()
        rule.onNodeWithText("Volver").performClick()
        rule.onNodeWithText("Catálogo de manuales").assertExists()
    }

    @Test fun fileThatIsNotAPdfShowsTheErrorCard() {
        openCatalogue()
        search("necchi")
        rule.waitForText("Ver manual")
        rule.click("Ver manual")
        rule.waitForText("No se pudo abrir el PDF")
        rule.onNodeWithText("El servidor no devolvió un PDF válido").assertExists()
    }
}
