/*
 * Reads and writes rows of the ModuleIcon table, each an id string with two optional byte arrays
 * named normal and selected. selectAll and getById each have two forms, and both forms return a
 * lazy Query. The generic form passes the three columns by position to a mapper, and the other
 * form wraps them in ModuleIcon. insertInto writes one row and then notifies the "ModuleIcon"
 * table, the name that every query here listens on, so observers of either read are told to
 * re-run.
 */
package tables.apps

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
public class ModuleIconQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets columns by position from SELECT *, so indexes 0 to 2 must match the table's
   * column order. A NULL id would throw at the !!, while NULL icons arrive as null.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    normal: ByteArray?,
    selected: ByteArray?,
  ) -> T): Query<T> = Query(-205_670_157, arrayOf("ModuleIcon"), driver, "ModuleIcon.sq", "selectAll", """
  |SELECT *
  |FROM ModuleIcon
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1),
      cursor.getBytes(2)
    )
  }

  public fun selectAll(): Query<ModuleIcon> = selectAll { _id, normal, selected ->
    ModuleIcon(
      _id,
      normal,
      selected
    )
  }

  public fun <T : Any> getById(moduleId: String, mapper: (
    _id: String,
    normal: ByteArray?,
    selected: ByteArray?,
  ) -> T): Query<T> = GetByIdQuery(moduleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getBytes(1),
      cursor.getBytes(2)
    )
  }

  public fun getById(moduleId: String): Query<ModuleIcon> = getById(moduleId) { _id, normal,
      selected ->
    ModuleIcon(
      _id,
      normal,
      selected
    )
  }

  public fun insertInto(ModuleIcon: ModuleIcon) {
    driver.execute(541_554_827, """
        |INSERT INTO ModuleIcon(_id, normal, selected)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, ModuleIcon._id)
          bindBytes(1, ModuleIcon.normal)
          bindBytes(2, ModuleIcon.selected)
        }
    notifyQueries(541_554_827) { emit ->
      emit("ModuleIcon")
    }
  }

  /**
   * Keeps moduleId so that each execution binds it to the single placeholder. Listeners register
   * on the ModuleIcon table, which is the same name insertInto emits.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("ModuleIcon", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("ModuleIcon", listener = listener)
    }

    public override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-610_384_458, """
    |SELECT *
    |FROM ModuleIcon
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, moduleId)
    }

    override fun toString(): String = "ModuleIcon.sq:getById"
  }
}
