package pelnetix

/**
 * Holds one nullable Long, inspectionId, with data-class equality and copy.
 */
data class GetByInspectionIdNotIn(
    val inspectionId: Long?
)
