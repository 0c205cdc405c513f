/*
 * Reads and inserts rows of the GlobalParameter table through a SqlDriver. Each read comes in two
 * forms. The generic form passes the seven columns, in SELECT order, to a caller-supplied mapper.
 * The plain form builds a GlobalParameter from those columns. findById wraps a per-argument query
 * object that listens on the GlobalParameter table, and insertInto notifies listeners on that
 * table after the write, so those queries run again.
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
   * Cursor indexes 0 to 6 follow the SELECT list. _id and name are asserted non-null with !!, so a
   * NULL in either column throws when the row is mapped. The other five columns pass through as
   * nullable values.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    application: String?,
    description: String?,
    name: String,
    userAccount: String?,
    `val`: String?,
    version: Long?,
  ) -> T): Query<T> = Query(-749067290, arrayOf("GlobalParameter"), driver,
      "GlobalParameter.sq",
      "selectAll",
      """
  |SELECT GlobalParameter._id, GlobalParameter.application, GlobalParameter.description, GlobalParameter.name, GlobalParameter.userAccount, GlobalParameter.val, GlobalParameter.version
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
      name, userAccount, `val`, version ->
    GlobalParameter(
      _id,
      application,
      description,
      name,
      userAccount,
      `val`,
      version
    )
  }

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

  /**
   * The row's column arrives as name_, which keeps it apart from the name argument of this same
   * call inside the lambda.
   */
  public fun findById(name: String): Query<GlobalParameter> = findById(name) { _id, application,
      description, name_, userAccount, `val`, version ->
    GlobalParameter(
      _id,
      application,
      description,
      name_,
      userAccount,
      `val`,
      version
    )
  }

  /**
   * The seven fields are bound to placeholders 0 to 6 in column order, and the model's val_
   * property feeds the val column.
   */
  public fun insertInto(GlobalParameter: GlobalParameter): QueryResult<Long> {
    val result = driver.execute(876112888, """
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
    // notifyQueries runs after the insert, so listeners on GlobalParameter, including those added
    // by FindByIdQuery, query again and see the new row.
    notifyQueries(876112888) { emit ->
      emit("GlobalParameter")
    }
    return result
  }

  /**
   * The query keeps its name argument, so every re-execution triggered by a table change binds the
   * same name again.
   */
  private inner class FindByIdQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("GlobalParameter", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("GlobalParameter", listener = listener)
    }

    /**
     * name is the only bound parameter. It is a non-null String, so the clause always uses "=" and
     * never needs the IS form used by the nullable lookups on CWAssetAliases.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(736942122, """
    |SELECT GlobalParameter._id, GlobalParameter.application, GlobalParameter.description, GlobalParameter.name, GlobalParameter.userAccount, GlobalParameter.val, GlobalParameter.version
    |FROM GlobalParameter
    |WHERE name = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "GlobalParameter.sq:findById"
  }
}
