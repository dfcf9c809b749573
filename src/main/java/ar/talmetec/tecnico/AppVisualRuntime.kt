/*
 * Holds the app's current color palette as Compose state and lets an AppearanceConfig of hex color
 * strings replace it. Each color starts at a built-in value and changes only through apply, which
 * runs every string through parse. A string that is not a six-digit hex color keeps the color
 * already in place rather than resetting it. Because every property is backed by mutableStateOf,
 * composables that read these colors recompose after apply assigns new values.
 */
package ar.talmetec.tecnico

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import ar.talmetec.tecnico.content.AppearanceConfig

object AppVisualRuntime {
    /**
     * Reads are public and writes are private, so only apply can change the palette.
     */
    var accent by mutableStateOf(Color(0xFFD63B32))
        private set
    var background by mutableStateOf(Color(0xFFF3F3F3))
        private set
    var headerBackground by mutableStateOf(Color(0xFF171717))
        private set
    var headerText by mutableStateOf(Color.White)
        private set
    var bottomBarBackground by mutableStateOf(Color(0xFF171717))
        private set
    var bottomBarText by mutableStateOf(Color(0xFFBDBDBD))
        private set
    var menuSelected by mutableStateOf(Color(0xFFD63B32))
        private set
    var cardBackground by mutableStateOf(Color.White)
        private set
    var cardTitle by mutableStateOf(Color(0xFF171717))
        private set
    var bodyText by mutableStateOf(Color(0xFF4A4A4A))
        private set
    var secondaryText by mutableStateOf(Color(0xFF777777))
        private set
    var primaryButton by mutableStateOf(Color(0xFFD63B32))
        private set
    var primaryButtonText by mutableStateOf(Color.White)
        private set
    var secondaryButtonText by mutableStateOf(Color(0xFF171717))
        private set
    var fieldBackground by mutableStateOf(Color(0xFF323232))
        private set
    var fieldText by mutableStateOf(Color.White)
        private set
    var border by mutableStateOf(Color(0xFFBDBDBD))
        private set
    var badge by mutableStateOf(Color(0xFFD63B32))
        private set
    var imageBackground by mutableStateOf(Color(0xFFF0F0F0))
        private set

    /**
     * Each field is parsed on its own with its current value as fallback, so a config with some
     * invalid entries updates only the valid ones.
     */
    fun apply(config: AppearanceConfig) {
        accent = parse(config.accent, accent)
        background = parse(config.background, background)
        headerBackground = parse(config.headerBackground, headerBackground)
        headerText = parse(config.headerText, headerText)
        bottomBarBackground = parse(config.bottomBarBackground, bottomBarBackground)
        bottomBarText = parse(config.bottomBarText, bottomBarText)
        menuSelected = parse(config.menuSelected, menuSelected)
        cardBackground = parse(config.cardBackground, cardBackground)
        cardTitle = parse(config.cardTitle, cardTitle)
        bodyText = parse(config.bodyText, bodyText)
        secondaryText = parse(config.secondaryText, secondaryText)
        primaryButton = parse(config.primaryButton, primaryButton)
        primaryButtonText = parse(config.primaryButtonText, primaryButtonText)
        secondaryButtonText = parse(config.secondaryButtonText, secondaryButtonText)
        fieldBackground = parse(config.fieldBackground, fieldBackground)
        fieldText = parse(config.fieldText, fieldText)
        border = parse(config.border, border)
        badge = parse(config.badge, badge)
        imageBackground = parse(config.imageBackground, imageBackground)
    }

    private fun parse(value: String, fallback: Color): Color {
        // Accepts both "#1A2B3C" and "1A2B3C", with surrounding whitespace trimmed.
        val clean = value.trim().removePrefix("#")
        if (clean.length != 6 || clean.any { it !in "0123456789abcdefABCDEF" }) return fallback
        // The six hex digits fill the RGB bits, and the OR sets alpha to full: "1A2B3C" gives
        // 0x1A2B3C, then 0xFF1A2B3C, an opaque color.
        return runCatching { Color(0xFF000000L or clean.toLong(16)) }.getOrDefault(fallback)
    }
}
