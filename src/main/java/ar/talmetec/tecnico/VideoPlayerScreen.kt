/*
 * Shows a video page for a ContentItem, with a title, an optional description, a 16:9 player and a
 * back button that calls onClose. One ExoPlayer is built per targetUrl and kept across
 * recompositions. A DisposableEffect releases that player when the screen leaves composition or
 * the URL changes.
 */
package ar.talmetec.tecnico

import android.annotation.SuppressLint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import ar.talmetec.tecnico.content.ContentItem

@SuppressLint("UnsafeOptInUsageError")
@Composable
fun VideoPlayerScreen(
    item: ContentItem,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Keyed only on targetUrl, so a change to autoplay alone does not rebuild the player, and
    // playWhenReady keeps its first value.
    val player = remember(item.targetUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(item.targetUrl))
            playWhenReady = item.autoplay
            prepare()
        }
    }

    // Keyed on the player instance, so when targetUrl changes the old player is released here
    // instead of leaking.
    DisposableEffect(player) {
        onDispose {
            player.release()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppVisualRuntime.headerBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A blank or whitespace-only title falls back to the fixed label.
        Text(
            text = item.title.ifBlank { "Video CTM" },
            color = AppVisualRuntime.headerText,
            fontSize = 22.sp,
        )
        if (item.text.isNotBlank()) {
            Text(
                text = item.text,
                color = AppVisualRuntime.secondaryText,
                fontSize = 14.sp,
            )
        }

        // The factory runs once, and the update lambda re-binds the current player and controls
        // flag after recomposition, so a rebuilt player reaches the existing view.
        AndroidView(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f),
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = item.controls
                    // Keeps the display awake while this view is on screen.
                    keepScreenOn = true
                }
            },
            update = { view ->
                view.player = player
                view.useController = item.controls
            },
        )

        Button(
            onClick = onClose,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = AppVisualRuntime.primaryButton,
                contentColor = AppVisualRuntime.primaryButtonText,
            ),
        ) {
            Text("Volver")
        }
    }
}
