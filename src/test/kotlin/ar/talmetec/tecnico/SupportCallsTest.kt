/*
 * Checks two helpers against real framework objects under Robolectric: the
 * ComponentDialogPlatformApis calls return or set what the platform provides, and
 * SessionDisposable tears down a PDF session's file and descriptor, or does nothing when it has no
 * session.
 */
package ar.talmetec.tecnico

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.activity.ComponentDialogPlatformApis
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SupportCallsTest {
    @Test fun componentDialogHelpersReachTheirPlatformApis() {
        assertNotNull(ComponentDialogPlatformApis.createRenderNode("ctm"))
        assertNotNull(ComponentDialogPlatformApis.newMediaCapabilitiesBuilder())
        assertNotNull(ComponentDialogPlatformApis.newEditorBoundsInfoBuilder())
        assertNull(ComponentDialogPlatformApis.asWindowInsetsAnimationControlListener(null))
        // A null argument comes back as null, but any other object that is not a listener is
        // expected to throw ClassCastException rather than return null.
        assertThrows(ClassCastException::class.java) { ComponentDialogPlatformApis.asWindowInsetsAnimationControlListener("x") }
        // A set-up activity gives the ComponentDialog a real context to be built on.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        assertNotNull(ComponentDialogPlatformApis.backInvokedDispatcherOf(ComponentDialog(activity)))
        val params = WindowManager.LayoutParams()
        ComponentDialogPlatformApis.setLayoutInDisplayCutoutMode(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
    }

    @Test fun sessionDisposableClosesItsPdfSession() {
        // Disposing with no session must return without throwing.
        SessionDisposable(null).dispose()
        val file = File.createTempFile("ctm_manual_", ".pdf")
        // A PDF from the stub data, so the renderer accepts the file; the path is resolved against
        // the working directory.
        File("stubs/data/files/www.manuals-catalog.example/wp-content/uploads/manuales/sin-2250.pdf").copyTo(file, overwrite = true)
        val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
        SessionDisposable(PdfSession(file, descriptor, PdfRenderer(descriptor), 3)).dispose()
        // Dispose both deletes the session's file and closes its descriptor.
        assertFalse(file.exists())
        assertFalse(descriptor.fileDescriptor.valid())
    }
}
