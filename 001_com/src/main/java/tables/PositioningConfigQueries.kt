/*
 * Reads every PositioningConfig row as a SQLDelight Query registered on that table. The generic
 * selectAll turns each cursor row into any caller type, and the parameterless overload feeds it a
 * lambda that builds PositioningConfig objects in the same column order.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class PositioningConfigQueries(
    driver: SqlDriver
) : TransacterImpl(driver) {
    public fun <T : Any> selectAll(mapper: (active: Long, antennaHeight: Double?, connectionType: Long?, description: String?, geoidGridFile: String?, id: String, ntripServer: String?, ntripSource: String?, primaryType: String?, secondaryType: String?, version: Long?) -> T) = Query(-931937007, arrayOf("PositioningConfig"), driver, "PositioningConfig.sq", "selectAll", "SELECT *\nFROM PositioningConfig") {
        // Eleven columns are read by index from SELECT *; active and id use !! and throw if null,
        // while the other nine stay nullable.
        mapper(it.getLong(0)!!, it.getDouble(1), it.getLong(2), it.getString(3), it.getString(4),
                it.getString(5)!!, it.getString(6), it.getString(7), it.getString(8), it.getString(9),
                it.getLong(10))
    }

    public fun selectAll(): Query<PositioningConfig> {
        return selectAll { active, antennaHeight, connectionType, description, geoidGridFile, id, ntripServer,
                ntripSource, primaryType, secondaryType, version ->
            PositioningConfig(active, antennaHeight, connectionType, description, geoidGridFile, id, ntripServer,
                    ntripSource, primaryType, secondaryType, version)
        }
    }

}
