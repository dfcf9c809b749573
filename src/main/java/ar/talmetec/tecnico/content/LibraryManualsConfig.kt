/*
 * Holds the fixed text for a manuals entry: its card's title, text, badge, image string and
 * button, plus the screen and search labels.
 */
package ar.talmetec.tecnico.content

data class LibraryManualsConfig(
    val cardTitle: String,
    val cardText: String,
    val cardBadge: String,
    val cardImage: String,
    val button: String,
    val screenTitle: String,
    val screenIntro: String,
    val searchKicker: String,
    val searchTitle: String,
    val searchPlaceholder: String,
    val searchButton: String,
    val allButton: String
)
