/*
 * Keeps a counter in the sequence table. insert seeds a row, update lowers value, and selectValue
 * reads it back as Sequence objects. Each write notifies listeners on "sequence", so live
 * selectValue queries re-run after a change.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

class SequenceQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  public fun <T : Any> selectValue(mapper: (value_: Long?) -> T): Query<T> = Query(-1888358831,
      arrayOf("sequence"), driver, "Sequence.sq", "selectValue",
      "SELECT value\nFROM sequence") { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  public fun selectValue(): Query<Sequence> = selectValue { value_ ->
    Sequence(
      value_
    )
  }

  /**
   * With no WHERE clause every row drops by step. For example, value 10 with step 3 becomes 7, and
   * a null step makes value null.
   */
  public fun update(step: Long?): QueryResult<Long> {
    val result = driver.execute(-826501427, """
    |UPDATE sequence
    |SET value = value - ?
    """.trimMargin(), 1) {
      bindLong(0, step)
    }
    notifyQueries(-826501427) { emit ->
      emit("sequence")
    }
    return result
  }

  public fun insert(initialValue: Long?): QueryResult<Long> {
    val result = driver.execute(-1171447619, """INSERT INTO sequence (value) VALUES (?)""", 1) {
      bindLong(0, initialValue)
    }
    notifyQueries(-1171447619) { emit ->
      emit("sequence")
    }
    return result
  }
}
