/*
 * Reads and writes the DomainItemStatus table through the injected SqlDriver. Each read has two
 * forms: a generic one that passes the three columns to a caller mapper, and an overload that
 * builds DomainItemStatus objects from them. Reads return Query objects that re-run for listeners
 * on the DomainItemStatus table. Each write calls notifyQueries afterwards so those listeners
 * learn that the table changed.
 */
package tables.workflow

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class DomainItemStatusQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The SELECT column order must match cursor indexes 0 to 2; a NULL in any column makes the !!
   * throw before the mapper is reached.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    description: String,
    enableRequiredValidation: Boolean,
  ) -> T): Query<T> = Query(710936316, arrayOf("DomainItemStatus"), driver, "DomainItemStatus.sq",
      "selectAll", """
  |SELECT DomainItemStatus._id, DomainItemStatus.description, DomainItemStatus.enableRequiredValidation
  |FROM DomainItemStatus
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!
    )
  }

  public fun selectAll(): Query<DomainItemStatus> = selectAll { _id, description,
      enableRequiredValidation ->
    DomainItemStatus(
      _id,
      description,
      enableRequiredValidation
    )
  }

  /**
   * This lookup needs a bound parameter, so it uses the inner FindDomainItemStatusByIdQuery, which
   * binds _id each time the query executes.
   */
  public fun <T : Any> findDomainItemStatusById(_id: String, mapper: (
    _id: String,
    description: String,
    enableRequiredValidation: Boolean,
  ) -> T): Query<T> = FindDomainItemStatusByIdQuery(_id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getBoolean(2)!!
    )
  }

  public fun findDomainItemStatusById(_id: String): Query<DomainItemStatus> =
      findDomainItemStatusById(_id) { _id_, description, enableRequiredValidation ->
    DomainItemStatus(
      _id_,
      description,
      enableRequiredValidation
    )
  }

  public fun deleteDomainItemStatusByPrefix(preferenceNamePrefix: String): QueryResult<Long> {
    // The prefix is joined to '%' in SQL, so the prefix "Open" deletes descriptions such as "Open"
    // and "Opened"; a % or _ inside the prefix also acts as a wildcard.
    val result = driver.execute(-1716183322, """
        |DELETE FROM DomainItemStatus
        |WHERE description LIKE ? || '%'
        """.trimMargin(), 1) {
          bindString(0, preferenceNamePrefix)
        }
    // This runs after the delete, so any live Query on DomainItemStatus re-executes without the
    // removed rows.
    notifyQueries(-1716183322) { emit ->
      emit("DomainItemStatus")
    }
    return result
  }

  public fun insertInto(DomainItemStatus: DomainItemStatus): QueryResult<Long> {
    val result = driver.execute(-1108415582,
        """INSERT INTO DomainItemStatus(_id, description, enableRequiredValidation)
        |VALUES (?, ?, ?)""".trimMargin(), 3) {
          bindString(0, DomainItemStatus._id)
          bindString(1, DomainItemStatus.description)
          bindBoolean(2, DomainItemStatus.enableRequiredValidation)
        }
    notifyQueries(-1108415582) { emit ->
      emit("DomainItemStatus")
    }
    return result
  }

  /**
   * Listeners are registered by table name, so any write that notifies DomainItemStatus refreshes
   * this lookup, even when a different row changed.
   */
  private inner class FindDomainItemStatusByIdQuery<out T : Any>(
    public val _id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("DomainItemStatus", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("DomainItemStatus", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1168099005, """
    |SELECT DomainItemStatus._id, DomainItemStatus.description, DomainItemStatus.enableRequiredValidation
    |FROM DomainItemStatus
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, _id)
    }

    override fun toString(): String = "DomainItemStatus.sq:findDomainItemStatusById"
  }
}
