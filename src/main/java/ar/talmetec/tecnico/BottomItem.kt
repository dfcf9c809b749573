package ar.talmetec.tecnico

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * One bottom-bar entry: its destination screen, label and icon.
 */
private data class BottomItem(
    val screen: Screen,
    val label: String,
    val icon: ImageVector
)
