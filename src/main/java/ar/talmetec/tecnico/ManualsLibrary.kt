/*
 * Renders a technical library as a small in-screen navigator that switches between a home list,
 * the manual catalogue, one guide and one guide item, with card buttons and back buttons setting
 * the current view. The catalogue keeps its own search state. On each search it runs loadManuals
 * on the IO dispatcher, which calls ManualsService and wraps any exception in a Result.
 * LibraryCard and LibraryCardFrame give the views a shared card look, and labels and colours come
 * from the LibrarySection content and AppVisualRuntime.
 */
package ar.talmetec.tecnico

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ar.talmetec.tecnico.content.LibraryGuide
import ar.talmetec.tecnico.content.LibraryGuideItem
import ar.talmetec.tecnico.content.LibrarySection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Which of the four screens is drawn; only LibraryScreen's view variable selects it.
 */
private enum class LibraryView { HOME, MANUALS, GUIDE, ITEM }

/**
 * Reads the query and page from the states at call time, so the values set just before a search
 * are the ones sent, and any exception from the service becomes a failed Result instead of
 * escaping the coroutine.
 */
private fun loadManuals(
    submitted: MutableState<String>,
    page: MutableState<Int>
): Result<ManualsResult> = runCatching {
    ManualsService.search(
        query = submitted.value,
        page = page.value,
        perPage = 20
    )
}

/**
 * The library: its home, the manual catalogue, a guide and a guide item. "manuals" opens the
 * catalogue and "guide" the guide titled initialGuideTitle (home when none has that title).
 */
@Composable
fun LibraryScreen(
    section: LibrarySection,
    initialDestination: String,
    initialGuideTitle: String,
    onViewPdf: (LmqManual) -> Unit,
) {
    // A guide is preselected only when the destination is "guide" and a guide's title matches the
    // trimmed title ignoring case, e.g. " motores " matches "Motores"; otherwise it is null.
    val initialGuide = section.guides.firstOrNull { initialDestination == "guide" && it.title.equals(initialGuideTitle.trim(), ignoreCase = true) }
    // Keyed on both inputs so a new destination or title restarts at the chosen view; "manuals"
    // wins over any guide match, and a guide destination with no matching title falls back to
    // HOME.
    var view by remember(initialDestination, initialGuideTitle) {
        mutableStateOf(
            when {
                initialDestination == "manuals" -> LibraryView.MANUALS
                initialGuide != null -> LibraryView.GUIDE
                else -> LibraryView.HOME
            }
        )
    }
    var guide by remember(initialDestination, initialGuideTitle) { mutableStateOf(initialGuide) }
    // Not keyed, so the last opened item survives a change of destination; ITEM is reached only
    // after this has been set.
    var item by remember { mutableStateOf<LibraryGuideItem?>(null) }
    val ui = section.ui

    when (view) {
        LibraryView.HOME -> Page(section.title, section.intro) {
            val manuals = section.manuals
            LibraryCard(manuals.cardTitle, manuals.cardText, manuals.cardBadge, manuals.cardImage, manuals.button) {
                view = LibraryView.MANUALS
            }
            Text(ui.guidesTitle, color = AppVisualRuntime.cardTitle, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Text(ui.guidesIntro, color = AppVisualRuntime.bodyText)
            section.guides.forEach { entry ->
                LibraryCard(entry.title, entry.text, entry.badge, entry.imageUrl, entry.button.ifBlank { ui.openGuideText }) {
                    guide = entry
                    view = LibraryView.GUIDE
                }
            }
        }
        // Leaving the catalogue removes ManualsCatalog from composition, so its query, page and
        // results are forgotten and it starts empty next time.
        LibraryView.MANUALS -> ManualsCatalog(section, onViewPdf) { view = LibraryView.HOME }
        // Draws nothing if no guide is set; the view reaches GUIDE only after a guide has been
        // chosen, either preselected or from a home card.
        LibraryView.GUIDE -> guide?.let { current: LibraryGuide ->
            Page(current.title, current.text) {
                RemoteContentImage(current.imageUrl, current.title)
                current.items.forEach { entry ->
                    LibraryCard(entry.title, entry.text, entry.badge, entry.imageUrl, entry.button.ifBlank { ui.openItemText }) {
                        item = entry
                        view = LibraryView.ITEM
                    }
                }
                TextButton(onClick = { view = LibraryView.HOME }) { Text(ui.backToLibraryText, color = AppVisualRuntime.accent) }
            }
        }
        LibraryView.ITEM -> item?.let { current ->
            Page(current.title, current.badge) {
                RemoteContentImage(current.imageUrl, current.title)
                if (current.text.isNotBlank()) Text(current.text, color = AppVisualRuntime.bodyText, fontSize = 16.sp)
                if (current.detail.isNotBlank() || current.detailImageUrl.isNotBlank()) {
                    LibraryCardFrame {
                        RemoteContentImage(current.detailImageUrl, current.title)
                        if (current.detail.isNotBlank()) Text(current.detail, color = AppVisualRuntime.bodyText, fontSize = 16.sp)
                    }
                }
                TextButton(onClick = { view = LibraryView.GUIDE }) { Text(ui.backToGuideText, color = AppVisualRuntime.accent) }
            }
        }
    }
}

/**
 * The catalogue: a search panel, then the results of loadManuals, one page at a time.
 */
@Composable
private fun ManualsCatalog(section: LibrarySection, onViewPdf: (LmqManual) -> Unit, onBack: () -> Unit) {
    val manuals = section.manuals
    var query by remember { mutableStateOf("") }
    // Kept as MutableState objects rather than delegated vars because loadManuals takes the states
    // themselves.
    val submitted = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(1) }
    // Zero until the first search, so the catalogue is not asked before the user does.
    var searches by remember { mutableIntStateOf(0) }
    var loading by remember { mutableStateOf(false) }
    // Null until a search completes; afterwards holds either the page of results or the failure to
    // show.
    var result by remember { mutableStateOf<Result<ManualsResult>?>(null) }

    // Sets what loadManuals will read and bumps the counter, which restarts the LaunchedEffect;
    // the bump also makes repeating an identical search fetch anew.
    fun search(text: String, pageNumber: Int) {
        submitted.value = text
        page.value = pageNumber
        searches++
    }

    // A new key cancels the previous fetch's coroutine, so a superseded search does not store its
    // result.
    LaunchedEffect(searches) {
        if (searches == 0) return@LaunchedEffect
        loading = true
        result = withContext(Dispatchers.IO) { loadManuals(submitted, page) }
        loading = false
    }

    Page(manuals.screenTitle, manuals.screenIntro) {
        LibraryCardFrame {
            Text(manuals.searchKicker, color = AppVisualRuntime.accent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            Text(manuals.searchTitle, color = AppVisualRuntime.cardTitle, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(manuals.searchPlaceholder) },
                singleLine = true
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { search(query.trim(), 1) },
                    colors = ButtonDefaults.buttonColors(containerColor = AppVisualRuntime.primaryButton, contentColor = AppVisualRuntime.primaryButtonText)
                ) { Text(manuals.searchButton) }
                // Clears the field and searches with an empty query from page 1.
                OutlinedButton(onClick = { query = ""; search("", 1) }) { Text(manuals.allButton) }
            }
        }
        // Copied to a local so the smart casts below work on a stable value.
        val current = result
        // Loading is checked first, so the spinner replaces the old results while a fetch runs.
        when {
            loading -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                CircularProgressIndicator(color = AppVisualRuntime.accent)
                Text("Buscando manuales…", color = AppVisualRuntime.bodyText)
            }
            current == null -> Unit
            // Shows the exception message, such as "HTTP 500: ..." from the service, or a fixed
            // text when it has none.
            current.isFailure -> Text(
                current.exceptionOrNull()?.message ?: "No se pudo consultar el catálogo.",
                color = AppVisualRuntime.accent
            )
            else -> {
                val found = current.getOrThrow()
                // An empty page shows this notice; the pager below can still appear if the server
                // reports more pages.
                if (found.items.isEmpty()) Text("No se encontraron manuales para esa búsqueda.", color = AppVisualRuntime.bodyText)
                // Each card's text joins only the facts that exist with " · "; e.g. brands A and
                // B, 120 pages and year 0 give "A, B · 120 páginas".
                found.items.forEach { manual ->
                    val facts = listOfNotNull(
                        manual.brands.joinToString(", ").ifBlank { null },
                        manual.models.joinToString(", ").ifBlank { null },
                        manual.language.ifBlank { null },
                        manual.pages.takeIf { it > 0 }?.let { "$it páginas" },
                        manual.year.takeIf { it > 0 }?.toString(),
                        manual.code.ifBlank { null }?.let { "Código $it" }
                    ).joinToString(" · ")
                    // Manuals without a file get an empty label, so LibraryCard draws no button
                    // and onViewPdf cannot be reached for them.
                    LibraryCard(manual.title, facts, "", "", if (manual.hasFile) "Ver manual" else "") { onViewPdf(manual) }
                }
                if (found.totalPages > 1) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Paging reuses the submitted query, not the text field, so unsubmitted
                        // edits do not leak into page changes; the target comes from the server's
                        // page, e.g. page 3 of 5 goes to 2 or 4, and each arrow is disabled at its
                        // end.
                        OutlinedButton(onClick = { search(submitted.value, found.page - 1) }, enabled = found.page > 1) { Text("◀") }
                        Text("Página ${found.page} de ${found.totalPages}", color = AppVisualRuntime.bodyText)
                        OutlinedButton(onClick = { search(submitted.value, found.page + 1) }, enabled = found.page < found.totalPages) { Text("▶") }
                    }
                }
            }
        }
        TextButton(onClick = onBack) { Text(section.ui.backToLibraryText, color = AppVisualRuntime.accent) }
    }
}

/**
 * Shared card shell with rounded corners, card colour and a full-width padded column with 8dp
 * gaps, used by LibraryCard and directly for the search panel and item detail.
 */
@Composable
private fun LibraryCardFrame(content: @Composable ColumnScope.() -> Unit) {
    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = AppVisualRuntime.cardBackground)) {
        Column(Modifier.fillMaxWidth().padding(17.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

/**
 * A library card: image, title, badge and text, and a button when it has a label.
 */
@Composable
private fun LibraryCard(title: String, text: String, badge: String, imageUrl: String, button: String, onClick: () -> Unit) {
    // Badge, text and button are each omitted when blank, so an empty label leaves the card with
    // nothing to click.
    LibraryCardFrame {
        RemoteContentImage(imageUrl, title)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, color = AppVisualRuntime.cardTitle, fontSize = 18.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            if (badge.isNotBlank()) Text(badge, color = AppVisualRuntime.badge, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
        if (text.isNotBlank()) Text(text, color = AppVisualRuntime.bodyText)
        if (button.isNotBlank()) {
            Button(
                onClick = onClick,
                colors = ButtonDefaults.buttonColors(containerColor = AppVisualRuntime.primaryButton, contentColor = AppVisualRuntime.primaryButtonText)
            ) { Text(button) }
        }
    }
}
