/*
 * Wraps the navigation entries in one list, kept in the order given, with no sorting done here.
 */
package ar.talmetec.tecnico.content

data class NavigationConfig(
    val items: List<NavigationItemConfig>
)
