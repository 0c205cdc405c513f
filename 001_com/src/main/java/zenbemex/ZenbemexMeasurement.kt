/*
 * Holds one measurement row; id is non-null and every other field may be null.
 */
package zenbemex

data class ZenbemexMeasurement (
    val id: Long,
    val isHidden: Long?,
    val isRaw: Long?,
    val isVirtual: Long?,
    val name: String?,
    val siteId: Long?,
    val typeId: Long?,
    val unitId: Long?
)
