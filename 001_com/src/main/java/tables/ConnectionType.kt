/*
 * Holds one ConnectionType row; only active and id are non-null.
 */
package tables

data class ConnectionType(
    val active: Long,
    val description: String?,
    val id: String,
    val type: String?,
    val version: Long?,
)
