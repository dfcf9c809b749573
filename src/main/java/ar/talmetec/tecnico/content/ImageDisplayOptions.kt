/*
 * Value holder for an image's display mode and fit, with defaults.
 */
package ar.talmetec.tecnico.content

data class ImageDisplayOptions(
    val mode: String = "auto",
    val fit: String = "contain"
)
