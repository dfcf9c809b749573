/*
 * Holds one guide item's texts, image URL, detail text and detail image URL.
 */
package ar.talmetec.tecnico.content

data class LibraryGuideItem(
    val title: String,
    val text: String,
    val badge: String,
    val button: String,
    val imageUrl: String,
    val detail: String,
    val detailImageUrl: String
)
