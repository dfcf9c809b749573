/*
 * Describes one piece of content; only title and text are required, other strings default empty,
 * controls defaults true.
 */
package ar.talmetec.tecnico.content

data class ContentItem(
    val title: String,
    val text: String,
    val badge: String = "",
    val action: String = "",
    val targetUrl: String = "",
    val posterUrl: String = "",
    val autoplay: Boolean = false,
    val controls: Boolean = true,
    val detail: String = "",
    val imageUrl: String = "",
    val detailImageUrl: String = "",
)
