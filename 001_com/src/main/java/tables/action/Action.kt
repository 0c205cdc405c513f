/*
 * Holds one action record as an immutable value; the nullable fields may be absent.
 */
package tables.action

/**
 * Generated equality and hashing compare all ten fields, not only _id.
 */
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
    val requiresInternet: Boolean)
