package zenbemex

/**
 * One ZenbemexSensorChannel row. Only recId and sensorIndex are non-null; every other column may be
 * absent.
 */
data class ZenbemexSensorChannel(
    val category: Long?,
    val channelIndex: Long?,
    val channelName: String?,
    val chnlRange: Long?,
    val chnlType: Long?,
    val dataFormat: Long?,
    val displayOffset: Double?,
    val displaySlope: Double?,
    val displayedUnitId: Long?,
    val enabled: Long?,
    val measurementId: Long?,
    val nativeUnitId: Long?,
    val offset: Double?,
    val recId: String,
    val sensorIndex: Long,
    val slope: Double?,
    val storeAvg: Long?,
    val storeMax: Long?,
    val storeMin: Long?,
    val storeTotal: Long?
)
