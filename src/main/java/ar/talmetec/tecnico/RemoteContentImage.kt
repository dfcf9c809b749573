/*
 * Shows an image fetched from a URL inside a rounded, width-filling box. The composable first
 * reads a process-wide LRU cache. On a miss, a launched effect downloads and decodes the bitmap on
 * the IO dispatcher and stores it back in the cache. Display options resolved for the URL and
 * description choose the box's aspect ratio and whether the image is cropped or fitted.
 */
package ar.talmetec.tecnico

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ar.talmetec.tecnico.content.ImageDisplayRegistry
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decoded content images by URL for the life of the process; the least recently used leave first
 * once the bitmaps pass an eighth of the memory the VM may use.
 */
object ContentImageCache {
    /**
     * The limit is counted in bytes because sizeOf returns byteCount; the coercion keeps the Int
     * constructor argument from overflowing on very large heaps.
     */
    private val bitmaps = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    fun get(url: String): Bitmap? = bitmaps.get(url)

    fun put(url: String, bitmap: Bitmap) {
        bitmaps.put(url, bitmap)
    }
}

/**
 * Returns null on a non-2xx status, any thrown error or an undecodable body. Only successful
 * decodes are cached, so a failed URL is fetched again the next time its effect runs.
 */
private suspend fun loadContentBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
    ContentImageCache.get(url)?.let { return@withContext it }
    val connection = (URL(url).openConnection() as HttpURLConnection)
    try {
        connection.instanceFollowRedirects = true
        connection.connectTimeout = 8000
        connection.readTimeout = 10000
        connection.requestMethod = "GET"
        connection.setRequestProperty("Accept", "image/*")
        connection.setRequestProperty("User-Agent", "CTM-Tecnico/0.4.3 Android")
        // A 304 or 404, for example, returns null without reading the body.
        if (connection.responseCode !in 200..299) return@withContext null
        BitmapFactory.decodeStream(connection.inputStream)
            ?.also { ContentImageCache.put(url, it) }
    } catch (_: Throwable) {
        null
    } finally {
        // Runs on every path, including the early null return above.
        connection.disconnect()
    }
}

@Composable
fun RemoteContentImage(
    url: String,
    contentDescription: String?,
    modifier: Modifier = Modifier,
) {
    // A blank URL renders nothing and starts no load.
    if (url.isBlank()) return
    val context = LocalContext.current
    val displayOptions = ImageDisplayRegistry.resolve(context, url, contentDescription)
    // Keyed on url so that a new URL starts from its own cache entry instead of keeping the
    // previous bitmap.
    val state = remember(url) { mutableStateOf(ContentImageCache.get(url)) }
    
    LaunchedEffect(url) {
        // Skips the fetch when the cache already supplied a bitmap; the effect restarts whenever
        // url changes.
        if (state.value == null) {
            state.value = loadContentBitmap(url)
        }
    }
    
    // Until a bitmap arrives, or for good if loading failed, nothing is drawn and no space is
    // taken.
    val bitmap = state.value ?: return

    // The height is raised to at least 1 so a zero-height bitmap cannot divide by zero; 1200x800
    // gives 1.5.
    val naturalAspectRatio = bitmap.width.toFloat() / bitmap.height.coerceAtLeast(1).toFloat()

    // Unknown modes fall to the else branch and are clamped; a 600x1200 image (0.5) is shown at
    // 0.78.
    val displayAspectRatio = when (displayOptions.mode) {
        "square" -> 1f
        "banner" -> 16f / 9f
        "wide" -> 3f
        "portrait" -> 4f / 5f
        "landscape" -> 4f / 3f
        "full" -> naturalAspectRatio.coerceIn(0.35f, 4.5f)
        else -> naturalAspectRatio.coerceIn(0.78f, 2.15f)
    }

    // Any fit other than "cover" shows the whole image; "cover" also removes the 2dp padding.
    val imageScale = if (displayOptions.fit == "cover") ContentScale.Crop else ContentScale.Fit
    Box(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(AppVisualRuntime.imageBackground)
            .aspectRatio(displayAspectRatio),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = contentDescription,
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (displayOptions.fit == "cover") 0.dp else 2.dp),
            contentScale = imageScale,
        )
    }
}
