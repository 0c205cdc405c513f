/*
 * Reads every row of the ZenbemexChannelConfig table through a SQLDelight driver. The generic
 * selectAll builds the Query, reads the nineteen columns by position and hands them to a
 * caller-supplied mapper. The no-argument overload supplies a mapper that builds
 * ZenbemexChannelConfig from those values in the same order. No rows are read until the returned
 * Query is executed, for example with executeAsList.
 */
package zenbemex

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * The driver goes to TransacterImpl, which exposes it as driver for building queries and adds
 * transaction support to this class.
 */
class ZenbemexChannelConfigQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    /**
     * Reads columns by position, so indices 0 to 18 must follow the table's column order under
     * SELECT *. channelId and recId are asserted non-null, so a NULL there throws
     * NullPointerException. Listeners re-run the query when ZenbemexChannelConfig is notified as
     * changed.
     */
    public fun <T : Any> selectAll(mapper: (
        bitsPerReading: Long?,
        category: Long?,
        channelId: Long,
        enabled: Long?,
        impulseAvailable: Long?,
        impulseOffset: Double?,
        impulseSlope: Double?,
        intervalLengthRequired: Long?,
        intervalLengthSetId: Long?,
        max: Double?,
        measurementId: Long?,
        min: Double?,
        offset: Double?,
        range: Long?,
        recId: String,
        sampleRateRequired: Long?,
        sampleRateSetId: Long?,
        slope: Double?,
        type: Long?
    ) -> T): Query<T> = Query(-2001249474, arrayOf("ZenbemexChannelConfig"), driver, "ZenbemexChannelConfig.sq",
            "selectAll", "SELECT *\nFROM ZenbemexChannelConfig", { cursor ->
        mapper(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getLong(2)!!,
            cursor.getLong(3),
            cursor.getLong(4),
            cursor.getDouble(5),
            cursor.getDouble(6),
            cursor.getLong(7),
            cursor.getLong(8),
            cursor.getDouble(9),
            cursor.getLong(10),
            cursor.getDouble(11),
            cursor.getDouble(12),
            cursor.getLong(13),
            cursor.getString(14)!!,
            cursor.getLong(15),
            cursor.getLong(16),
            cursor.getDouble(17),
            cursor.getLong(18)
        )
    }
    )

    /**
     * The lambda receives the values in cursor order and passes them straight to the constructor,
     * which declares its nineteen parameters in that same order. For example, cursor index 2
     * becomes channelId and index 14 becomes recId.
     */
    public fun selectAll(): Query<ZenbemexChannelConfig> = selectAll { bitsPerReading, category, channelId, enabled,
            impulseAvailable, impulseOffset, impulseSlope, intervalLengthRequired, intervalLengthSetId, max,
            measurementId, min, offset, range, recId, sampleRateRequired, sampleRateSetId, slope, type ->
        ZenbemexChannelConfig(
            bitsPerReading,
            category,
            channelId,
            enabled,
            impulseAvailable,
            impulseOffset,
            impulseSlope,
            intervalLengthRequired,
            intervalLengthSetId,
            max,
            measurementId,
            min,
            offset,
            range,
            recId,
            sampleRateRequired,
            sampleRateSetId,
            slope,
            type
        )
    }
}
