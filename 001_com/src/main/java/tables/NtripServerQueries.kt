/*
 * Reads all NtripServer rows through a SqlDriver, mapping each cursor row by column position into
 * a caller's type or into NtripServer; the no-argument selectAll just supplies the NtripServer
 * constructor as mapper.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class NtripServerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index, so the table's column order must match the parameter order; a null
   * active or id throws on the !! assertion.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    correctionDatum: String?,
    correctionDatumTransformation: String?,
    correctionDatumTransformationForward: Long?,
    correctionSpatialReference: String?,
    description: String?,
    id: String,
    password: String?,
    port: Long?,
    url: String?,
    userName: String?,
    version: Long?,
  ) -> T): Query<T> = Query(2_095_899_830, arrayOf("NtripServer"), driver, "NtripServer.sq",
      "selectAll", "SELECT *\nFROM NtripServer", { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getString(2),
      cursor.getLong(3),
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getLong(11)
    )
  }
  )

  /**
   * Each mapper argument passes straight to the constructor in the same order.
   */
  public fun selectAll(): Query<NtripServer> = selectAll { active, correctionDatum,
      correctionDatumTransformation, correctionDatumTransformationForward,
      correctionSpatialReference, description, id, password, port, url, userName, version ->
    NtripServer(
      active,
      correctionDatum,
      correctionDatumTransformation,
      correctionDatumTransformationForward,
      correctionSpatialReference,
      description,
      id,
      password,
      port,
      url,
      userName,
      version
    )
  }
}
