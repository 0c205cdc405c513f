/*
 * Wraps SQL access to the Folder table behind a driver-backed transacter. Each read comes in two
 * forms: a generic one that passes the five selected columns, in fixed order, to a caller's
 * lambda, and an overload that builds Folder rows from them. Reads return lazy Query objects whose
 * inner classes run the SQL only when executed and register listeners under the "Folder" table
 * name. Each insert or delete runs at once and then notifies that name, so listeners on all three
 * queries are told to re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class FolderQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns 0 to 2 are read with !!, so a NULL id, applicationId or name throws
   * NullPointerException while mapping; canUpload and parentFolderId pass through as nullable.
   */
  public fun <T : Any> getFolder(id: String, mapper: (
    id: String,
    applicationId: String,
    name: String,
    canUpload: Long?,
    parentFolderId: String?,
  ) -> T): Query<T> = GetFolderQuery(id) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4)
    )
  }

  public fun getFolder(id: String): Query<Folder> = getFolder(id) { id_, applicationId, name,
      canUpload, parentFolderId ->
    Folder(
      id_,
      applicationId,
      name,
      canUpload,
      parentFolderId
    )
  }

  /**
   * A null parentFolderId selects folders whose parentFolderId is NULL, such as top-level folders,
   * because the query then switches from = to IS.
   */
  public fun <T : Any> getSubFolders(parentFolderId: String?, mapper: (
    id: String,
    applicationId: String,
    name: String,
    canUpload: Long?,
    parentFolderId: String?,
  ) -> T): Query<T> = GetSubFoldersQuery(parentFolderId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4)
    )
  }

  public fun getSubFolders(parentFolderId: String?): Query<Folder> =
      getSubFolders(parentFolderId) { id, applicationId, name, canUpload, parentFolderId_ ->
    Folder(
      id,
      applicationId,
      name,
      canUpload,
      parentFolderId_
    )
  }

  /**
   * Matches a substring of name within one application: searchPattern "doc" finds "My documents",
   * and any % or _ inside searchPattern still acts as a LIKE wildcard.
   */
  public fun <T : Any> searchFolders(
    applicationId: String,
    searchPattern: String,
    mapper: (
      id: String,
      applicationId: String,
      name: String,
      canUpload: Long?,
      parentFolderId: String?,
    ) -> T,
  ): Query<T> = SearchFoldersQuery(applicationId, searchPattern) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getString(4)
    )
  }

  public fun searchFolders(applicationId: String, searchPattern: String): Query<Folder> =
      searchFolders(applicationId, searchPattern) { id, applicationId_, name, canUpload,
      parentFolderId ->
    Folder(
      id,
      applicationId_,
      name,
      canUpload,
      parentFolderId
    )
  }

  public fun addFolder(
    id: String,
    applicationId: String,
    name: String,
    canUpload: Long?,
    parentFolderId: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-658228450, """
        |INSERT INTO Folder (id, applicationId, name, canUpload, parentFolderId)
        |VALUES (?, ?, ?, ?, ?)
        """.trimMargin(), 5) {
              bindString(0, id)
              bindString(1, applicationId)
              bindString(2, name)
              // A null canUpload or parentFolderId is bound as SQL NULL.
              bindLong(3, canUpload)
              bindString(4, parentFolderId)
            }
    // Notification runs only after execute returns, so an insert that throws tells no listener.
    notifyQueries(-658228450) { emit -> emit("Folder") }
    return result
  }

  /**
   * Removes every folder of the application in one statement; the result holds the affected-row
   * count.
   */
  public fun deleteByApplicationId(applicationId: String): QueryResult<Long> {
    val result = driver.execute(478859896, """DELETE FROM Folder WHERE applicationId = ?""", 1) {
          bindString(0, applicationId)
        }
    notifyQueries(478859896) { emit -> emit("Folder") }
    return result
  }

  /**
   * A missing id matches no row and reports zero affected rows rather than failing.
   */
  public fun deleteFolderById(folderId: String): QueryResult<Long> {
    val result = driver.execute(-1350302756, """DELETE FROM Folder WHERE id = ?""", 1) {
          bindString(0, folderId)
        }
    notifyQueries(-1350302756) { emit -> emit("Folder") }
    return result
  }

  /**
   * Keeps the bound id so each execute re-runs the same lookup; listeners attach per table name,
   * so any Folder write triggers them, not only changes to this id.
   */
  private inner class GetFolderQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Folder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Folder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(144946707, """
    |SELECT Folder.id, Folder.applicationId, Folder.name, Folder.canUpload, Folder.parentFolderId
    |FROM Folder
    |WHERE id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, id)
    }

    override fun toString(): String = "Folder.sq:getFolder"
  }

  private inner class GetSubFoldersQuery<out T : Any>(
    public val parentFolderId: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Folder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Folder", listener = listener)
    }

    // The SQL text depends on whether parentFolderId is null, so no statement identifier is cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Folder.id, Folder.applicationId, Folder.name, Folder.canUpload, Folder.parentFolderId
    |FROM Folder
    |WHERE parentFolderId ${if (parentFolderId == null) "IS" else "="} ?
    """.trimMargin(), mapper, 1) {
      // With null this binds SQL NULL, which the IS form matches; the = form would never match
      // NULL.
      bindString(0, parentFolderId)
    }

    override fun toString(): String = "Folder.sq:getSubFolders"
  }

  private inner class SearchFoldersQuery<out T : Any>(
    public val applicationId: String,
    public val searchPattern: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("Folder", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("Folder", listener = listener)
    }

    /**
     * Two placeholders are bound in order: applicationId, then searchPattern inside the
     * concatenated '%' wildcards.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1843723820, """
    |SELECT Folder.id, Folder.applicationId, Folder.name, Folder.canUpload, Folder.parentFolderId
    |FROM Folder
    |WHERE applicationId = ? AND name LIKE ('%' || ? || '%')
    """.trimMargin(), mapper, 2) {
      bindString(0, applicationId)
      bindString(1, searchPattern)
    }

    override fun toString(): String = "Folder.sq:searchFolders"
  }
}
