package ar.talmetec.tecnico

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun Feature(title: String, text: String, badge: String) {
    // Every colour here comes from AppVisualRuntime, so this card and InfoCard share one palette.
    val c = AppVisualRuntime
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(c.cardBackground)) {
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title's weight of 1f gives it all the width the badge leaves over. The badge
                // stays at the right edge, and a long title wraps instead of pushing the badge
                // out.
                Text(title, color = c.cardTitle, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
                // A blank or whitespace-only badge is not drawn at all, so the title gets the
                // whole row.
                if (badge.isNotBlank()) Text(badge, color = c.badge, fontWeight = FontWeight.Bold, fontSize = 11.sp)
            }
            Spacer(Modifier.height(5.dp))
            Text(text, color = c.bodyText)
        }
    }
}

@Composable private fun InfoCard(title: String, text: String, badge: String = "", imageUrl: String = "") {
    val c = AppVisualRuntime
    Card(shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(c.cardBackground)) { Column(modifier = Modifier.padding(15.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // This uses the same title and badge rule as Feature.
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(title, color = c.cardTitle, fontWeight = FontWeight.Bold, fontSize = 16.sp, modifier = Modifier.weight(1f)); if (badge.isNotBlank()) Text(badge, color = c.badge, fontWeight = FontWeight.Bold, fontSize = 11.sp) }
        Spacer(Modifier.height(4.dp)); Text(text, color = c.bodyText)
    } }
}
