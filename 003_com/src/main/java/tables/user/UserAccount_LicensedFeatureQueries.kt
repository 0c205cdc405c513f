/*
 * Looks up and inserts rows of UserAccount_LicensedFeature. Each row holds a user account id, a
 * licensed feature id, an optional licence type and a licensed flag. findByLicensedFeatureId
 * returns a live Query built on the inner FindByLicensedFeatureIdQuery, whose listeners are
 * registered on the table name. insertInto writes a row and then notifies that same table name, so
 * open lookups re-run after each insert.
 */
package tables.user

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class UserAccount_LicensedFeatureQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {

  public fun <T : Any> findByLicensedFeatureId(
    licensedFeatureId: String,
    mapper: (
      useraccount_id: Long,
      licensedfeature_id: String,
      licensedtype: String?,
      isLicensed: Boolean
    ) -> T
  ): Query<T> {
    // Columns are read in SELECT order: useraccount_id as a Long, licensedfeature_id, the nullable
    // licensedtype without !!, and isLicensed as a Boolean. A NULL in any column other than
    // licensedtype throws.
    return FindByLicensedFeatureIdQuery(licensedFeatureId) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getString(1)!!,
        cursor.getString(2),
        cursor.getBoolean(3)!!
      )
    }
  }

  public fun findByLicensedFeatureId(
    licensedFeatureId: String
  ): Query<UserAccount_LicensedFeature> {
    return findByLicensedFeatureId(
      licensedFeatureId,
      { useraccount_id, licensedfeature_id, licensedtype, isLicensed ->
        UserAccount_LicensedFeature(useraccount_id, licensedfeature_id, licensedtype, isLicensed)
      }
    )
  }

  public fun insertInto(
    UserAccount_LicensedFeature: UserAccount_LicensedFeature
  ): QueryResult<Long> {
    val result: QueryResult<Long> = driver.execute(
      identifier = -686_198_857,
      sql = """
        |INSERT INTO UserAccount_LicensedFeature (
        |    useraccount_id,
        |    licensedfeature_id,
        |    licensedtype,
        |    isLicensed
        |) VALUES (?, ?, ?, ?)""".trimMargin(),
      parameters = 4
    ) {
      bindLong(0, UserAccount_LicensedFeature.useraccount_id)
      bindString(1, UserAccount_LicensedFeature.licensedfeature_id)
      // licensedtype may be null, and a null value is bound as SQL NULL rather than rejected.
      bindString(2, UserAccount_LicensedFeature.licensedtype)
      bindBoolean(3, UserAccount_LicensedFeature.isLicensed)
    }
    notifyQueries(
      -686_198_857
    ) { emit ->
      emit("UserAccount_LicensedFeature")
    }
    return result
  }

  private inner class FindByLicensedFeatureIdQuery<out T : Any>(
    public val licensedFeatureId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener)  {
      driver.addListener("UserAccount_LicensedFeature", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("UserAccount_LicensedFeature", listener = listener)
    }

    /**
     * This returns only rows whose licensedfeature_id equals the id given when the query was
     * created. The id is a val, so one query object always filters on the same id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R>  =
        driver.executeQuery(-1_260_128_928, """
    |SELECT UserAccount_LicensedFeature.useraccount_id, UserAccount_LicensedFeature.licensedfeature_id, UserAccount_LicensedFeature.licensedtype, UserAccount_LicensedFeature.isLicensed FROM UserAccount_LicensedFeature
    |WHERE licensedfeature_id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, licensedFeatureId)
    }

    override fun toString(): String = "UserAccount_LicensedFeature.sq:findByLicensedFeatureId"
  }


}
