/*
 * Reads and writes the UserAccount_LicensedFeature table through a SqlDriver. A lookup by feature
 * id returns a Query backed by the inner query class, which binds the id, runs the SELECT and
 * passes each cursor row to a mapper, either the caller's or one that builds the row data class.
 * An insert binds all four columns, then notifies the table name. Any lookup whose listener is
 * registered under that same name is then told its results changed.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class UserAccount_LicensedFeatureQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position, so SELECT * must keep the table's column order; a NULL in column
   * 0, 1 or 3 fails the !! assertion, while licensedtype may be null.
   */
  public fun <T : Any> findByLicensedFeatureId(licensedFeatureId: String, mapper: (
    useraccount_id: Long,
    licensedfeature_id: String,
    licensedtype: String?,
    isLicensed: Boolean,
  ) -> T): Query<T> = FindByLicensedFeatureIdQuery(licensedFeatureId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getBoolean(3)!!
    )
  }

  public fun findByLicensedFeatureId(licensedFeatureId: String): Query<UserAccount_LicensedFeature>
      = findByLicensedFeatureId(licensedFeatureId) { useraccount_id, licensedfeature_id, licensedtype, isLicensed ->
    UserAccount_LicensedFeature(
      useraccount_id,
      licensedfeature_id,
      licensedtype,
      isLicensed
    )
  }

  public fun insertInto(UserAccount_LicensedFeature: UserAccount_LicensedFeature) {
    // The same identifier is passed to notifyQueries below; parameters bind by zero-based index in
    // the listed column order.
    driver.execute(-686198857, """
        |INSERT INTO UserAccount_LicensedFeature (
        |    useraccount_id,
        |    licensedfeature_id,
        |    licensedtype,
        |    isLicensed
        |) VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
          bindLong(0, UserAccount_LicensedFeature.useraccount_id)
          bindString(1, UserAccount_LicensedFeature.licensedfeature_id)
          bindString(2, UserAccount_LicensedFeature.licensedtype)
          bindBoolean(3, UserAccount_LicensedFeature.isLicensed)
        }
    notifyQueries(-686198857) { emit ->
      emit("UserAccount_LicensedFeature")
    }
  }

  private inner class FindByLicensedFeatureIdQuery<out T : Any>(
    public val licensedFeatureId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("UserAccount_LicensedFeature", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("UserAccount_LicensedFeature", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(-1260128928, """
    |SELECT * FROM UserAccount_LicensedFeature
    |WHERE licensedfeature_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, licensedFeatureId)
    }

    override fun toString(): String = "UserAccount_LicensedFeature.sq:findByLicensedFeatureId"
  }
}
