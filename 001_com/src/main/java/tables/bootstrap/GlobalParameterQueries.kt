/*
 * Reads and writes the GlobalParameter table through a SqlDriver. Each read comes in a generic
 * form that takes a mapper over the seven columns, and in a form that builds GlobalParameter
 * objects through that mapper. Reads are live queries that listen on the GlobalParameter table.
 * insertInto notifies that table after writing, so listeners on either read re-run.
 */
package tables.bootstrap

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class GlobalParameterQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position from SELECT *, so the mapper's arguments follow the table's column
   * order. _id and name are asserted non-null, and a NULL in either throws.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    application: String?,
    description: String?,
    name: String,
    userAccount: String?,
    `val`: String?,
    version: Long?,
  ) -> T): Query<T> = Query(-749067290, arrayOf("GlobalParameter"), driver, "GlobalParameter.sq",
      "selectAll", """
  |SELECT *
  |FROM GlobalParameter
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)
    )
  }

  public fun selectAll(): Query<GlobalParameter> = selectAll { _id, application, description,
      name, userAccount, val_, version ->
    GlobalParameter(
      _id,
      application,
      description,
      name,
      userAccount,
      val_,
      version
    )
  }

  /**
   * Filters on the name column, not _id, and may yield any number of matching rows.
   */
  public fun <T : Any> findById(name: String, mapper: (
    _id: String,
    application: String?,
    description: String?,
    name: String,
    userAccount: String?,
    `val`: String?,
    version: Long?,
  ) -> T): Query<T> = FindByIdQuery(name) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getLong(6)
    )
  }

  public fun findById(name: String): Query<GlobalParameter> = findById(name) { _id, application,
      description, name_, userAccount, val_, version ->
    GlobalParameter(
      _id,
      application,
      description,
      name_,
      userAccount,
      val_,
      version
    )
  }

  /**
   * Binds all seven fields as parameters, passing nullable ones through as null, then notifies
   * GlobalParameter listeners.
   */
  public fun insertInto(GlobalParameter: GlobalParameter) {
    driver.execute(876112888, """
        |INSERT INTO GlobalParameter(_id, application, description, name, userAccount, val, version)
        |VALUES (?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 7) {
          bindString(0, GlobalParameter._id)
          bindString(1, GlobalParameter.application)
          bindString(2, GlobalParameter.description)
          bindString(3, GlobalParameter.name)
          bindString(4, GlobalParameter.userAccount)
          bindString(5, GlobalParameter.val_)
          bindLong(6, GlobalParameter.version)
        }
    // Without this notification, queries already obtained from selectAll or findById would not
    // re-read after the insert.
    notifyQueries(876112888) { emit ->
      emit("GlobalParameter")
    }
  }

  /**
   * Inner class, so it uses the outer driver. It keeps the bound name and binds it again on every
   * execute, so each re-run sees the current rows.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers under the same table name that insertInto emits, which links inserts to
     * re-execution.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("GlobalParameter", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("GlobalParameter", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(736942122, """
    |SELECT *
    |FROM GlobalParameter
    |WHERE name = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "GlobalParameter.sq:findById"
  }
}
