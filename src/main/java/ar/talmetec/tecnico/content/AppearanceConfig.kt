/*
 * Holds a visual theme as one hex colour string per screen element, with a companion factory that
 * supplies a fixed fallback palette.
 */
package ar.talmetec.tecnico.content

/**
 * Every field is a plain String, so nothing here checks that a value is a valid colour; code that
 * parses these values must handle malformed input itself.
 */
data class AppearanceConfig(
    val accent: String,
    val background: String,
    val headerBackground: String,
    val headerText: String,
    val bottomBarBackground: String,
    val bottomBarText: String,
    val menuSelected: String,
    val cardBackground: String,
    val cardTitle: String,
    val bodyText: String,
    val secondaryText: String,
    val primaryButton: String,
    val primaryButtonText: String,
    val secondaryButtonText: String,
    val fieldBackground: String,
    val fieldText: String,
    val border: String,
    val badge: String,
    val imageBackground: String,
) {
    companion object {
        /**
         * Builds a new instance on each call; accent, menuSelected, primaryButton and badge share
         * one value, as do headerBackground and bottomBarBackground.
         */
        fun defaults() = AppearanceConfig(
            accent = "#D63B32",
            background = "#F3F3F3",
            headerBackground = "#171717",
            headerText = "#FFFFFF",
            bottomBarBackground = "#171717",
            bottomBarText = "#BDBDBD",
            menuSelected = "#D63B32",
            cardBackground = "#FFFFFF",
            cardTitle = "#171717",
            bodyText = "#4A4A4A",
            secondaryText = "#777777",
            primaryButton = "#D63B32",
            primaryButtonText = "#FFFFFF",
            secondaryButtonText = "#171717",
            fieldBackground = "#323232",
            fieldText = "#FFFFFF",
            border = "#BDBDBD",
            badge = "#D63B32",
            imageBackground = "#F0F0F0",
        )
    }
}
