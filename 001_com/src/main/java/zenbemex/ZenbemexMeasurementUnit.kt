package zenbemex

/**
 * One ZenbemexMeasurementUnit row; only id is non-null, the rest may be null.
 */
data class ZenbemexMeasurementUnit(
    val classId: Long?,
    val conversion: Double?,
    val id: Long,
    val isDefault: Long?,
    val longName: String?,
    val mediumName: String?,
    val shortName: String?,
)
