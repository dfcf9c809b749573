package ar.talmetec.tecnico

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.update.UpdateInfo

@Composable
private fun NoticeCard(item: ContentItem) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // A blank or whitespace-only URL skips the image entirely, so a text-only notice
            // leaves no empty image slot.
            if (item.imageUrl.isNotBlank()) RemoteContentImage(item.imageUrl, item.title)
            Text(item.title, color = AppVisualRuntime.accent, fontWeight = FontWeight.Bold)
            // A blank body is left out, so a title-only notice adds no empty line and no extra 7dp
            // gap.
            if (item.text.isNotBlank()) Text(item.text, color = AppVisualRuntime.bodyText)
        }
    }
}

@Composable
private fun UpdateCard(info: UpdateInfo, busy: Boolean, message: String, onInstall: (UpdateInfo) -> Unit) {
    // Same shape and background as NoticeCard, so updates match notices.
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        updateCardContent(info, message, busy, onInstall)
    }
}
