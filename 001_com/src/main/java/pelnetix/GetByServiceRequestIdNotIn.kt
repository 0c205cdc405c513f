package pelnetix

/**
 * Holds one nullable Long, requestId, with data-class equality and copy.
 */
data class GetByServiceRequestIdNotIn(
    val requestId: Long?
)
