/*
 * Runs SQL on the ModuleIcon table through an SqlDriver: two reads that map rows to a caller's
 * type or to ModuleIcon, and one insert. Reads return lazy Query objects tied to the "ModuleIcon"
 * table key, and the insert notifies that key after writing, so listening queries can re-run.
 */
package tables.apps

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

class ModuleIconQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Column 0 uses !! because the mapper takes a non-null id, while both byte columns may be null.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    normal: ByteArray?,
    selected: ByteArray?,
  ) -> T): Query<T> = Query(
      -205670157, arrayOf("ModuleIcon"), driver, "ModuleIcon.sq", "selectAll",
      "SELECT ModuleIcon._id, ModuleIcon.normal, ModuleIcon.selected\nFROM ModuleIcon"
      ) { cursor ->
      mapper(
          cursor.getString(0)!!,
          cursor.getBytes(1),
          cursor.getBytes(2)
      )
  }

  public fun selectAll(): Query<ModuleIcon> = selectAll{ _id, normal, selected -> ModuleIcon(
      _id, normal, selected
  )
  }

  /**
   * The id is held by GetByIdQuery and bound only when the query executes.
   */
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

  public fun getById(moduleId: String): Query<ModuleIcon> = getById(moduleId) { _id, normal, selected -> ModuleIcon(
      _id, normal, selected
  )
  }

  public fun insertInto(ModuleIcon: ModuleIcon): QueryResult<Long> {
    // Three parameters are bound by index in the same order as the VALUES placeholders.
    val result = driver.execute(541554827, """
    |INSERT INTO ModuleIcon(_id, normal, selected)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
        bindString(0, ModuleIcon._id)
        bindBytes(1, ModuleIcon.normal)
        bindBytes(2, ModuleIcon.selected)
    }
    // Notifying after the write lets listeners registered on "ModuleIcon", including
    // GetByIdQuery's, see the new row.
    notifyQueries(541554827) { emit ->
    emit("ModuleIcon")
    }
    return result
  }

  private inner class GetByIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {

    driver.addListener("ModuleIcon", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {

    driver.removeListener("ModuleIcon", listener = listener)
    }

    /**
     * The mapper comes from the caller of execute, not the constructor's row mapper.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-610384458, """
    |SELECT ModuleIcon._id, ModuleIcon.normal, ModuleIcon.selected
    |FROM ModuleIcon
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
        bindString(0, moduleId)
    }

    override fun toString(): String = "ModuleIcon.sq:getById"
  }
}
