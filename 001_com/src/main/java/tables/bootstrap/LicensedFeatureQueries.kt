/*
 * Reads all LicensedFeature rows through the driver and passes each row's seven columns to a
 * mapper; the parameterless selectAll uses the row class constructor as that mapper.
 */
package tables.bootstrap

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class LicensedFeatureQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by index 0–6, so the mapper's parameter order must follow the table's column
   * order; a null active or id fails the !! assertion and throws.
   */
  public fun <T : Any> selectAll(mapper: (
    active: Long,
    description: String?,
    enabled: Long?,
    externalId: String?,
    id: String,
    licenseKeys: String?,
    version: Long?,
  ) -> T): Query<T> = Query(930_666_265, arrayOf("LicensedFeature"), driver, "LicensedFeature.sq",
      "selectAll", "SELECT *\nFROM LicensedFeature") { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2),
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5),
      cursor.getLong(6)
    )
  }

  public fun selectAll(): Query<LicensedFeature> = selectAll { active, description, enabled,
      externalId, id, licenseKeys, version ->
    LicensedFeature(
      active,
      description,
      enabled,
      externalId,
      id,
      licenseKeys,
      version
    )
  }
}
