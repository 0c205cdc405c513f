/*
 * Runs typed reads and writes on a Folder table through an SqlDriver. Each read method wraps a
 * fixed SELECT in a Query subclass whose execute binds the arguments when run and whose listeners
 * are registered under the "Folder" key. The mapper overloads turn each row into any caller type,
 * and the plain overloads build Folder values from them. Each write method runs its INSERT or
 * DELETE first and then calls notifyQueries with "Folder", so live queries on that table are told
 * to run again.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

@StabilityInferred(parameters = 0)
public class FolderQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by position 0 to 4 in the SELECT's column order. The first three are asserted
   * non-null with !!, so a NULL there throws, while canUpload and parentFolderId pass through as
   * nullable.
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
   * A null parentFolderId selects folders that have no parent, through the IS form built in
   * GetSubFoldersQuery.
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

  public fun getSubFolders(parentFolderId: String?): Query<Folder> = getSubFolders(parentFolderId) {
      id, applicationId, name, canUpload, parentFolderId_ ->
    Folder(
      id,
      applicationId,
      name,
      canUpload,
      parentFolderId_
    )
  }

  /**
   * Returns only folders of the given applicationId whose name contains searchPattern anywhere.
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
    ) -> T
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
    // The integer identifies this statement to the driver, which can use it to cache the prepared
    // statement; the same number is passed to notifyQueries below.
    val result = driver.execute(-658228450,
        """
    |INSERT INTO Folder (id, applicationId, name, canUpload, parentFolderId)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
          bindString(0, id)
          bindString(1, applicationId)
          bindString(2, name)
          // canUpload and parentFolderId may be null, and binding null stores SQL NULL.
          bindLong(3, canUpload)
          bindString(4, parentFolderId)
        }
    // Runs after the insert so that listeners re-querying see the new row.
    notifyQueries(-658228450) { emit ->
      emit("Folder")
    }
    return result
  }

  public fun deleteByApplicationId(applicationId: String): QueryResult<Long> {
    // Removes every folder of the application in one statement, whatever its parent.
    val result = driver.execute(478859896, """DELETE FROM Folder WHERE applicationId = ?""", 1) {
        bindString(0, applicationId) }
    notifyQueries(478859896) { emit ->
      emit("Folder")
    }
    return result
  }

  public fun deleteFolderById(folderId: String): QueryResult<Long> {
    val result = driver.execute(-1350302756, """DELETE FROM Folder WHERE id = ?""", 1) {
        bindString(0, folderId) }
    notifyQueries(-1350302756) { emit ->
      emit("Folder")
    }
    return result
  }

  private inner class GetFolderQuery<out T : Any>(
    public val id: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Keyed by table name, so any write here that emits "Folder" reaches this listener.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("Folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Folder", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(144946707,
        """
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
    override fun addListener(listener: Listener) {
      driver.addListener("Folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Folder", listener = listener)
    }

    /**
     * Passes a null identifier because the SQL text differs by parentFolderId, so one cached
     * statement cannot serve both forms. With null the clause becomes "parentFolderId IS ?" bound
     * to NULL, which matches root folders; "= NULL" would match no rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT Folder.id, Folder.applicationId, Folder.name, Folder.canUpload, Folder.parentFolderId
    |FROM Folder
    |WHERE parentFolderId ${ if (parentFolderId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, parentFolderId)
    }

    override fun toString(): String = "Folder.sq:getSubFolders"
  }

  private inner class SearchFoldersQuery<out T : Any>(
    public val applicationId: String,
    public val searchPattern: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("Folder", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("Folder", listener = listener)
    }

    /**
     * Wraps the pattern in '%' on both sides, so "doc" matches "My docs". Any '%' or '_' inside
     * searchPattern also acts as a LIKE wildcard.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1843723820,
        """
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
