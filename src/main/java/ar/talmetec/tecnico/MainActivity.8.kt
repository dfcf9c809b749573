package ar.talmetec.tecnico

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.ContentItem

// Native detail screen: lays out an item's title, badge, image, text and detail card.
@Composable
private fun NativeDetailScreen(item: ContentItem, onClose: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().background(AppVisualRuntime.background).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
    ) {
        // Header sits inside the scrolling column, so it scrolls away with the content.
        Header()
        Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            OutlinedButton(onClick = onClose) { Text("Volver", fontWeight = FontWeight.Bold) }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the width the badge leaves free, so a long title
                // wraps instead of pushing the badge off screen.
                Text(item.title, modifier = Modifier.weight(1f), color = AppVisualRuntime.cardTitle, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                if (item.badge.isNotBlank()) Text(item.badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Blank or whitespace-only fields are skipped, so spacedBy adds no gap for them.
            if (item.imageUrl.isNotBlank()) RemoteContentImage(item.imageUrl, item.title)
            if (item.text.isNotBlank()) Text(item.text, color = AppVisualRuntime.bodyText, fontSize = 16.sp)
            // The card appears if either detail text or detail image is present, so an item with
            // only a detail image still gets one; with both blank, no empty card is drawn.
            if (item.detail.isNotBlank() || item.detailImageUrl.isNotBlank()) {
                Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
                    Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        if (item.detailImageUrl.isNotBlank()) RemoteContentImage(item.detailImageUrl, "Imagen de ${item.title}")
                        if (item.detail.isNotBlank()) Text(item.detail, color = AppVisualRuntime.bodyText, fontSize = 16.sp)
                    }
                }
            }
        }
    }
}
