/*
 * Reads all rows of the Device table through a SQLDelight query, either with a caller-supplied
 * mapper or straight into Device objects.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class DeviceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  public fun <T : Any> selectAll(mapper: (
    address: String,
    lastConnected: Long?,
    name: String?,
  ) -> T): Query<T> = Query(-1570658100, arrayOf("Device"), driver, "Device.sq", "selectAll", """
  |SELECT Device.address, Device.lastConnected, Device.name
  |FROM Device
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  /**
   * Delegates to the mapper overload, passing each row's columns to the Device constructor in the
   * same order.
   */
  public fun selectAll(): Query<Device> = selectAll { address, lastConnected, name ->
    Device(
      address,
      lastConnected,
      name
    )
  }
}
