/*
 * Holds one channel configuration row as nineteen values; only channelId and recId are non-null,
 * and any other column may come back as null.
 */
package zenbemex

/**
 * As a data class, two instances with equal values compare equal and share a hash code.
 */
data class ZenbemexChannelConfig (
    val bitsPerReading: Long?,
    val category: Long?,
    val channelId: Long,
    val enabled: Long?,
    val impulseAvailable: Long?,
    val impulseOffset: Double?,
    val impulseSlope: Double?,
    val intervalLengthRequired: Long?,
    val intervalLengthSetId: Long?,
    val max: Double?,
    val measurementId: Long?,
    val min: Double?,
    val offset: Double?,
    val range: Long?,
    val recId: String,
    val sampleRateRequired: Long?,
    val sampleRateSetId: Long?,
    val slope: Double?,
    val type: Long?
)
