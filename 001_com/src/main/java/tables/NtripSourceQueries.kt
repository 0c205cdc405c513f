/*
 * Reads all NtripSource rows, mapping each cursor row by position into a caller's type or
 * NtripSource.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class NtripSourceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Indexes 0 to 5 follow the table's column order; null active or id fails the !! assertion.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String?,
    id: String,
    ntripServer: String?,
    source: String?,
    version: Long?,
  ) -> T): Query<T> = Query(1_784_400_606, arrayOf("NtripSource"), driver, "NtripSource.sq",
      "selectAll", "SELECT *\nFROM NtripSource", { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5)
    )
  }
  )

  /**
   * Supplies the NtripSource constructor as the mapper, arguments in order.
   */
  public fun selectAll(): Query<NtripSource> = selectAll { active, description, id, ntripServer,
      source, version ->
    NtripSource(
      active,
      description,
      id,
      ntripServer,
      source,
      version
    )
  }
}
