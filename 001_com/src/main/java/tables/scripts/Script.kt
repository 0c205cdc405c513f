/*
 * Immutable Script row built by ScriptQueries.selectAll; only active and id are non-nullable.
 */
package tables.scripts

data class Script (
    val active: Long,
    val content: String?,
    val description: String?,
    val executeBefore: Long?,
    val id: String,
    val language: String?,
    val scriptChain: String?,
    val sortOrder: Long?,
    val version: Long?
)
