/*
 * Immutable row of the Artifact table; most columns may be null.
 */
package tables.artifacts

/**
 * external_ carries the table's external column.
 */
data class Artifact (
    val active: Long,
    val description: String?,
    val external_: Long,
    val id: Long,
    val mobile: String?,
    val name: String?,
    val releaseVersion: String?,
    val size: Long?,
    val status: String?,
    val type: Long?,
    val url: String?,
    val version: Long?,
    val wifi: String?
)
