package ar.talmetec.tecnico

import android.app.Application
import android.os.Looper
import android.webkit.CookieManager
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SecurityTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val campus = "https://campus.example"

    private fun openAccount() {
        launchApp()
        rule.waitForText("Mi cuenta")
        rule.tab("Mi cuenta").performClick()
        rule.onNodeWithText("Seguridad de la app").assertExists()
    }

    private fun typePins(pin: String, repeat: String) {
        rule.onNode(hasSetTextAction() and hasText("Nuevo PIN")).performTextReplacement(pin)
        rule.onNode(hasSetTextAction() and hasText("Repetir PIN")).performTextReplacement(repeat)
        rule.click("Guardar")
    }

    @Test fun accountShowsCampusButtonVersionAndSecurity() {
        openAccount()
        listOf("Ingresar al Campus CTM", "CTM Técnico 0.4.3 · canal DIRECT", "Mantener sesión iniciada", "Activar PIN de 4 dígitos")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.click("Ingresar al Campus CTM")
        rule.waitForText("Mi Campus CTM")
    }

    @Test fun pinIsActivatedOnlyWithTwoEqualEntriesThenDisabled() {
        openAccount()
        rule.click("Activar PIN de 4 dígitos")
        typePins("1234", "1235")
        rule.onNodeWithText("Los PIN no coinciden.").assertExists()
        assertFalse(AppSecurity.isPinEnabled(app))
        rule.click("Cancelar")
        rule.click("Activar PIN de 4 dígitos")
        typePins("12", "12")
        rule.onNodeWithText("El PIN debe tener 4 dígitos.").assertExists()
        rule.click("Cancelar")
        rule.click("Activar PIN de 4 dígitos")
        typePins("2468", "2468")
        rule.waitForText("PIN configurado", substring = true)
        assertTrue(AppSecurity.verifyPin(app, "2468"))
        assertFalse(AppSecurity.verifyPin(app, "2469"))
        rule.click("Cambiar PIN")
        typePins("1357", "1357")
        rule.waitForIdle()
        assertTrue(AppSecurity.verifyPin(app, "1357"))
        rule.click("Desactivar PIN")
        rule.click("Desactivar")
        rule.waitForText("PIN desactivado.")
        assertFalse(AppSecurity.isPinEnabled(app))
    }

    @Test fun keepSessionSwitchAndCampusLogoutClearTheCookies() {
        openAccount()
        val cookies = CookieManager.getInstance()
        cookies.setCookie(campus, "sesion=1")
        rule.onNodeWithText("Mantener sesión iniciada").assertExists()
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)
        rule.waitForText("Sesión guardada eliminada.")
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(AppSecurity.rememberSession(app))
        assertNull(cookies.getCookie(campus))
        cookies.setCookie(campus, "sesion=2")
        rule.click("Cerrar sesión del Campus guardada")
        rule.click("Cerrar sesión")
        rule.waitForText("Sesión del Campus eliminada de este dispositivo.")
        assertNull(cookies.getCookie(campus))
    }

    @Test fun lockAtStartWrongPinThenRightPinThenRotation() {
        AppSecurity.setPin(app, "4321")
        val controller = launchApp()
        rule.onNodeWithText("Ingresá tu PIN").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("1111")
        rule.click("Entrar")
        rule.onNodeWithText("PIN incorrecto.").assertExists()
        rule.onNode(hasSetTextAction()).performTextReplacement("4321")
        rule.onNodeWithText("PIN incorrecto.").assertDoesNotExist()
        rule.click("Entrar")
        rule.waitForText("Centro técnico del servidor")
        controller.recreate()
        rule.waitForText("Centro técnico del servidor")
        rule.onNodeWithText("Ingresá tu PIN").assertDoesNotExist()
    }

    @Test fun relocksAfterAMinuteInTheBackgroundOnly() {
        val controller = launchApp()
        AppSecurity.setPin(app, "4321")
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        controller.restart().resume()
        rule.onNodeWithText("Ingresá tu PIN").assertDoesNotExist()
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        controller.restart().resume()
        rule.onNodeWithText("Ingresá tu PIN").assertExists()
    }

    @Test fun forgottenPinIsClearedAndUnlocks() {
        AppSecurity.setPin(app, "4321")
        launchApp()
        rule.click("Olvidé mi PIN")
        rule.click("Borrar PIN")
        rule.waitForText("Centro técnico del servidor")
        assertFalse(AppSecurity.isPinEnabled(app))
    }
}
