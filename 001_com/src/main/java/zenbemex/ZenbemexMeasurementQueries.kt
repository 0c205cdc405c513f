/*
 * Reads the ZenbemexMeasurement table through SQLDelight. selectAll passes each row's eight
 * columns, read by position, to a mapper, and the overload without arguments maps them into
 * ZenbemexMeasurement.
 */
package zenbemex

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ZenbemexMeasurementQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Because of SELECT *, positions 0 to 7 must follow the table's column order. Only id is
   * unwrapped with !!, so a null id makes the mapping throw.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    isHidden: Long?,
    isRaw: Long?,
    isVirtual: Long?,
    name: String?,
    siteId: Long?,
    typeId: Long?,
    unitId: Long?,
  ) -> T): Query<T> = Query(-1620378651, arrayOf("ZenbemexMeasurement"), driver,
      "ZenbemexMeasurement.sq", "selectAll", "SELECT *\nFROM ZenbemexMeasurement") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getLong(6),
      cursor.getLong(7)
    )
  }

  public fun selectAll(): Query<ZenbemexMeasurement> = selectAll { id, isHidden, isRaw, isVirtual,
      name, siteId, typeId, unitId ->
    ZenbemexMeasurement(
      id,
      isHidden,
      isRaw,
      isVirtual,
      name,
      siteId,
      typeId,
      unitId
    )
  }
}
