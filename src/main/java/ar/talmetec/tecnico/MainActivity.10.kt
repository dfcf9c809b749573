package ar.talmetec.tecnico

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.ContentItem

// The body of the info card, the page layout with its title, subtitle and slot
// content, and the small state setters used by the app root.

@Composable
private fun ColumnScope.infoCardContent(
    imageUrl: String,
    title: String,
    body: String,
    badge: String
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // A blank URL leaves out the image entirely, so no empty image slot or extra 7dp gap
        // appears.
        if (imageUrl.isNotBlank()) {
            // The title doubles as the image's accessibility description.
            RemoteContentImage(
                imageUrl = imageUrl,
                contentDescription = title
            )
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            // The weight makes the title fill whatever width the badge leaves, so the badge stays
            // at its natural size at the row's end and a long title wraps instead of squeezing it.
            Text(text = title, color = AppVisualRuntime.cardTitle, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // A blank badge is left out, so the title gets the whole row.
            if (badge.isNotBlank()) { Text(text = badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
        // A blank body adds no row and no spacing.
        if (body.isNotBlank()) { Text(text = body, color = AppVisualRuntime.bodyText) }
    }
}

@Composable
private fun Page(
    title: String,
    subtitle: String,
    content: @Composable () -> Unit
) {
    Column(
        modifier = Modifier.padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = title,
            color = AppVisualRuntime.cardTitle,
            fontSize = 26.sp,
            fontWeight = FontWeight.Bold
        )
        Text(text = subtitle, color = AppVisualRuntime.bodyText, fontSize = 15.sp)
        content()
        // This spacer adds to the 12dp column spacing, so the last item gets 12 + 8 = 20dp below
        // it.
        Spacer(modifier = Modifier.height(8.dp))
    }
}

// Setters for the app root's state holders.
private fun setScreen(state: androidx.compose.runtime.MutableState<Screen>, screen: Screen) { state.value = screen }
private fun setScreen2(state: androidx.compose.runtime.MutableState<Screen>, screen: Screen) { state.value = screen }
private fun setText(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setText2(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setText3(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setText4(state: androidx.compose.runtime.MutableState<String>, value: String) { state.value = value }
private fun setItem(state: androidx.compose.runtime.MutableState<ContentItem>, item: ContentItem) { state.value = item }
private fun setItem2(state: androidx.compose.runtime.MutableState<ContentItem>, item: ContentItem) { state.value = item }
private fun setManual(state: androidx.compose.runtime.MutableState<LmqManual>, manual: LmqManual) { state.value = manual }
