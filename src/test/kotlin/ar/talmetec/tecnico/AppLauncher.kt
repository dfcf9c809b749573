package ar.talmetec.tecnico

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The start command (README): launches MainActivity under Robolectric against the stub server,
 * lets the start-up work finish, prints the texts on screen and writes target/screens/home.png.
 * Left out of the default test run; run by name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher : AppTest() {
    @Test fun start() {
        val activity = launchApp().get()
        rule.waitForText("Centro técnico del servidor")
        rule.waitForText("Actualización disponible")
        rule.waitUntil(10_000) { stubs.StubServer.requests.any { it.startsWith("tienda.example") } }
        rule.waitForIdle()
        println("Screen texts:")
        rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("  " + it.text) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        var result = -1
        PixelCopy.request(activity.window, Rect(0, 0, root.width, root.height), bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
        val file = File("target/screens/home.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot ${bitmap.width}x${bitmap.height}: $file")
    }
}
