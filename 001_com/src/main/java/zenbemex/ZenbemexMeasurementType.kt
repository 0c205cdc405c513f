package zenbemex

/**
 * One ZenbemexMeasurementType row; id is required, other columns may be null.
 */
data class ZenbemexMeasurementType(
    val classId: Long?,
    val id: Long,
    val isHidden: Long?,
)
