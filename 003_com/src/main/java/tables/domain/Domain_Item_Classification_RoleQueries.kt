/*
 * Reads and inserts rows of Domain_Item_Classification_Role, which ties a classification_id to a
 * role given by a nullable role_id and a nullable role_internal_name. Each lookup has a generic
 * overload that takes a row mapper and a second overload that builds
 * Domain_Item_Classification_Role objects. Lookups with a parameter are private inner Query
 * classes that bind their argument on each execution and subscribe to every table they read. Two
 * lookups find a user's classifications by joining User_Role, one on role_internal_name and one on
 * role_id. insertInto notifies this table's listeners after it writes.
 */
package tables.domain

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class Domain_Item_Classification_RoleQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * classification_id is read with !! and throws on a NULL value, while role_id and
   * role_internal_name reach the mapper as null.
   */
  public fun <T : Any> selectAll(mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = Query(745194918, arrayOf("Domain_Item_Classification_Role"), driver,
      "Domain_Item_Classification_Role.sq", "selectAll", """
  |SELECT Domain_Item_Classification_Role.classification_id, Domain_Item_Classification_Role.role_id, Domain_Item_Classification_Role.role_internal_name
  |FROM Domain_Item_Classification_Role
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun selectAll(): Query<Domain_Item_Classification_Role> = selectAll { classification_id,
      role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * The returned Query runs no SQL until it is executed, for example through executeAsList. It is
   * run again for its listeners whenever this table is notified.
   */
  public fun <T : Any> findByClassificationId(classificationId: String, mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = FindByClassificationIdQuery(classificationId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun findByClassificationId(classificationId: String):
      Query<Domain_Item_Classification_Role> = findByClassificationId(classificationId) {
      classification_id_, role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id_,
      role_id,
      role_internal_name
    )
  }

  /**
   * Matches through User_Role by role_internal_name. For example, userName "Alice" also matches a
   * stored user_name "alice" because of COLLATE NOCASE. A classification row is returned once for
   * each matching User_Role row, so a user who holds the same role twice gets that row twice.
   */
  public fun <T : Any> findClassificationByUserNameOnRoleInternalName(userName: String, mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = FindClassificationByUserNameOnRoleInternalNameQuery(userName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun findClassificationByUserNameOnRoleInternalName(userName: String):
      Query<Domain_Item_Classification_Role> =
      findClassificationByUserNameOnRoleInternalName(userName) { classification_id, role_id,
      role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * Works like the role_internal_name lookup but joins on role_id. A row whose role_id is NULL
   * never matches, because NULL = NULL is not true in SQL, even when its role_internal_name would
   * match.
   */
  public fun <T : Any> findClassificationByUserNameOnRoleId(userName: String, mapper: (
    classification_id: String,
    role_id: Long?,
    role_internal_name: String?,
  ) -> T): Query<T> = FindClassificationByUserNameOnRoleIdQuery(userName) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1),
      cursor.getString(2)
    )
  }

  public fun findClassificationByUserNameOnRoleId(userName: String):
      Query<Domain_Item_Classification_Role> = findClassificationByUserNameOnRoleId(userName) {
      classification_id, role_id, role_internal_name ->
    Domain_Item_Classification_Role(
      classification_id,
      role_id,
      role_internal_name
    )
  }

  /**
   * A null role_id or role_internal_name is bound as SQL NULL. The emitted table name wakes every
   * Query that listens on Domain_Item_Classification_Role, including both join lookups.
   */
  public fun insertInto(Domain_Item_Classification_Role: Domain_Item_Classification_Role):
      QueryResult<Long> {
    val result = driver.execute(-46398920, """
    |INSERT INTO Domain_Item_Classification_Role(classification_id, role_id, role_internal_name)
    |VALUES (?, ?, ?)
    """.trimMargin(), 3) {
      bindString(0, Domain_Item_Classification_Role.classification_id)
      bindLong(1, Domain_Item_Classification_Role.role_id)
      bindString(2, Domain_Item_Classification_Role.role_internal_name)
    }
    notifyQueries(-46398920) { emit ->
      emit("Domain_Item_Classification_Role")
    }
    return result
  }

  /**
   * Keeps classificationId so that each execution binds the current value. It listens only on
   * Domain_Item_Classification_Role because its SQL reads no other table.
   */
  private inner class FindByClassificationIdQuery<out T : Any>(
    public val classificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Domain_Item_Classification_Role", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Domain_Item_Classification_Role", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1881790128, """
    |SELECT Domain_Item_Classification_Role.classification_id, Domain_Item_Classification_Role.role_id, Domain_Item_Classification_Role.role_internal_name
    |FROM Domain_Item_Classification_Role
    |WHERE classification_id = ?
    """.trimMargin(), mapper, 1) {
      // Index 0 fills the single ? placeholder. The parameter count of 1 passed above has to match
      // it.
      bindString(0, classificationId)
    }

    override fun toString(): String = "Domain_Item_Classification_Role.sq:findByClassificationId"
  }

  /**
   * Subscribes to both joined tables, so a notification on either User_Role or this table makes
   * live observers run the join again.
   */
  private inner class FindClassificationByUserNameOnRoleInternalNameQuery<out T : Any>(
    public val userName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2020566168, """
    |SELECT dicr.classification_id, dicr.role_id, dicr.role_internal_name FROM Domain_Item_Classification_Role dicr
    |INNER JOIN User_Role ur ON dicr.role_internal_name = ur.role_internal_name
    |WHERE ur.user_name = ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      bindString(0, userName)
    }

    override fun toString(): String =
        "Domain_Item_Classification_Role.sq:findClassificationByUserNameOnRoleInternalName"
  }

  /**
   * Its listener set is the same as in the role_internal_name variant, because this query reads
   * the same two tables; only the join column differs.
   */
  private inner class FindClassificationByUserNameOnRoleIdQuery<out T : Any>(
    public val userName: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Domain_Item_Classification_Role", "User_Role", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(763705755, """
    |SELECT dicr.classification_id, dicr.role_id, dicr.role_internal_name FROM Domain_Item_Classification_Role dicr
    |INNER JOIN User_Role ur ON dicr.role_id = ur.role_id
    |WHERE ur.user_name = ? COLLATE NOCASE
    """.trimMargin(), mapper, 1) {
      bindString(0, userName)
    }

    override fun toString(): String =
        "Domain_Item_Classification_Role.sq:findClassificationByUserNameOnRoleId"
  }
}
