/*
 * Compose disposal hook that closes the held PDF session, if any.
 */
package ar.talmetec.tecnico

import androidx.compose.runtime.DisposableEffectResult

internal class SessionDisposable(
    private val session: PdfSession?
) : DisposableEffectResult {
    override fun dispose() {
        session?.close()
    }
}
