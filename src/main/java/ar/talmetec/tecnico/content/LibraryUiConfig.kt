/*
 * Groups the guide-list heading and intro with the labels for the open and back links.
 */
package ar.talmetec.tecnico.content

data class LibraryUiConfig(
    val guidesTitle: String,
    val guidesIntro: String,
    val openGuideText: String,
    val openItemText: String,
    val backToLibraryText: String,
    val backToGuideText: String
)
