/*
 * Reads the Address table: the generic selectAll maps raw cursor columns to any type, and the
 * plain overload uses it to build Address objects.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 1)
public class AddressQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, 0 to 12, in the table's declared order from SELECT *, so
   * reordering the table's columns shifts every index. !! applies only to id and status, which are
   * NOT NULL. The key "Address" ties this Query to change notifications for that table.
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
    status: String,
  ) -> T): Query<T> = Query(-818790728, arrayOf("Address"), driver, "Address.sq", "selectAll",
      "SELECT *\nFROM Address") { cursor ->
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
}
