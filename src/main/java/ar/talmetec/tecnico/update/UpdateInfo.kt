package ar.talmetec.tecnico.update

/**
 * A published version of the app: what the screens show and what the download needs.
 */
data class UpdateInfo(
    val versionName: String,
    val notes: String,
    val apkUrl: String,
    val sha256: String,
)
