/*
 * Reads all ZenbemexMeasurementType rows via SQLDelight; the generic selectAll maps each row
 * through a caller lambda, and the parameterless overload supplies one building
 * ZenbemexMeasurementType.
 */
package zenbemex

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class ZenbemexMeasurementTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position: SELECT * must yield classId, id, isHidden in that order.
   */
  public fun <T : Any> selectAll(mapper: (
    classId: Long?,
    id: Long,
    isHidden: Long?,
  ) -> T): Query<T> = Query(1111821549, arrayOf("ZenbemexMeasurementType"), driver,
      "ZenbemexMeasurementType.sq", "selectAll", "SELECT *\nFROM ZenbemexMeasurementType") { cursor ->
    mapper(
      cursor.getLong(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)
    )
  }

  public fun selectAll(): Query<ZenbemexMeasurementType> = selectAll { classId, id, isHidden ->
    ZenbemexMeasurementType(
      classId,
      id,
      isHidden
    )
  }
}
