/*
 * Immutable record of one manual's metadata, links and counters; opening a manual in the library
 * hands one to the PDF screen.
 */
package ar.talmetec.tecnico

data class LmqManual(
    val title: String,
    val brands: List<String>,
    val models: List<String>,
    val language: String,
    val pages: Int,
    val year: Int,
    val code: String,
    val hasFile: Boolean,
    val viewUrl: String,
    val downloadUrl: String,
    val views: Int,
    val downloads: Int,
)
