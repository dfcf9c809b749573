/*
 * Exercises the update flow against the stub server: check reads the published update document,
 * and downloadAndInstall fetches the APK, verifies its SHA-256 and passes it to the package
 * installer through a FileProvider URI. The account tab wires both calls to its buttons. Tests
 * steer the server with override on the update route, and reset drops the override so the
 * published 0.4.4 is served again.
 */
package ar.talmetec.tecnico

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import ar.talmetec.tecnico.update.UpdateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class UpdateTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The key form StubServer matches overrides on: host plus path, with no scheme and no query.
     */
    private val route = "app-content.example/wp-json/ctm-app/v1/update"

    /**
     * start returns at once when the server is already running; reset clears the overrides and the
     * request log.
     */
    private fun stub() = StubServer.apply { start(); reset() }

    /** FileProvider keeps its roots in a static cache, which would hold an earlier test's cache dir. */
    @Before fun forgetFileProviderRoots() = ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()

    @Test fun checkReturnsTheNewerPublishedVersionOnly() {
        stub()
        val info = UpdateService.check()!!
        assertEquals("0.4.4", info.versionName)
        assertEquals("https://app-content.example/downloads/ctm-tecnico-0.4.4.apk", info.apkUrl)
        // 64 hex digits, the 32-byte digest the stub works out from the APK file.
        assertEquals(64, info.sha256.length)
        StubServer.override(route, 200, """{"versionName":"0.4.3","apkUrl":"https://app-content.example/x.apk","sha256":"00"}""")
        assertNull(UpdateService.check())
        StubServer.override(route, 200, """{"versionName":"0.10.0","apkUrl":"https://app-content.example/x.apk","sha256":"00"}""")
        // 0.10.0 counts as newer although it sorts below 0.4.4 as text, so versions are compared
        // part by part as numbers.
        assertEquals("0.10.0", UpdateService.check()?.versionName)
        StubServer.override(route, 500, "{}")
        assertThrows(IOException::class.java) { UpdateService.check() }
    }

    @Test fun matchingApkGoesToThePackageInstaller() {
        stub()
        val info = UpdateService.check()!!
        UpdateService.downloadAndInstall(app, info).getOrThrow()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The URI names the same updates/ctm-tecnico-0.4.4.apk path that the next test looks for
        // under the cache dir.
        assertEquals("content://ar.talmetec.tecnico.fileprovider/updates/ctm-tecnico-0.4.4.apk", intent.data.toString())
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // Read permission lets the installer open the content URI, and a new task is needed to
        // start an activity from the application context.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test fun wrongShaIsRefusedAndStartsNothing() {
        stub()
        val info = UpdateService.check()!!.copy(sha256 = "0".repeat(64))
        val result = UpdateService.downloadAndInstall(app, info)
        assertTrue(result.exceptionOrNull()!!.message!!.contains("SHA-256"))
        assertNull(shadowOf(app).nextStartedActivity)
        // A refused download leaves no APK behind.
        assertFalse(File(app.cacheDir, "updates/ctm-tecnico-0.4.4.apk").exists())
    }

    @Test fun accountCheckShowsTheUpdateCardWhoseButtonInstalls() {
        // The override answers with version 0.4.3, which check treats as not newer, so the first
        // search reports the latest version.
        launchApp(prepare = { StubServer.override(route, 200, """{"versionName":"0.4.3"}""") })
        rule.waitForText("Mi cuenta")
        rule.tab("Mi cuenta").performClick()
        rule.click("Buscar actualizaciones")
        rule.waitForText("Tenés la última versión disponible.")
        // Dropping the override brings back the published 0.4.4 for the second search.
        StubServer.reset()
        rule.click("Buscar actualizaciones")
        rule.waitForText("Nueva versión 0.4.4 disponible.")
        rule.click("Descargar e instalar")
        rule.waitForText("Actualización verificada. Android abrirá el instalador.")
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
    }
}
