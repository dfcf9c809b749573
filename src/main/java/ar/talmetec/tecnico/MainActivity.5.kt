package ar.talmetec.tecnico

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.AppContent
import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.update.UpdateInfo
import java.util.Locale

// Home screen: intro text, notices, pending update, course card and tools list.
@Composable
private fun Home(
    content: AppContent,
    onCourse: () -> Unit,
    onCampus: () -> Unit,
    onItem: (ContentItem) -> Unit,
    availableUpdate: UpdateInfo?,
    updateBusy: Boolean,
    updateMessage: String,
    onInstallUpdate: (UpdateInfo) -> Unit
) {
    // spacedBy adds gaps only between children, so empty notice or item lists leave no extra
    // space.
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(content.home.title, color = AppVisualRuntime.cardTitle, fontSize = 25.sp, fontWeight = FontWeight.Bold)
        Text(content.home.intro, color = AppVisualRuntime.bodyText)
        content.notices.forEach { NoticeCard(it) }
        // The update card appears only while an update is available. The install callback receives
        // that same UpdateInfo.
        availableUpdate?.let { UpdateCard(it, updateBusy, updateMessage, onInstallUpdate) }
        Card(shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.headerBackground)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The null content description marks the icon as decorative, since the label
                    // beside it carries the meaning.
                    Icon(Icons.Default.School, null, tint = AppVisualRuntime.accent)
                    // Padding of 4.dp on both sides gives the empty Spacer an 8dp gap between icon
                    // and label.
                    Spacer(Modifier.padding(4.dp))
                    Text("FORMACIÓN CTM", color = AppVisualRuntime.accent, fontWeight = FontWeight.Bold)
                }
                Text(content.course.intro, color = AppVisualRuntime.headerText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Button(onCourse, Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = AppVisualRuntime.primaryButton, contentColor = AppVisualRuntime.primaryButtonText)) { Text("Informar novedades") }
                OutlinedButton(onCampus, Modifier.fillMaxWidth()) { Text("Campus del curso") }
            }
        }
        Text("Herramientas", color = AppVisualRuntime.cardTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // A blank or whitespace-only action makes the item a read-only InfoCard. Only items with a
        // non-blank action are tappable and passed to onItem.
        content.home.items.forEach { item ->
            if (item.action.isNotBlank()) ActionCard(item.title, item.text, item.badge, item.imageUrl) { onItem(item) }
            else InfoCard(item.title, item.text, item.badge, item.imageUrl)
        }
        // Uppercasing with Locale.ROOT keeps the badge the same on every device. A Turkish locale
        // would otherwise turn the "i" into a dotted capital.
        Feature("Actualizaciones", "Edición Direct · versión 0.4.3. También podés buscar actualizaciones desde Cuenta.", "direct".uppercase(Locale.ROOT))
    }
}
