/*
 * Immutable row of the OrganisationalUnit table; only version may be null.
 */
package tables.apps

data class OrganisationalUnit (
    val active: Long,
    val description: String,
    val id: String,
    val shortCode: String,
    val version: Long?
)
