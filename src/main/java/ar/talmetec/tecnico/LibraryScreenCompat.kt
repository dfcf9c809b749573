/*
 * Composable overload that forwards the section, initial destination, guide title and PDF callback
 * to a four-parameter LibraryScreen overload.
 */
package ar.talmetec.tecnico

import androidx.compose.runtime.Composable

import ar.talmetec.tecnico.content.ContentItem
import ar.talmetec.tecnico.content.LibrarySection

@Composable
fun LibraryScreen(
    section: LibrarySection,
    initialDestination: String = "",
    initialGuideTitle: String = "",
    onItem: (ContentItem) -> Unit,
    onViewPdf: (LmqManual) -> Unit,
) = LibraryScreen(section, initialDestination, initialGuideTitle, onViewPdf)
