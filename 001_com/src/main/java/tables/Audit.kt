/*
 * Holds one immutable audit record as plain data-class values.
 */
package tables

/**
 * Only active, auditType and internalId are non-null; every other field accepts null.
 */
data class Audit(
    val active: Long,
    val auditDate: Long?,
    val auditMessage: String?,
    val auditType: String,
    val description: String?,
    val id: Long?,
    val internalId: Long,
    val referenceClass: String?,
    val referenceInternalId: Long?,
    val source: String?,
    val userAccount: String?,
    val version: Long?
)
