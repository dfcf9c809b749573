package ar.talmetec.tecnico

import androidx.compose.runtime.MutableState

/**
 * Any exception from the search, network failures included, comes back as a failed Result.
 */
private fun loadManuals(
    submitted: MutableState<String>,
    page: MutableState<Int>
): Result<ManualsResult> = runCatching {
    ManualsService.search(
        query = submitted.value,
        page = page.value,
        perPage = 20
    )
}
