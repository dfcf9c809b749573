package ar.talmetec.tecnico

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.content.ContentSection
import ar.talmetec.tecnico.update.UpdateInfo

// ─────────────────────────────────────────────────────────────────────────────
// Datos
// ─────────────────────────────────────────────────────────────────────────────

private data class RemoteContentResult(
  val data: CtmContentData,
  val source: String
)

// ─────────────────────────────────────────────────────────────────────────────
// Interfaz principal
// ─────────────────────────────────────────────────────────────────────────────

@Composable
internal fun UpdateCard(
  info: UpdateInfo,
  notes: String?,
  active: Boolean,
  onClick: (UpdateInfo) -> Unit
) {
  Card(
    modifier = Modifier.fillMaxWidth(),
    shape = RoundedCornerShape(21.dp),
    colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.card),
    border = BorderStroke(1.dp, AppVisualRuntime.border)
  ) {
    Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
      Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
      ) {
        // weight(1f) lets the title take the remaining width and pushes the version name to the
        // right edge.
        Text(
          "Actualización disponible",
          modifier = Modifier.weight(1f),
          color = AppVisualRuntime.cardTitle,
          fontSize = 18.sp,
          fontWeight = FontWeight.Bold
        )
        Text(
          info.versionName,
          color = AppVisualRuntime.badge,
          fontWeight = FontWeight.Bold
        )
      }
      // The notes from UpdateInfo use the normal size. The separate `notes` argument is shown
      // smaller below them. Blank values of either are skipped.
      if (info.notes.isNotBlank()) {
        Text(
          info.notes,
          color = AppVisualRuntime.bodyText
        )
      }
      notes?.takeIf { it.isNotBlank() }?.let {
        Text(
          it,
          color = AppVisualRuntime.bodyText,
          fontSize = 12.sp
        )
      }
      // The button is disabled while an update is being prepared, so repeated taps cannot start a
      // second download for the same info.
      Button(
        onClick = { onClick(info) },
        enabled = !active,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
          containerColor = AppVisualRuntime.primaryButton,
          contentColor = AppVisualRuntime.primaryButtonText
        )
      ) {
        Text(
          if (active) {
            "Preparando actualización…"
          } else {
            "Descargar e instalar"
          }
        )
      }
      Text(
        "La APK se verifica con SHA-256 antes de abrir el instalador de Android.",
        color = AppVisualRuntime.secondaryText,
        fontSize = 11.sp
      )
    }
  }
}



@Composable
private fun CourseScreen(
  section: ContentSection,
  onItem: (ContentItem) -> Unit,
  onEnroll: () -> Unit,
  onLogin: () -> Unit
) {
  Page(section.title, section.intro) {
    // An item with a blank action becomes a plain InfoCard with no click. Any other action makes
    // the card clickable and passes the whole item to onItem.
    section.items.forEach { item: ContentItem ->
      if (item.action.isBlank()) {
        InfoCard(item.title, item.text, item.badge, item.imageUrl)
      } else {
        ActionCard(
          item.title,
          item.text,
          item.badge,
          item.imageUrl
        ) {
          onItem(item)
        }
      }
    }
    Button(
      onClick = onEnroll,
      modifier = Modifier.fillMaxWidth(),
      colors = ButtonDefaults.buttonColors(
        containerColor = AppVisualRuntime.primaryButton,
        contentColor = AppVisualRuntime.primaryButtonText
      )
    ) {
      Text("Continuar con mi cuenta CTM")
    }
    OutlinedButton(
      onClick = onLogin,
      modifier = Modifier.fillMaxWidth()
    ) {
      Text("Ya tengo cuenta CTM")
    }
    Text(
      "La inscripción y el acceso se realizan contra el Campus oficial CTM dentro de la app.",
      color = AppVisualRuntime.secondaryText,
      fontSize = 12.sp
    )
  }
}

@Composable
private fun StudentScreen(
  onLogin: () -> Unit,
  onEnroll: () -> Unit
) {
  Page(
    "Acceso de alumno",
    "Usás la misma cuenta del Campus CTM. No se crea una cuenta paralela para la app."
  ) {
    ActionCard(
      "Ingresar con mi cuenta CTM",
      "Se abre el sitio oficial dentro de la app. El CTM administra usuario, contraseña y sesión.",
      "Campus oficial"
    ) { onLogin() }

    ActionCard(
      "Inscribirme a un curso",
      "Abre las propedéuticas, tarifas, horarios y enlace oficial de inscripción.",
      "IOMA"
    ) { onEnroll() }

    Card(
      modifier = Modifier.fillMaxWidth(),
      colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.card)
    ) {
      Text(
        "La app no guarda contraseñas propias. Si una funcionalidad nueva necesita datos personales, va autenticarte y usar el endpoint oficial del Campus.",
        modifier = Modifier.padding(14.dp),
        color = AppVisualRuntime.bodyText
      )
    }
  }
}

@Composable
private fun InfoCard(
  title: String,
  text: String,
  badge: String?,
  imageUrl: String = ""
) {
  // The minimum height is 124dp here and 144dp for ActionCard, which leaves room for the extra
  // "Abrir" line.
  Card(
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 124.dp),
    colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.card),
    border = BorderStroke(1.dp, AppVisualRuntime.border),
    shape = RoundedCornerShape(AppVisualRuntime.corner)
  ) {
    Column(Modifier.padding(14.dp)) {
      TopRow(title, badge)
      MediaPreview(
        imageUrl = imageUrl,
        label = title,
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 10.dp)
      )
      Text(
        text,
        modifier = Modifier.padding(top = 6.dp),
        color = AppVisualRuntime.bodyText
      )
    }
  }
}

@Composable
private fun ActionCard(
  title: String,
  text: String,
  badge: String?,
  imageUrl: String = "",
  onClick: () -> Unit
) {
  Card(
    onClick = onClick,
    modifier = Modifier
      .fillMaxWidth()
      .heightIn(min = 144.dp),
    colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.card),
    border = BorderStroke(1.dp, AppVisualRuntime.border),
    shape = RoundedCornerShape(AppVisualRuntime.corner)
  ) {
    Column(Modifier.padding(14.dp)) {
      TopRow(title, badge)
      MediaPreview(
        imageUrl = imageUrl,
        label = title,
        modifier = Modifier
          .fillMaxWidth()
          .padding(top = 10.dp)
      )
      Text(
        text,
        modifier = Modifier.padding(top = 6.dp),
        color = AppVisualRuntime.bodyText
      )
      Text(
        "Abrir",
        modifier = Modifier.padding(top = 10.dp),
        color = AppVisualRuntime.link,
        fontWeight = FontWeight.Bold
      )
    }
  }
}

@Composable
private fun MediaPreview(
  imageUrl: String,
  label: String,
  modifier: Modifier = Modifier
) {
  // Modifier order matters here. Clip comes before background so the fill is rounded. Border is
  // drawn on that same shape. The final padding insets the image 14dp inside the border. Height is
  // capped at 150dp and Fit keeps the whole drawable visible.
  Image(
    painter = painterResource(remoteMediaPlaceholderDrawable(imageUrl, label)),
    contentDescription = label,
    contentScale = ContentScale.Fit,
    modifier = modifier
      .heightIn(max = 150.dp)
      .clip(RoundedCornerShape(16.dp))
      .background(AppVisualRuntime.surface)
      .border(1.dp, AppVisualRuntime.border, RoundedCornerShape(16.dp))
      .padding(14.dp)
  )
}

/**
 * No image is loaded from the URL. A bundled drawable is chosen by searching for keywords in the
 * lowercased URL and label joined by a space. The first matching branch wins, so order matters:
 * "Video del campus" gets the campus image, not the video one. An empty URL with an unmatched
 * label gets the postre drawable.
 */
private fun remoteMediaPlaceholderDrawable(url: String, label: String): Int {
  val normalized = "$url $label".lowercase()
  return when {
    "campus" in normalized || "persona" in normalized || "acceso" in normalized -> R.drawable.ctm_media_campus
    "video" in normalized -> R.drawable.ctm_media_videoclase
    "laser" in normalized || "cnc" in normalized || "router" in normalized -> R.drawable.ctm_media_laser_cnc
    "impres" in normalized || "mano" in normalized -> R.drawable.ctm_media_impresion
    else -> R.drawable.ctm_media_postre
  }
}

@Composable
private fun TopRow(
  title: String,
  badge: String?
) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.Top
  ) {
    Text(
      title,
      modifier = Modifier.weight(1f),
      color = AppVisualRuntime.cardTitle,
      fontSize = 20.sp,
      fontWeight = FontWeight.Bold
    )
    // A null or blank badge takes no space at all, so the title keeps the full row.
    if (!badge.isNullOrBlank()) {
      Text(
        badge,
        modifier = Modifier.padding(start = 8.dp),
        color = AppVisualRuntime.badge,
        fontSize = 12.sp,
        fontWeight = FontWeight.Bold
      )
    }
  }
}

@Composable
private fun Page(
  title: String,
  intro: String,
  content: @Composable () -> Unit
) {
  // The page uses only two items. All of `content` sits in the second one, so it is composed in
  // one piece and not lazily per card. Spacing between cards comes from the inner Column, because
  // spacedBy on a LazyColumn only separates items.
  LazyColumn(
    modifier = Modifier.fillMaxSize(),
    contentPadding = PaddingValues(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 22.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp)
  ) {
    item {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Header(title)
        Text(intro, color = AppVisualRuntime.secondaryText)
      }
    }

    item {
      Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        content()
      }
    }
  }
}

@Composable
private fun Header(title: String) {
  Row(
    modifier = Modifier.fillMaxWidth(),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // Clip comes before background so the card-colored backdrop behind the logo is rounded.
    Image(
      painter = painterResource(R.drawable.ctm_logo),
      contentDescription = "Logo CTM",
      contentScale = ContentScale.Fit,
      modifier = Modifier
        .size(42.dp)
        .clip(RoundedCornerShape(14.dp))
        .background(AppVisualRuntime.card)
        .padding(4.dp)
    )
    Spacer(Modifier.size(10.dp))
    Column {
      Text(
        title,
        color = AppVisualRuntime.textPrimary,
        fontSize = 25.sp,
        fontWeight = FontWeight.ExtraBold
      )
      Text(
        AppVisualRuntime.settings.tagline,
        color = AppVisualRuntime.secondaryText,
        fontSize = 13.sp
      )
    }
  }
}

// ─────────────────────────────────────────────────────────────────────────────
// Navegación inferior
// ─────────────────────────────────────────────────────────────────────────────

private val bottomItems = listOf(
  Triple(CtmDestination.HOME, "Inicio", R.drawable.ic_nav_home),
  Triple(CtmDestination.CAREERS, "Sedes", R.drawable.ic_nav_careers),
  Triple(CtmDestination.STUDENT, "Inscripción", R.drawable.ic_nav_student),
  Triple(CtmDestination.INFO, "Campus", R.drawable.ic_nav_info),
  Triple(CtmDestination.MENU, "Más", R.drawable.ic_nav_more)
)

/**
 * Each destination is saved under a fixed string key. On restore, any unknown key falls back to
 * HOME, so renaming a key here without also changing restore silently sends a restored screen back
 * to Inicio. The save `when` has no else, so adding a destination will not compile until it gets a
 * key here. Restore has no such check and would map the new key to HOME.
 */
private val CtmDestinationSaver: Saver<CtmDestination, String> = Saver(
  save = { destination ->
    when (destination) {
      CtmDestination.HOME -> "home"
      CtmDestination.CAREERS -> "careers"
      CtmDestination.STUDENT -> "student"
      CtmDestination.INFO -> "info"
      CtmDestination.MENU -> "menu"
    }
  },
  restore = { value ->
    when (value) {
      "careers" -> CtmDestination.CAREERS
      "student" -> CtmDestination.STUDENT
      "info" -> CtmDestination.INFO
      "menu" -> CtmDestination.MENU
      else -> CtmDestination.HOME
    }
  }
)

/**
 * The preview renders the whole app and not a single screen.
 */
@Preview(showBackground = true, name = "CTM Técnico liquid glass UI")
@Composable
private fun MainActivityKotlinSourcePreview() {
  CtmApp()
}
