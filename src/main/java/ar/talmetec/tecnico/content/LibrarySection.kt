/*
 * Bundles a library section's title and intro with its manuals text, UI labels and guides.
 */
package ar.talmetec.tecnico.content

data class LibrarySection(
    val title: String,
    val intro: String,
    val manuals: LibraryManualsConfig,
    val ui: LibraryUiConfig,
    val guides: List<LibraryGuide>
)
