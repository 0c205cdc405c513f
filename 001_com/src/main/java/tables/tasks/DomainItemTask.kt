/*
 * Immutable data holder whose eleven fields are all nullable, so a task can be built with any
 * value absent.
 */
package tables.tasks

data class DomainItemTask (
    val assignedTo: Long?,
    val assignedToName: String?,
    val comments: String?,
    val description: String?,
    val domainItemTypeId: String?,
    val domainId: Long?,
    val duration: Long?,
    val effort: String?,
    val taskName: String?,
    val seqId: Long?,
    val taskSid: Long?
)
