package ar.talmetec.tecnico

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.update.UpdateInfo

@Composable
private fun AccountScreen(
    onCampus: () -> Unit,
    availableUpdate: UpdateInfo?,
    updateBusy: Boolean,
    updateMessage: String?,
    onCheckUpdate: () -> Unit,
    onInstallUpdate: (UpdateInfo) -> Unit
) = Page("Mi cuenta", "Tu identidad CTM concentra los accesos y productos habilitados.") {
    InfoCard("Cuenta CTM", "El acceso de la app utiliza directamente tu cuenta del Campus Técnico.")
    Button(
        onClick = onCampus,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = AppVisualRuntime.primaryButton,
            contentColor = AppVisualRuntime.primaryButtonText
        )
    ) { Text(BrandedUi.CAMPUS_BUTTON) }

    SecuritySettingsPanel()

    // The version is a literal, so it changes only when this string is edited. The channel renders
    // as "DIRECT".
    InfoCard(
        title = "Versión instalada",
        text = "CTM Técnico 0.4.3 · canal ${"direct".uppercase()}"
    )

    // Disabled while updateBusy so a new check cannot start during another update action; the
    // label below switches to match.
    Button(
        onClick = onCheckUpdate,
        modifier = Modifier.fillMaxWidth(),
        enabled = !updateBusy,
        colors = ButtonDefaults.buttonColors(
            containerColor = AppVisualRuntime.headerBackground,
            contentColor = AppVisualRuntime.headerText
        )
    ) {
        Text(if (updateBusy) "Procesando…" else "Buscar actualizaciones")
    }

    // A null or blank message renders nothing rather than an empty line. The same message is also
    // passed to UpdateCard below.
    if (!updateMessage.isNullOrBlank()) {
        Text(updateMessage, color = AppVisualRuntime.bodyText, fontSize = 13.sp)
    }

    // The update card appears only when a check has produced an UpdateInfo.
    if (availableUpdate != null) {
        UpdateCard(availableUpdate, updateBusy, updateMessage, onInstallUpdate)
    }

    InfoCard(
        "Sesión del Campus",
        "Podés conservarla en este dispositivo o borrarla desde Seguridad de la app. CTM Técnico no almacena la contraseña del Campus."
    )
}

@Composable
private fun ActionCard(title: String, text: String, badge: String, imageUrl: String = "", onClick: () -> Unit) =
    Card(onClick = onClick, shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // imageUrl defaults to "", so cards show no image unless a URL is given.
            if (imageUrl.isNotBlank()) RemoteContentImage(imageUrl, title)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title all remaining width, which keeps the badge pinned to
                // the right edge at its natural size.
                Text(title, color = AppVisualRuntime.cardTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                if (badge.isNotBlank()) Text(badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            if (text.isNotBlank()) Text(text, color = AppVisualRuntime.bodyText)
            Text("Abrir →", color = AppVisualRuntime.accent, fontWeight = FontWeight.SemiBold)
        }
    }
