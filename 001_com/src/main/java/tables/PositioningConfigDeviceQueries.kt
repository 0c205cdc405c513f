/*
 * Reads every PositioningConfigDevice row through a SQLDelight Query; the generic selectAll maps
 * cursor columns, and the parameterless overload wraps them in data class rows.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class PositioningConfigDeviceQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    public fun <T : Any> selectAll(mapper: (device: String?, positioningConfig: String?) -> T) = Query(-1523333413, arrayOf("PositioningConfigDevice"), driver, "PositioningConfigDevice.sq", "selectAll", "SELECT *\nFROM PositioningConfigDevice") {
        // Columns are read by position from SELECT *, so the table's column order must stay
        // device, then positioning config.
        mapper(it.getString(0), it.getString(1))
    }

    public fun selectAll(): Query<PositioningConfigDevice> {
        return selectAll { device, positioningConfig ->
            PositioningConfigDevice(device, positioningConfig)
        }
    }

}
