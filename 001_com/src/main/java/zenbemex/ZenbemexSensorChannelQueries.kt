/*
 * Reads every row of the ZenbemexSensorChannel table through SQLDelight's Query, which holds the
 * SQL text and a row mapper and runs the statement only when the caller executes it, for example
 * with executeAsList. The generic selectAll turns each cursor row into twenty typed values and
 * hands them to a caller-supplied mapper, so callers choose what each row becomes. The
 * parameterless selectAll supplies a mapper that builds ZenbemexSensorChannel, giving a ready-made
 * path to whole rows. Both build their Query on the driver given to the constructor, and
 * TransacterImpl lets these reads run inside a transaction.
 */
package zenbemex

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Queries on the ZenbemexSensorChannel table, with transaction support from TransacterImpl over the
 * given driver.
 */
class ZenbemexSensorChannelQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Columns are read by position 0 to 19, so SELECT * must return them in exactly this parameter
     * order. The !! on recId and sensorIndex throws if either comes back null. The query is keyed
     * to the ZenbemexSensorChannel table for change notification.
     */
    fun <T : Any> selectAll(mapper: (
        category: Long?,
        channelIndex: Long?,
        channelName: String?,
        chnlRange: Long?,
        chnlType: Long?,
        dataFormat: Long?,
        displayOffset: Double?,
        displaySlope: Double?,
        displayedUnitId: Long?,
        enabled: Long?,
        measurementId: Long?,
        nativeUnitId: Long?,
        offset: Double?,
        recId: String,
        sensorIndex: Long,
        slope: Double?,
        storeAvg: Long?,
        storeMax: Long?,
        storeMin: Long?,
        storeTotal: Long?,
    ) -> T): Query<T> = Query(1_916_976_122, arrayOf("ZenbemexSensorChannel"), driver, "ZenbemexSensorChannel.sq", "selectAll", """
        |SELECT *
        |FROM ZenbemexSensorChannel
        """.trimMargin()) { cursor: SqlCursor ->
        mapper(
            cursor.getLong(0),
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getLong(3),
            cursor.getLong(4),
            cursor.getLong(5),
            cursor.getDouble(6),
            cursor.getDouble(7),
            cursor.getLong(8),
            cursor.getLong(9),
            cursor.getLong(10),
            cursor.getLong(11),
            cursor.getDouble(12),
            cursor.getString(13)!!,
            cursor.getLong(14)!!,
            cursor.getDouble(15),
            cursor.getLong(16),
            cursor.getLong(17),
            cursor.getLong(18),
            cursor.getLong(19)
        )
    }

    /**
     * Each row becomes one ZenbemexSensorChannel: the twenty values go to the constructor in the
     * same order the lambda receives them, so any change to the data class's parameter order must
     * be matched here. If the table has no rows, running the query gives an empty result, not an
     * error.
     */
    fun selectAll(): Query<ZenbemexSensorChannel> = selectAll { category, channelIndex, channelName, chnlRange, chnlType, dataFormat, displayOffset, displaySlope, displayedUnitId, enabled, measurementId, nativeUnitId, offset, recId, sensorIndex, slope, storeAvg, storeMax, storeMin, storeTotal ->
        ZenbemexSensorChannel(
            category,
            channelIndex,
            channelName,
            chnlRange,
            chnlType,
            dataFormat,
            displayOffset,
            displaySlope,
            displayedUnitId,
            enabled,
            measurementId,
            nativeUnitId,
            offset,
            recId,
            sensorIndex,
            slope,
            storeAvg,
            storeMax,
            storeMin,
            storeTotal
        )
    }
}
