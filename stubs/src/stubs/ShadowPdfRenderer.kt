/*
 * Stand-in for Android's PDF renderer, which cannot run under Robolectric 4.18.1 at SDK 35 (its
 * constructor fails on FileDescriptor.getOwnerId$). These Robolectric shadows of PdfRenderer and
 * its Page, registered in src/test/resources/robolectric.properties for the tests and the start
 * command, read the document the app opened, count its pages and take the first MediaBox as the
 * page size; a page renders as a plain sheet with a grey frame, one open page at a time as on a
 * device, and a test may hold rendering with ShadowPdfPage.gate. It is no PDF engine.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var realRenderer: PdfRenderer
    private var pageCount = 0
    var width = 612
    var height = 792
    var pageOpen = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: the descriptor belongs to the caller.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF")) throw IOException("file not in PDF format or corrupted")
        pageCount = Regex("/Type\\s*/Page(?![A-Za-z])").findAll(text).count()
        Regex("/MediaBox\\s*\\[\\s*[-\\d.]+\\s+[-\\d.]+\\s+([\\d.]+)\\s+([\\d.]+)").find(text)?.let {
            width = it.groupValues[1].toFloat().toInt()
            height = it.groupValues[2].toFloat().toInt()
        }
    }

    @Implementation
    protected fun getPageCount(): Int = pageCount

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        if (index !in 0 until pageCount) throw IllegalArgumentException("Invalid page index")
        // Like Android's renderer, one page at a time.
        check(!pageOpen) { "Current page not closed" }
        pageOpen = true
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType, index)
        )
    }

    @Implementation
    protected fun close() = Unit
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private var index = 0
    private lateinit var renderer: ShadowPdfRenderer

    @Implementation
    protected fun __constructor__(document: PdfRenderer, index: Int) {
        this.index = index
        renderer = Shadow.extract(document)
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = renderer.width

    @Implementation
    protected fun getHeight(): Int = renderer.height

    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val frame = Paint().apply { color = Color.GRAY; style = Paint.Style.STROKE; strokeWidth = destination.width / 60f }
        Canvas(destination).drawRect(frame.strokeWidth, frame.strokeWidth, destination.width - frame.strokeWidth, destination.height - frame.strokeWidth, frame)
        gate?.let { it.acquire(); it.release() }
    }

    @Implementation
    protected fun close() {
        renderer.pageOpen = false
    }

    companion object {
        /** A test's hold on rendering: while set with no permit, each render waits on it. */
        @JvmStatic var gate: java.util.concurrent.Semaphore? = null
    }
}
