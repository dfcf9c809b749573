/*
 * Groups an ordered list of content items under a title and intro.
 */
package ar.talmetec.tecnico.content

data class ContentSection(
    val title: String,
    val intro: String,
    val items: List<ContentItem>,
)
