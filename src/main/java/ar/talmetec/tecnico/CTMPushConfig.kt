/*
 * Holds the push settings with defaults; ready requires push to be enabled and all four Firebase
 * identifiers to be non-blank.
 */
package ar.talmetec.tecnico

data class CTMPushConfig(
    val enabled: Boolean = false,
    val projectId: String = "",
    val applicationId: String = "",
    val apiKey: String = "",
    val senderId: String = "",
    val topic: String = "ctm_general",
    val channelId: String = "ctm_updates",
    val channelName: String = "Novedades CTM",
    val channelDescription: String = "Actualizaciones, novedades y promociones de CTM."
) {
    /**
     * Topic and channel fields are not checked, since they have non-empty defaults.
     */
    val ready: Boolean
        get() = enabled &&
            projectId.isNotBlank() &&
            applicationId.isNotBlank() &&
            apiKey.isNotBlank() &&
            senderId.isNotBlank()
}
