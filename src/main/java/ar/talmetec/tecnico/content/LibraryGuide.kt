/*
 * Holds a guide's texts, image URL and its list of items.
 */
package ar.talmetec.tecnico.content

data class LibraryGuide(
    val title: String,
    val text: String,
    val badge: String,
    val button: String,
    val imageUrl: String,
    val items: List<LibraryGuideItem>
)
