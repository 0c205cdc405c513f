/*
 * Holds one CorrectionType row; only active and id are non-null.
 */
package tables

data class CorrectionType(
    val active: Long,
    val correctionType: String?,
    val description: String?,
    val id: String,
    val version: Long?,
)
