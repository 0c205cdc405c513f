/*
 * Holds one MapService table row; every field except _id is nullable, matching how the query code
 * reads its columns.
 */
package tables.map

data class MapService (
    val _id: String,
    val version: Long?,
    val active: Boolean?,
    val description: String?,
    val resturl: String?,
    val mobileurl: String?,
    val username: String?,
    val password: String?,
    val relatedservice: String?,
    val is_secured: Long?,
    val is_idp_enabled: Long?
)
