/*
 * Reads all ZenbemexMeasurementUnit rows via SQLDelight; the generic selectAll hands each row's
 * seven columns to a caller mapper, and the parameterless overload builds ZenbemexMeasurementUnit
 * from them.
 */
package zenbemex

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ZenbemexMeasurementUnitQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Cursor indexes 0 to 6 assume SELECT * returns columns in the mapper's parameter order; only
   * id, at index 2, is asserted non-null, so a null id throws.
   */
  public fun <T : Any> selectAll(mapper: (
    classId: Long?,
    conversion: Double?,
    id: Long,
    isDefault: Long?,
    longName: String?,
    mediumName: String?,
    shortName: String?,
  ) -> T): Query<T> = Query(-1465300253, arrayOf("ZenbemexMeasurementUnit"), driver,
      "ZenbemexMeasurementUnit.sq", "selectAll", "SELECT *\nFROM ZenbemexMeasurementUnit") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getDouble(1),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)
    )
  }

  /**
   * Default mapper: copies each row into ZenbemexMeasurementUnit, field for field.
   */
  public fun selectAll(): Query<ZenbemexMeasurementUnit> = selectAll { classId, conversion, id,
      isDefault, longName, mediumName, shortName ->
    ZenbemexMeasurementUnit(
      classId,
      conversion,
      id,
      isDefault,
      longName,
      mediumName,
      shortName
    )
  }
}
