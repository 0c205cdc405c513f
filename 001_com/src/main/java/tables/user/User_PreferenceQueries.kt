/*
 * Reads and writes rows of the User_Preference table (a module_id, a preference_name and a
 * nullable preference_value) through a SqlDriver. Each select comes as a generic method that takes
 * a mapper over the three columns, plus an overload that builds User_Preference objects. Selects
 * with parameters return private inner Query classes that keep their arguments and bind them each
 * time they run, so a Query can be re-run later with the same values. Every write runs one
 * statement and then calls notifyQueries with "User_Preference", which reaches the listeners those
 * Query classes register under the same table name. Rows are read by column position, so the code
 * relies on SELECT * returning module_id, preference_name and preference_value in that order.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The driver is handed to TransacterImpl, which exposes it as the driver property used by every
 * method and inner query below and supplies notifyQueries.
 */
public class User_PreferenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Select all user preferences
   *
   * @return All user preferences
   */
  public fun <T : Any> selectAll(mapper: (module_id: String, preference_name: String, preference_value: String?) -> T): Query<T> = Query(1_172_666_030, arrayOf("User_Preference"), driver, "User_Preference.sq", "selectAll", """
  |SELECT *
  |FROM User_Preference
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * Builds a User_Preference from each row. The first two columns are unwrapped with !!, so a
   * stored null there throws while mapping, and only preference_value may be null.
   */
  public fun selectAll(): Query<User_Preference> = selectAll { module_id, preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Select preferences only for a specific module
   *
   * @param moduleId Module id for the preference
   * @return All preferences for a specific module
   */
  public fun <T : Any> selectByModuleId(moduleId: String, mapper: (module_id: String, preference_name: String, preference_value: String?) -> T): Query<T> = SelectByModuleIdQuery(moduleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * Restricts the rows to one module_id by exact match. A module with no rows yields an empty
   * result, not an error.
   */
  public fun selectByModuleId(moduleId: String): Query<User_Preference> = selectByModuleId(moduleId) { module_id_, preference_name, preference_value ->
    User_Preference(
      module_id_,
      preference_name,
      preference_value
    )
  }

  /**
   * The SQL behind this method filters only on preference_name, so one row can come back for each
   * module that stores that name.
   */
  public fun <T : Any> selectByUserIdAndPrefName(preferenceName: String, mapper: (module_id: String, preference_name: String, preference_value: String?) -> T): Query<T> = SelectByUserIdAndPrefNameQuery(preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectByUserIdAndPrefName(preferenceName: String): Query<User_Preference> = selectByUserIdAndPrefName(preferenceName) { module_id, preference_name_, preference_value ->
    User_Preference(
      module_id,
      preference_name_,
      preference_value
    )
  }

  /**
   * Both values must match exactly. Zero rows means that module has no preference under that name.
   */
  public fun <T : Any> selectByModuleIdAndPrefName(
    moduleId: String,
    preferenceName: String,
    mapper: (module_id: String, preference_name: String, preference_value: String?) -> T,
  ): Query<T> = SelectByModuleIdAndPrefNameQuery(moduleId, preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectByModuleIdAndPrefName(moduleId: String, preferenceName: String): Query<User_Preference> = selectByModuleIdAndPrefName(moduleId, preferenceName) { module_id_, preference_name_,
      preference_value ->
    User_Preference(
      module_id_,
      preference_name_,
      preference_value
    )
  }

  /**
   * Runs the same module_id and preference_name filter as selectByModuleIdAndPrefName, but under
   * its own statement identifier and label.
   */
  public fun <T : Any> select(
    moduleId: String,
    preferenceName: String,
    mapper: (module_id: String, preference_name: String, preference_value: String?) -> T,
  ): Query<T> = SelectQuery(moduleId, preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun select(moduleId: String, preferenceName: String): Query<User_Preference> = select(moduleId, preferenceName) { module_id_, preference_name_, preference_value ->
    User_Preference(
      module_id_,
      preference_name_,
      preference_value
    )
  }

  /**
   * Matches preference_name across all modules, the same filter SelectByUserIdAndPrefNameQuery
   * uses.
   */
  public fun <T : Any> selectByPrefName(preferenceName: String, mapper: (module_id: String, preference_name: String, preference_value: String?) -> T):
      Query<T> =
      SelectByPrefNameQuery(preferenceName) { cursor ->
        mapper(
          cursor.getString(0)!!,
          cursor.getString(1)!!,
          cursor.getString(2)
        )
      }

  public fun selectByPrefName(preferenceName: String): Query<User_Preference> = selectByPrefName(preferenceName) { module_id, preference_name_, preference_value ->
    User_Preference(
      module_id,
      preference_name_,
      preference_value
    )
  }

  /**
   * This is a plain INSERT without OR REPLACE, so any constraint conflict surfaces as a driver
   * error instead of overwriting the existing row.
   */
  public fun insertInto(User_Preference: User_Preference) {
    driver.execute(320_303_664, """
        |INSERT INTO User_Preference(module_id, preference_name, preference_value)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, User_Preference.module_id)
          bindString(1, User_Preference.preference_name)
          // A null preference_value is bound as SQL NULL, matching the nullable third column the
          // selects read back.
          bindString(2, User_Preference.preference_value)
        }
    // Runs only after execute returns. Every Query listening on "User_Preference" is told the
    // table changed, so observed selects re-run and see the new row.
    notifyQueries(320_303_664) { emit ->
      emit("User_Preference")
    }
  }

  public fun delete(moduleId: String, preferenceName: String) {
    // Removes only rows matching both values. A pair that is not stored deletes nothing and raises
    // no error, yet listeners are still notified.
    driver.execute(2_043_261_602,
        """DELETE FROM User_Preference WHERE module_id = ? AND preference_name = ?""", 2) {
          bindString(0, moduleId)
          bindString(1, preferenceName)
        }
    notifyQueries(2_043_261_602) { emit ->
      emit("User_Preference")
    }
  }

  /**
   * Delete all preferences with a specific prefix
   *
   * @param preferenceNamePrefix prefix of the preference names to delete.
   */
  public fun deleteByPreferenceNameLike(preferenceNamePrefix: String) {
    // The '%' is appended inside the SQL, so the prefix "ui." deletes "ui.color" and
    // "ui.font.size" in every module. Any % or _ inside the bound prefix also acts as a LIKE
    // wildcard.
    driver.execute(-530_269_898,
        """DELETE FROM User_Preference WHERE preference_name LIKE ? || '%'""", 1) {
          bindString(0, preferenceNamePrefix)
        }
    notifyQueries(-530_269_898) { emit ->
      emit("User_Preference")
    }
  }

  /**
   * Delete all preferences for a module with a specific prefix
   *
   * @param preferenceNamePrefix prefix of the preference names to delete.
   */
  public fun deleteByModuleAndNameLike(moduleId: String, preferenceNamePrefix: String) {
    // Same prefix rule, limited to one module: moduleId "m1" with prefix "ui." deletes "ui.color"
    // in m1 but leaves it in other modules.
    driver.execute(1_906_149_396,
        """DELETE FROM User_Preference WHERE module_id = ? AND preference_name LIKE ? || '%'""", 2) {
          bindString(0, moduleId)
          bindString(1, preferenceNamePrefix)
        }
    notifyQueries(1_906_149_396) { emit ->
      emit("User_Preference")
    }
  }

  /**
   * Method for updating the preference for the user, will insert or replace the record.
   */
  public fun updatePreference(User_Preference: User_Preference) {
    // With OR REPLACE, a row that conflicts with a unique or primary key constraint replaces the
    // stored row. So if such a key covers module_id and preference_name, saving "dark" and then
    // "light" leaves a single row holding "light".
    driver.execute(-42_086_725, """
        |INSERT OR REPLACE INTO User_Preference(module_id, preference_name, preference_value)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, User_Preference.module_id)
          bindString(1, User_Preference.preference_name)
          bindString(2, User_Preference.preference_value)
        }
    // Notifies after the upsert, so observers of any select re-run whether a row was inserted or
    // replaced.
    notifyQueries(-42_086_725) { emit ->
      emit("User_Preference")
    }
  }

  /**
   * moduleId is kept as a field, so every execution, including re-runs triggered by notifications,
   * binds the same value.
   */
  private inner class SelectByModuleIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens under the same table name that every write passes to notifyQueries. That shared
     * string is what makes this query re-run after a write.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    /**
     * The mapper here is the result-set mapper supplied by Query, which applies the row mapper
     * given to the constructor. The identifier is the key the driver uses for this statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 751_868_017,
      sql = """
      |SELECT *
      |FROM User_Preference
      |WHERE module_id = ?
      """.trimMargin(),
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, moduleId)
    }

    override fun toString(): String = "User_Preference.sq:selectByModuleId"
  }

  /**
   * Binds only preferenceName. No module or user column appears in its WHERE clause.
   */
  private inner class SelectByUserIdAndPrefNameQuery<out T : Any>(
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    /**
     * SQL whitespace differs from SelectByPrefNameQuery, but the filter is the same single
     * preference_name match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 1_316_396_949,
      sql = """SELECT * FROM  User_Preference WHERE  preference_name = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, preferenceName)
    }

    override fun toString(): String = "User_Preference.sq:selectByUserIdAndPrefName"
  }

  /**
   * Keeps both arguments so re-runs bind the same pair.
   */
  private inner class SelectByModuleIdAndPrefNameQuery<out T : Any>(
    public val moduleId: String,
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -131_732_204,
      sql = """SELECT * FROM User_Preference WHERE module_id = ? AND preference_name = ?""",
      mapper = mapper,
      parameters = 2
    ) {
      // Bind order must follow placeholder order: index 0 is module_id and index 1 is
      // preference_name. Swapping them would compare each value against the wrong column.
      bindString(0, moduleId)
      bindString(1, preferenceName)
    }

    override fun toString(): String = "User_Preference.sq:selectByModuleIdAndPrefName"
  }

  /**
   * Same two-field shape and listener wiring as SelectByModuleIdAndPrefNameQuery, with its own
   * identifier and label.
   */
  private inner class SelectQuery<out T : Any>(
    public val moduleId: String,
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = -1_822_268_941,
      sql = """SELECT * FROM User_Preference WHERE  module_id = ? AND preference_name = ?""",
      mapper = mapper,
      parameters = 2
    ) {
      // Index 0 fills the module_id placeholder and index 1 fills preference_name.
      bindString(0, moduleId)
      bindString(1, preferenceName)
    }

    override fun toString(): String = "User_Preference.sq:select"
  }

  /**
   * Wraps the single-name filter used by selectByPrefName, with the same table listener as the
   * other inner queries.
   */
  private inner class SelectByPrefNameQuery<out T : Any>(
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
      identifier = 66_755_352,
      sql = """SELECT * FROM User_Preference WHERE preference_name = ?""",
      mapper = mapper,
      parameters = 1
    ) {
      bindString(0, preferenceName)
    }

    /**
     * Returns the file and query label, which identifies this query when it is printed or logged.
     */
    override fun toString(): String = "User_Preference.sq:selectByPrefName"
  }
}
