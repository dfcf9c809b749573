/*
 * One page of catalogue search results with totals and manuals.
 */
package ar.talmetec.tecnico

data class ManualsResult(
    val total: Int,
    val totalPages: Int,
    val page: Int,
    val items: List<LmqManual>
)
