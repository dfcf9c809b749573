/*
 * Downloads a PDF from a URL into the app's cache directory, opens it with the platform
 * PdfRenderer, and shows one page at a time as a bitmap with paging and pinch or button zoom.
 * downloadPdf runs once per viewUrl inside a LaunchedEffect and returns a PdfSession holding the
 * temp file, descriptor and renderer. A DisposableEffect keyed on that session closes it when it
 * is replaced or the screen leaves composition. A second effect keyed on session and pageIndex
 * calls renderPdfPage and stores the result in bitmap. All screen state is remembered per viewUrl,
 * so a new manual starts from page zero with fresh state.
 */
package ar.talmetec.tecnico

import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val PdfRed = Color(0xFFD63B32)
private val PdfDark = Color(0xFF171717)
private val PdfSoft = Color(0xFFF3F3F3)
private val PdfText = Color(0xFF4A4A4A)

/**
 * The temp file is created before anything else, so any later failure (HTTP error, timeout, bad
 * header or renderer error) reaches the outer catch, which deletes the file and rethrows. On
 * success the file, descriptor and renderer belong to the returned PdfSession, and the caller must
 * close it.
 */
private suspend fun downloadPdf(contextDir: File, url: String): PdfSession = withContext(Dispatchers.IO) {
    val tempFile = File.createTempFile("ctm_manual_", ".pdf", contextDir)
    try {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.apply {
                instanceFollowRedirects = true
                connectTimeout = 10_000
                readTimeout = 20_000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/pdf,*/*")
                setRequestProperty("User-Agent", "CTM-Tecnico/0.4.3 Android")
            }
            val code = connection.responseCode
            // Any code outside 2xx, such as 404 or 500, throws before the body is read, so an
            // error page is never written into the file.
            if (code !in 200..299) throw IOException("El servidor respondió HTTP $code")
            tempFile.outputStream().use { output -> connection.inputStream.use { input -> input.copyTo(output) } }
        } finally {
            // Runs whether the copy succeeded or threw; the size and header checks after this only
            // read the local file.
            connection.disconnect()
        }
        // Fewer than five bytes cannot hold the header checked below.
        if (tempFile.length() < 5) throw IOException("El PDF llegó vacío")
        // The file must start with the PDF magic bytes
        val header = tempFile.inputStream().use { input -> ByteArray(5).also { input.read(it) } }.toString(Charsets.US_ASCII)
        if (!header.startsWith("%PDF")) throw IOException("El servidor no devolvió un PDF válido")
        val descriptor = ParcelFileDescriptor.open(tempFile, ParcelFileDescriptor.MODE_READ_ONLY)
        // If the constructor throws, no session will own the descriptor, so it is closed here
        // before the error goes on to the outer catch that deletes the file.
        val renderer = runCatching { PdfRenderer(descriptor) }.getOrElse { runCatching { descriptor.close() }; throw it }
        val pageCount = renderer.pageCount
        // The renderer and descriptor are closed here because the outer catch only deletes the
        // file.
        if (pageCount <= 0) {
            runCatching { renderer.close() }
            runCatching { descriptor.close() }
            throw IOException("El PDF no contiene páginas visibles")
        }
        PdfSession(tempFile, descriptor, renderer, pageCount)
    } catch (error: Throwable) {
        runCatching { tempFile.delete() }
        throw error
    }
}

private suspend fun renderPdfPage(session: PdfSession, pageIndex: Int): Bitmap = withContext(Dispatchers.IO) {
    // Clamps out-of-range requests; with 5 pages, index 7 becomes 4. This relies on pageCount
    // being at least 1, which downloadPdf guarantees by rejecting empty documents.
    val safeIndex = pageIndex.coerceIn(0, session.pageCount - 1)
    // use() closes the page before returning, because PdfRenderer allows only one open page at a
    // time.
    // The lock makes a render that outlives its cancelled effect finish before the next opens.
    synchronized(session.renderer) {
        session.renderer.openPage(safeIndex).use { page ->
            val targetWidth = 1500
            // Width is fixed at 1500 px and height follows the page's aspect ratio: a 612x792 page
            // gives 1500 * 1.294 = 1941 px. Both coerceAtLeast(1) calls keep the bitmap size valid
            // for degenerate page sizes.
            val targetHeight = (targetWidth * (page.height.toFloat() / page.width.coerceAtLeast(1))).toInt().coerceAtLeast(1)
            Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888).apply {
                // The new bitmap is cleared to white before the page is drawn onto it, so areas
                // the page leaves unpainted show as white paper.
                eraseColor(android.graphics.Color.WHITE)
                page.render(this, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
        }
    }
}

@Composable
fun PdfViewerScreen(manual: LmqManual, onClose: () -> Unit) {
    val context = LocalContext.current
    // Every state below is keyed on viewUrl, so passing a different manual discards the old values
    // instead of reusing them.
    var session by remember(manual.viewUrl) { mutableStateOf<PdfSession?>(null) }
    var loading by remember(manual.viewUrl) { mutableStateOf(true) }
    var error by remember(manual.viewUrl) { mutableStateOf<String?>(null) }
    var pageIndex by remember(manual.viewUrl) { mutableIntStateOf(0) }
    var bitmap by remember(manual.viewUrl) { mutableStateOf<Bitmap?>(null) }
    var pageLoading by remember(manual.viewUrl) { mutableStateOf(false) }
    var scale by remember(manual.viewUrl) { mutableFloatStateOf(1f) }
    var offset by remember(manual.viewUrl) { mutableStateOf(Offset.Zero) }

    // Relaunches when viewUrl changes, cancelling a download still in progress. A successful load
    // also resets the page to the first one.
    LaunchedEffect(manual.viewUrl) {
        loading = true
        error = null
        bitmap = null
        runCatching { downloadPdf(context.cacheDir, manual.viewUrl) }
            .onSuccess { session = it; pageIndex = 0 }
            .onFailure { error = it.message ?: "No se pudo abrir el manual" }
        loading = false
    }

    // The session is captured in current so that onDispose closes the session this effect started
    // with, not whatever session holds by the time of disposal.
    DisposableEffect(session) {
        val current = session
        onDispose { current?.close() }
    }

    // Does nothing until a session exists. Changing the page cancels the running render and starts
    // a new one, and zoom and pan are reset so each page opens at 100%.
    LaunchedEffect(session, pageIndex) {
        val current = session ?: return@LaunchedEffect
        pageLoading = true
        bitmap = null
        scale = 1f
        offset = Offset.Zero
        runCatching { renderPdfPage(current, pageIndex) }
            .onSuccess { bitmap = it }
            // A page change cancels this effect; that is no render failure.
            .onFailure { if (it is CancellationException) throw it; error = it.message ?: "No se pudo mostrar esta página" }
        pageLoading = false
    }

    // Panning only applies while zoomed in
    val transform = rememberTransformableState { zoomChange, panChange, _ ->
        val nextScale = (scale * zoomChange).coerceIn(1f, 4f)
        scale = nextScale
        // Scales below 1.01 count as unzoomed, so the offset snaps back to zero and the page
        // cannot be dragged while it fits the screen.
        offset = if (nextScale <= 1.01f) Offset.Zero else offset + panChange
    }

    Column(Modifier.fillMaxSize().background(PdfSoft)) {
        Row(Modifier.fillMaxWidth().background(PdfDark).padding(horizontal = 12.dp, vertical = 11.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = onClose) { Text("Volver") }
            Column(Modifier.weight(1f)) {
                Text(manual.title.ifBlank { "Manual" }, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                Text("Visor CTM · archivo temporal privado", color = Color(0xFFBDBDBD), fontSize = 11.sp)
            }
        }

        when {
            // The branch order matters: loading wins over error, and a render failure sets error,
            // which replaces the page view with the error card.
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = PdfRed)
                    Text("Preparando manual…", color = PdfText)
                }
            }
            error != null -> Box(Modifier.fillMaxSize().padding(20.dp), contentAlignment = Alignment.Center) {
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) { Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text("No se pudo abrir el PDF", color = PdfDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(error.orEmpty(), color = PdfText)
                    Button(onClick = onClose, colors = ButtonDefaults.buttonColors(containerColor = PdfRed)) { Text("Volver al menú") }
                } }
            }
            else -> session?.let { active ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Disabled on the first page; coerceAtLeast also keeps the index from going
                    // below zero.
                    OutlinedButton(onClick = { pageIndex = (pageIndex - 1).coerceAtLeast(0) }, enabled = pageIndex > 0) { Text("◀") }
                    Text("Página ${pageIndex + 1} de ${active.pageCount}", modifier = Modifier.weight(1f), color = PdfText, fontWeight = FontWeight.SemiBold)
                    // Steps down by 0.35, stopping at 1: 1.7 goes to 1.35 and then to 1.0, which
                    // also clears the pan offset.
                    OutlinedButton(onClick = { scale = (scale - 0.35f).coerceAtLeast(1f); if (scale <= 1.01f) offset = Offset.Zero }) { Text("−") }
                    // The percentage is truncated, so a scale of 1.35 shows as 135%.
                    Text("${(scale * 100).toInt()}%", color = PdfText, fontSize = 12.sp)
                    // Steps up by 0.35, capped at 4; 3.8 becomes 4.0. The offset is kept so the
                    // view stays on the same spot.
                    OutlinedButton(onClick = { scale = (scale + 0.35f).coerceAtMost(4f) }) { Text("+") }
                    // Enabled until the last index, pageCount - 1.
                    OutlinedButton(onClick = { pageIndex = (pageIndex + 1).coerceAtMost(active.pageCount - 1) }, enabled = pageIndex < active.pageCount - 1) { Text("▶") }
                }

                // The gesture handler sits on the whole area, so pinches and drags work anywhere
                // around the page, not only on the image.
                Box(Modifier.fillMaxWidth().weight(1f).background(Color(0xFFE3E3E3)).transformable(transform), contentAlignment = Alignment.Center) {
                    val pageBitmap = bitmap
                    // bitmap is cleared at the start of each render, so the spinner also shows for
                    // the moment between a page change and the effect running.
                    if (pageLoading || pageBitmap == null) {
                        CircularProgressIndicator(modifier = Modifier.size(30.dp), color = PdfRed)
                    } else {
                        Image(
                            bitmap = pageBitmap.asImageBitmap(),
                            contentDescription = "Página ${pageIndex + 1}",
                            modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(8.dp).graphicsLayer(scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // The hint below the page is shown whenever a session is open.
                Text("Pellizcá para ampliar y arrastrá para recorrer la página. El PDF se guarda sólo temporalmente en la caché de la app.", modifier = Modifier.fillMaxWidth().padding(10.dp), color = PdfText, fontSize = 11.sp)
            }
        }
    }
}
