/*
 * Immutable value holding a required id and an optional version.
 */
package tables.scripts

data class ScriptChain (
    val id: String,
    val version: Long?
)
