/*
 * Reads every row of the ConnectionType table through SQLDelight and decodes each column by its
 * position.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

class ConnectionTypeQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * The query uses SELECT *, so the column indexes follow the table's declared order. Active and
     * id are asserted non-null, so a null in either throws.
     */
    public fun <T : Any> selectAll(mapper: (
        active: Long,
        description: String?,
        id: String,
        type: String?,
        version: Long?,
    ) -> T): Query<T> = Query(-1_100_290_006, arrayOf("ConnectionType"), driver, "ConnectionType.sq", "selectAll", """
  |SELECT *
  |FROM ConnectionType
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)
    )
  }

    /**
     * The default overload maps each row straight into a ConnectionType.
     */
    public fun selectAll(): Query<ConnectionType> = selectAll { active, description, id,
        type, version ->
    ConnectionType(
      active,
      description,
      id,
      type,
      version
    )
  }
}
