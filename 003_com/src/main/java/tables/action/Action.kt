/*
 * Holds one action record: its id, description, optional target status, script chain, type and
 * filter, sort order and six boolean flags.
 */
package tables.action

data class Action(
    val _id: String,
    val description: String,
    val tostatus_id: String?,
    val singleformonly: Boolean,
    val scriptchain: String?,
    val actiontype: String?,
    val sortorder: Long,
    val filter: String?,
    val skipValidation: Boolean,
    val requiresInternet: Boolean,
    val requiresSignature: Boolean,
    val canApplyOnCreate: Boolean
)
