/*
 * Wraps SQL access to the User_Preference table, whose rows hold a module id, a preference name
 * and an optional value. Read methods return lazy Query objects that map each cursor row through a
 * caller-supplied lambda, and by default they build User_Preference. Nothing runs until a query is
 * executed. Reads that take arguments use private inner Query subclasses, which keep those
 * arguments and bind them on every execution. Every write goes straight to the driver and then
 * calls notifyQueries with the "User_Preference" key, which reaches the listeners each query
 * registered under that same key so observers can re-run.
 */
package tables.user

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Transaction support and notifyQueries come from TransacterImpl, and every query and write here
 * uses the driver passed in.
 */
public class User_PreferenceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Passes the User_Preference constructor as the mapper, so the returned query yields one object
   * per row.
   */
  public fun selectAll(): Query<User_Preference> = selectAll { module_id, preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Uses the library Query factory instead of a custom subclass because there is nothing to bind;
   * the table list given to it links it to write notifications. Cursor indexes 0, 1 and 2 follow
   * the SELECT column order, so reordering the SQL columns would feed values to the wrong
   * parameters. The first two columns use !!, so a null module_id or preference_name throws
   * NullPointerException during mapping, while a null preference_value passes through.
   */
  public fun <T : Any> selectAll(mapper: (
    module_id: String,
    preference_name: String,
    preference_value: String?,
  ) -> T): Query<T> = Query(1_172_666_030, arrayOf("User_Preference"), driver, "User_Preference.sq",
      "selectAll",
      "SELECT User_Preference.module_id, User_Preference.preference_name, User_Preference.preference_value\nFROM User_Preference") { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectByModuleId(moduleId: String): Query<User_Preference> = selectByModuleId(moduleId) { module_id, preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Only stores moduleId, and SelectByModuleIdQuery binds it on each execution, so re-runs after a
   * notification use the same argument.
   */
  public fun <T : Any> selectByModuleId(moduleId: String, mapper: (
    module_id: String,
    preference_name: String,
    preference_value: String?,
  ) -> T): Query<T> = SelectByModuleIdQuery(moduleId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectByUserIdAndPrefName(preferenceName: String): Query<User_Preference> = selectByUserIdAndPrefName(preferenceName) { module_id, preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Matches rows on preference_name alone, across all modules, so one name can return one row per
   * module.
   */
  public fun <T : Any> selectByUserIdAndPrefName(preferenceName: String, mapper: (
    module_id: String,
    preference_name: String,
    preference_value: String?,
  ) -> T): Query<T> = SelectByUserIdAndPrefNameQuery(preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectByModuleIdAndPrefName(moduleId: String, preferenceName: String):
      Query<User_Preference> = selectByModuleIdAndPrefName(moduleId, preferenceName) { module_id,
      preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Both arguments must match, so the result has zero rows, or one row for each matching pair
   * present.
   */
  public fun <T : Any> selectByModuleIdAndPrefName(
    moduleId: String,
    preferenceName: String,
    mapper: (
      module_id: String,
      preference_name: String,
      preference_value: String?,
    ) -> T,
  ): Query<T> = SelectByModuleIdAndPrefNameQuery(moduleId, preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun selectByPrefName(preferenceName: String): Query<User_Preference> = selectByPrefName(preferenceName) { module_id, preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Uses the same row filter as selectByUserIdAndPrefName, under a different query label.
   */
  public fun <T : Any> selectByPrefName(preferenceName: String, mapper: (
    module_id: String,
    preference_name: String,
    preference_value: String?,
  ) -> T): Query<T> = SelectByPrefNameQuery(preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  public fun select(moduleId: String, preferenceName: String): Query<User_Preference> = select(moduleId, preferenceName) { module_id, preference_name, preference_value ->
    User_Preference(
      module_id,
      preference_name,
      preference_value
    )
  }

  /**
   * Uses the same filter as selectByModuleIdAndPrefName, with identical mapping and binding.
   */
  public fun <T : Any> select(
    moduleId: String,
    preferenceName: String,
    mapper: (
      module_id: String,
      preference_name: String,
      preference_value: String?,
    ) -> T,
  ): Query<T> = SelectQuery(moduleId, preferenceName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)
    )
  }

  /**
   * A plain INSERT, so if a constraint on the table rejects the row, the driver reports the
   * failure instead of replacing the row as updatePreference does.
   */
  public fun insertInto(User_Preference: User_Preference): QueryResult<Long> {
    // The leading number identifies this statement to the driver for statement reuse, and the same
    // number is passed to notifyQueries below.
    val result = driver.execute(320_303_664,
        """
        |INSERT INTO User_Preference(module_id, preference_name, preference_value)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, User_Preference.module_id)
          bindString(1, User_Preference.preference_name)
          // preference_value may be null and is bound as given.
          bindString(2, User_Preference.preference_value)
        }
    // Runs after the write so listeners re-query data that already contains the new row; inside a
    // transaction, TransacterImpl holds the notification until the transaction ends.
    notifyQueries(320_303_664) { emit ->
      emit("User_Preference")
    }
    // The result carries the driver's count of affected rows.
    return result
  }

  /**
   * Removes only rows matching both columns; when nothing matches, listeners are still notified.
   */
  public fun delete(moduleId: String, preferenceName: String): QueryResult<Long> {
    val result = driver.execute(2_043_261_602,
        """DELETE FROM User_Preference WHERE module_id = ? AND preference_name = ?""", 2) {
          bindString(0, moduleId)
          bindString(1, preferenceName)
        }
    notifyQueries(2_043_261_602) { emit ->
      emit("User_Preference")
    }
    return result
  }

  public fun deleteByPreferenceNameLike(preferenceNamePrefix: String): QueryResult<Long> {
    // The SQL appends '%' to the prefix, so "theme." removes "theme.color" and "theme.font" in
    // every module; any % or _ inside the prefix also acts as a LIKE wildcard.
    val result = driver.execute(-530_269_898,
        """DELETE FROM User_Preference WHERE preference_name LIKE ? || '%'""", 1) {
          bindString(0, preferenceNamePrefix)
        }
    notifyQueries(-530_269_898) { emit ->
      emit("User_Preference")
    }
    return result
  }

  public fun deleteByModuleAndNameLike(moduleId: String, preferenceNamePrefix: String): QueryResult<Long> {
    // Uses the same prefix match as deleteByPreferenceNameLike, limited to one module_id.
    val result = driver.execute(1_906_149_396,
        """DELETE FROM User_Preference WHERE module_id = ? AND preference_name LIKE ? || '%'""", 2) {
          bindString(0, moduleId)
          bindString(1, preferenceNamePrefix)
        }
    notifyQueries(1_906_149_396) { emit ->
      emit("User_Preference")
    }
    return result
  }

  /**
   * INSERT OR REPLACE deletes the old row and writes the new one when the new row conflicts with a
   * unique or primary key; without a conflict it simply inserts, so this both creates and updates.
   */
  public fun updatePreference(User_Preference: User_Preference): QueryResult<Long> {
    val result = driver.execute(-42_086_725,
        """
        |INSERT OR REPLACE INTO User_Preference(module_id, preference_name, preference_value)
        |VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, User_Preference.module_id)
          bindString(1, User_Preference.preference_name)
          bindString(2, User_Preference.preference_value)
        }
    notifyQueries(-42_086_725) { emit ->
      emit("User_Preference")
    }
    return result
  }

  /**
   * Keeps moduleId so every execution binds this query's own argument.
   */
  private inner class SelectByModuleIdQuery<out T : Any>(
    public val moduleId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registering under the table name lets notifyQueries from any write in this class reach this
     * query; a different key would leave observers stale.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    /**
     * The trailing 1 is the parameter count and must equal the number of ? placeholders and
     * bindString calls.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(751_868_017,
        """
        |SELECT User_Preference.module_id, User_Preference.preference_name, User_Preference.preference_value
        |FROM User_Preference
        |WHERE module_id = ?
        """.trimMargin(), mapper, 1) {
      // Bind indexes start at 0, one per placeholder in order.
      bindString(0, moduleId)
    }

    override fun toString(): String = "User_Preference.sq:selectByModuleId"
  }

  private inner class SelectByUserIdAndPrefNameQuery<out T : Any>(
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    /**
     * preference_name is the only placeholder, so this single bound value is the whole filter.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_316_396_949,
        """SELECT User_Preference.module_id, User_Preference.preference_name, User_Preference.preference_value FROM  User_Preference WHERE  preference_name = ?""",
        mapper, 1) {
      bindString(0, preferenceName)
    }

    override fun toString(): String = "User_Preference.sq:selectByUserIdAndPrefName"
  }

  private inner class SelectByModuleIdAndPrefNameQuery<out T : Any>(
    public val moduleId: String,
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-131_732_204,
        """SELECT User_Preference.module_id, User_Preference.preference_name, User_Preference.preference_value FROM User_Preference WHERE module_id = ? AND preference_name = ?""",
        mapper, 2) {
      // The binds follow placeholder order, with moduleId for module_id and then preferenceName.
      bindString(0, moduleId)
      bindString(1, preferenceName)
    }

    override fun toString(): String = "User_Preference.sq:selectByModuleIdAndPrefName"
  }

  private inner class SelectQuery<out T : Any>(
    public val moduleId: String,
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1_822_268_941,
        """SELECT User_Preference.module_id, User_Preference.preference_name, User_Preference.preference_value FROM User_Preference WHERE  module_id = ? AND preference_name = ?""",
        mapper, 2) {
      bindString(0, moduleId)
      bindString(1, preferenceName)
    }

    override fun toString(): String = "User_Preference.sq:select"
  }

  /**
   * Differs from SelectByUserIdAndPrefNameQuery only in statement identifier and label.
   */
  private inner class SelectByPrefNameQuery<out T : Any>(
    public val preferenceName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("User_Preference", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("User_Preference", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(66_755_352,
        """SELECT User_Preference.module_id, User_Preference.preference_name, User_Preference.preference_value FROM User_Preference WHERE preference_name = ?""",
        mapper, 1) {
      bindString(0, preferenceName)
    }

    /**
     * The label identifies this query when it is printed; selectByUserIdAndPrefName has the same
     * filter but a different label.
     */
    override fun toString(): String = "User_Preference.sq:selectByPrefName"
  }
}
