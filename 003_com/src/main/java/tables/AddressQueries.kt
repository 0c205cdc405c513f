/*
 * Runs two reads on the Address table: selectAll returns every row, and findByIdAndStatus returns
 * the rows that match both an id and a status. Each read has two forms. One takes a mapper lambda
 * that receives the thirteen columns in select order. The other fills the Address row class from
 * those columns. The returned Query objects watch the Address table through the driver, so any
 * write that notifies "Address" makes their listeners run them again.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AddressQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Cursor positions 0 to 12 must follow the column order of the SELECT; id and status are read
   * with !!, so a NULL in either column throws before the mapper runs, while the other eleven
   * columns reach it as nullable strings.
   */
  public fun <T : Any> selectAll(mapper: (
    id: Long,
    address1: String?,
    address2: String?,
    address3: String?,
    address4: String?,
    address5: String?,
    address6: String?,
    city: String?,
    county: String?,
    state: String?,
    postcode: String?,
    server_id: String?,
    status: String
  ) -> T): Query<T> = Query(-818790728, arrayOf("Address"), driver, "Address.sq", "selectAll",
      """
  |SELECT Address.id, Address.address1, Address.address2, Address.address3, Address.address4, Address.address5, Address.address6, Address.city, Address.county, Address.state, Address.postcode, Address.server_id, Address.status
  |FROM Address
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!
    )
  }

  public fun selectAll(): Query<Address> = selectAll { id, address1, address2, address3, address4,
      address5, address6, city, county, state, postcode, server_id, status ->
    Address(
      id,
      address1,
      address2,
      address3,
      address4,
      address5,
      address6,
      city,
      county,
      state,
      postcode,
      server_id,
      status
    )
  }

  public fun <T : Any> findByIdAndStatus(
    id: Long,
    status: String,
    mapper: (
      id: Long,
      address1: String?,
      address2: String?,
      address3: String?,
      address4: String?,
      address5: String?,
      address6: String?,
      city: String?,
      county: String?,
      state: String?,
      postcode: String?,
      server_id: String?,
      status: String
    ) -> T,
  ): Query<T> = FindByIdAndStatusQuery(id, status) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12)!!
    )
  }

  /**
   * The lambda names id_ and status_ keep the row values apart from this method's id and status
   * arguments, which they would otherwise shadow.
   */
  public fun findByIdAndStatus(id: Long, status: String): Query<Address> = findByIdAndStatus(id,
      status) { id_, address1, address2, address3, address4, address5,
              address6, city, county, state, postcode, server_id, status_ ->
    Address(
      id_,
      address1,
      address2,
      address3,
      address4,
      address5,
      address6,
      city,
      county,
      state,
      postcode,
      server_id,
      status_
    )
  }

  /**
   * This statement binds arguments, so it needs its own Query subclass; the subclass keeps id and
   * status so that every execution, including re-runs after a change notification, binds the same
   * values.
   */
  private inner class FindByIdAndStatusQuery<out T : Any>(
    public val id: Long,
    public val status: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering on "Address" means any write that notifies that table tells this listener to run
     * the query again.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Address", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Address", listener = listener)
    }

    /**
     * The trailing 2 is the number of placeholders, and the binder fills them in order: index 0
     * gets id and index 1 gets status, matching the two question marks in the WHERE clause.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1184315505, """
    |SELECT Address.id, Address.address1, Address.address2, Address.address3, Address.address4, Address.address5, Address.address6, Address.city, Address.county, Address.state, Address.postcode, Address.server_id, Address.status FROM Address
    |WHERE id = ? AND status = ?
    """.trimMargin(), mapper, 2) {
      bindLong(0, id)
      bindString(1, status)
    }

    override fun toString(): String = "Address.sq:findByIdAndStatus"
  }
}
