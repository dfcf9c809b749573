package ar.talmetec.tecnico

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Title bar: a background column with the "CTM" and "TÉCNICO" labels on one row, and a subtitle below.
@Composable
private fun Header() {
    // Background comes before padding, so the color also fills the padded margin.
    Column(
        Modifier
            .fillMaxWidth()
            .background(AppVisualRuntime.headerBackground)
            .padding(horizontal = 20.dp, vertical = 17.dp)
    ) {
        // Centers the 14sp label against the taller 32sp one.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("CTM", color = AppVisualRuntime.accent, fontSize = 32.sp, fontWeight = FontWeight.Black)
            // The weighted spacer takes all width left over in the row, which makes the row span
            // the column's padded width and pushes "TÉCNICO" to the right edge.
            Spacer(Modifier.weight(1f))
            Text("TÉCNICO", color = AppVisualRuntime.headerText, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
        Text("Herramientas · Formación · Gestión", color = AppVisualRuntime.secondaryText, fontSize = 12.sp)
    }
}
