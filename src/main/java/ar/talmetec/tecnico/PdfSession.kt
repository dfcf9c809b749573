/*
 * Bundles an open PDF file with its descriptor, renderer and page count.
 */
package ar.talmetec.tecnico

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.File

internal class PdfSession(
    val file: File,
    val descriptor: ParcelFileDescriptor,
    val renderer: PdfRenderer,
    val pageCount: Int
) {
    /**
     * Closes renderer, then descriptor, then deletes the file; each failure is swallowed so later
     * steps still run.
     */
    fun close() {
        runCatching { renderer.close() }
        runCatching { descriptor.close() }
        runCatching { file.delete() }
    }
}
