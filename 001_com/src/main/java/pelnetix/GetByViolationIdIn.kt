package pelnetix

/**
 * Holds one nullable Long, caViolationId, with data-class equality and copy.
 */
data class GetByViolationIdIn(
    val caViolationId: Long?
)
