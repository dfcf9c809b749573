/*
 * Describes one navigation entry; nothing here checks that key or order is unique.
 */
package ar.talmetec.tecnico.content

data class NavigationItemConfig(
    val key: String,
    val label: String,
    val icon: String,
    val visible: Boolean,
    val order: Int
)
