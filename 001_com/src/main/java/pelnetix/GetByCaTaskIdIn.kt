package pelnetix

/**
 * Holds one nullable Long, caTaskId, with data-class equality and copy.
 */
data class GetByCaTaskIdIn(
    val caTaskId: Long?
)
