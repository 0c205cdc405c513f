/*
 * Wraps SQL statements on the File table, plus one join with Attachment, behind typed Kotlin calls
 * on a SqlDriver. Read methods come in pairs: a generic version hands each row's columns, by
 * position, to a caller's mapper lambda, and an overload passes a mapper that builds a File or
 * FindPendingUploadByFile. Reads return lazy Query objects whose SQL runs only when a caller
 * executes them; fixed-text queries use the library Query constructor, while parameterised ones
 * use private inner Query subclasses that rebuild and rebind their SQL on each execute. Every
 * write runs through driver.execute and then calls notifyQueries with the File table name, so any
 * Query listening on File re-runs. Nullable filters switch the SQL between IS and = so that a null
 * argument matches NULL columns.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl over the SqlDriver given at construction, which supplies the transaction
 * support, notifyQueries and createArguments used below.
 */
@StabilityInferred(parameters = 1)
class FileQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Runs SELECT * with no filter, and the mapper receives the 14 columns by position, so this
   * order must match the table's column order. Columns read with !! (downloaded, globalId, name,
   * unityNotifiedStatus, uploaded) throw NullPointerException if a row holds NULL there. The
   * numeric identifier is the key under which the driver can reuse the prepared statement. The
   * File table name ties this query to the notifyQueries calls made by the writes.
   */
  public fun <T : Any> selectAll(mapper: (
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description: String?
  ) -> T): Query<T> = Query(11040294, arrayOf("File"), driver, "File.sq", "selectAll", """
  |SELECT *
  |FROM File""".trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * Feeds the generic selectAll a mapper that copies the columns one to one into a File, in the
   * same positional order.
   */
  public fun selectAll(): Query<File> = selectAll { contentType, downloaded, filename, folderId,
      applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate,
      lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Builds a FilesInFolderQuery rather than a plain Query because its SQL text depends on whether
   * folderId is null. The cursor read is the same positional 14-column read as selectAll.
   */
  public fun <T : Any> filesInFolder(folderId: String?, mapper: (
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description: String?
  ) -> T): Query<T> = FilesInFolderQuery(folderId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * The lambda parameter is named folderId_ so it doesn't shadow the method's folderId. It holds
   * each row's own folder column, which equals the filter value, or is NULL when the filter is
   * null.
   */
  public fun filesInFolder(folderId: String?): Query<File> = filesInFolder(folderId) { contentType,
      downloaded, filename, folderId_, applicationId, globalId, name, size, type,
      unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId_,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Filters on an exact globalId. The result is still a Query, so a caller that expects one row
   * picks how to read it, for example with executeAsOneOrNull.
   */
  public fun <T : Any> findByGlobalId(globalId: String, mapper: (
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description: String?
  ) -> T): Query<T> = FindByGlobalIdQuery(globalId) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * globalId_ is the row's own column value, kept apart from the method argument of the same name.
   */
  public fun findByGlobalId(globalId: String): Query<File> = findByGlobalId(globalId) { contentType,
      downloaded, filename, folderId, applicationId, globalId_, name, size, type,
      unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId,
      globalId_,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Reads a join of File with Attachment, so the cursor has 24 columns. Positions 0 to 13 are the
   * File columns in the same order as the other reads, and 14 to 23 come from Attachment. The one
   * syncStatus value is used twice in the SQL; see FindPendingUploadByFileQuery for how.
   */
  public fun <T : Any> findPendingUploadByFile(syncStatus: Long, mapper: (
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description: String?,
    internalId: Long,
    fileGlobalId: String,
    serverId: String?,
    relatedItemInternalId: Long,
    attributeDefinitionId: String?,
    active: Long?,
    attachmentDescription: String?,
    status: String,
    unitynotifiedstatus: Long,
    secondaryRelatedItemInternalId: Long?
  ) -> T): Query<T> = FindPendingUploadByFileQuery(syncStatus) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14)!!,
      cursor.getString(15)!!,
      cursor.getString(16),
      cursor.getLong(17)!!,
      cursor.getString(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21)!!,
      cursor.getLong(22)!!,
      cursor.getLong(23)
    )
  }

  /**
   * Packs all 24 joined columns into a FindPendingUploadByFile. The File column
   * unityNotifiedStatus and the Attachment column unitynotifiedstatus differ only in case, so
   * their positions in this argument list are what keeps them apart.
   */
  public fun findPendingUploadByFile(syncStatus: Long): Query<FindPendingUploadByFile> =
      findPendingUploadByFile(syncStatus) { contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description, internalId, fileGlobalId, serverId, relatedItemInternalId, attributeDefinitionId, active, attachmentDescription, status, unitynotifiedstatus, secondaryRelatedItemInternalId ->
    FindPendingUploadByFile(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description,
      internalId,
      fileGlobalId,
      serverId,
      relatedItemInternalId,
      attributeDefinitionId,
      active,
      attachmentDescription,
      status,
      unitynotifiedstatus,
      secondaryRelatedItemInternalId
    )
  }

  /**
   * Substring search on name within one applicationId. The SQL wraps searchPattern in % on both
   * sides, so callers pass the bare text. Example: applicationId "a1" with searchPattern "rep"
   * matches a row in a1 named "Q3 Report.pdf", since SQLite LIKE ignores ASCII case by default.
   * Any % or _ inside searchPattern still acts as a wildcard.
   */
  public fun <T : Any> searchFiles(
    applicationId: String?,
    searchPattern: String,
    mapper: (
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description: String?
    ) -> T
  ): Query<T> = SearchFilesQuery(applicationId, searchPattern) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * applicationId_ is the row's column, distinct from the filter argument of the same name.
   */
  public fun searchFiles(applicationId: String?, searchPattern: String): Query<File> =
      searchFiles(applicationId, searchPattern) { contentType, downloaded, filename, folderId,
      applicationId_, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate,
      lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId_,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Same search as searchFiles with one extra condition, downloaded = 2. That value is written
   * into the SQL text rather than bound, so rows with any other downloaded value are left out.
   */
  public fun <T : Any> searchDownloadedFiles(
    applicationId: String?,
    searchPattern: String,
    mapper: (
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description: String?
    ) -> T
  ): Query<T> = SearchDownloadedFilesQuery(applicationId, searchPattern) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * Builds File rows from the searchDownloadedFiles results, in the same column order as the other
   * File mappers.
   */
  public fun searchDownloadedFiles(applicationId: String?, searchPattern: String): Query<File> =
      searchDownloadedFiles(applicationId, searchPattern) { contentType, downloaded, filename,
      folderId, applicationId_, globalId, name, size, type, unityNotifiedStatus, uploaded,
      lastModifiedDate, lastDownloadedDate, description ->
    File(
      contentType,
      downloaded,
      filename,
      folderId,
      applicationId_,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * applocationId is compared with the applicationId column and downloaded with the downloaded
   * column; both conditions must hold for a row to be returned.
   */
  public fun <T : Any> findByDownloadStatus(
    applocationId: String?,
    downloaded: Long,
    mapper: (
      contentType: String?,
      downloaded: Long,
      filename: String?,
      folderId: String?,
      applicationId: String?,
      globalId: String,
      name: String,
      size: Long?,
      type: String?,
      unityNotifiedStatus: Long,
      uploaded: Long,
      lastModifiedDate: Long?,
      lastDownloadedDate: Long?,
      description: String?
    ) -> T
  ): Query<T> = FindByDownloadStatusQuery(applocationId, downloaded) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13)
    )
  }

  /**
   * downloaded_ is the row's column value, which in every returned row equals the downloaded
   * argument.
   */
  public fun findByDownloadStatus(applocationId: String?, downloaded: Long): Query<File> =
      findByDownloadStatus(applocationId, downloaded) { contentType, downloaded_, filename, folderId,
      applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate,
      lastDownloadedDate, description ->
    File(
      contentType,
      downloaded_,
      filename,
      folderId,
      applicationId,
      globalId,
      name,
      size,
      type,
      unityNotifiedStatus,
      uploaded,
      lastModifiedDate,
      lastDownloadedDate,
      description
    )
  }

  /**
   * Returns bare globalId strings, reading the single selected column with !!. See
   * FindGlobalIdsWithSameFileNameQuery for how shared filenames are found.
   */
  public fun findGlobalIdsWithSameFileName(globalIds: Collection<String>): Query<String> =
      FindGlobalIdsWithSameFileNameQuery(globalIds) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Inserts one row from separate field values into the same 14 columns, in the same order, as
   * insert(File).
   */
  public fun addFile(
    contentType: String?,
    downloaded: Long,
    filename: String?,
    folderId: String?,
    applicationId: String?,
    globalId: String,
    name: String,
    size: Long?,
    type: String?,
    unityNotifiedStatus: Long,
    uploaded: Long,
    lastModifiedDate: Long?,
    lastDownloadedDate: Long?,
    description: String?
  ) {
    // The SQL text is fixed, so the statement carries a non-null identifier that lets the driver
    // reuse it. The trailing 14 is the number of parameters bound in the block.
    driver.execute(577935646, """
        |INSERT INTO File(contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ? ,?, ?, ?, ?)
        """.trimMargin(), 14) {
          // Bind indexes are zero-based and follow the column list of the INSERT. Nullable
          // arguments are bound as SQL NULL.
          bindString(0, contentType)
          bindLong(1, downloaded)
          bindString(2, filename)
          bindString(3, folderId)
          bindString(4, applicationId)
          bindString(5, globalId)
          bindString(6, name)
          bindLong(7, size)
          bindString(8, type)
          bindLong(9, unityNotifiedStatus)
          bindLong(10, uploaded)
          bindLong(11, lastModifiedDate)
          bindLong(12, lastDownloadedDate)
          bindString(13, description)
        }
    // Runs after the insert so that listeners on File re-query and see the new row. Inside a
    // transaction, TransacterImpl holds these notifications until commit.
    notifyQueries(577935646) { emit ->
      emit("File")
    }
  }

  public fun deleteByApplicationId(applicationId: String?) {
    // The operator is chosen at call time. A null argument produces applicationId IS ?, which
    // matches rows whose column is NULL, whereas = NULL would match nothing. Because the text
    // varies, the identifier is null, so the statement is not cached under a single key.
    driver.execute(null, """DELETE FROM File WHERE applicationId ${ if (applicationId == null)
        "IS" else "=" } ?""", 1) {
          bindString(0, applicationId)
        }
    // Notifies even when no row matched, since the affected-row count is not checked.
    notifyQueries(-1643193366) { emit ->
      emit("File")
    }
  }

  public fun deleteByFolderId(folderId: String?) {
    // Uses the same IS versus = switch: deleteByFolderId(null) removes rows that have no folderId,
    // while a non-null id removes only that folder's rows.
    driver.execute(null, """DELETE FROM File WHERE folderId ${ if (folderId == null) "IS" else "="
        } ?""", 1) {
          bindString(0, folderId)
        }
    notifyQueries(-126664342) { emit ->
      emit("File")
    }
  }

  /**
   * Plain INSERT of a whole File object. Unlike updateOrInsert, a row that breaks a uniqueness
   * constraint is not replaced, and the statement fails instead.
   */
  public fun insert(File: File) {
    driver.execute(1227219768, """INSERT INTO File (contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        14) {
          // The parameter is named File like its type, so File.contentType and the lines below
          // read properties of the argument.
          bindString(0, File.contentType)
          bindLong(1, File.downloaded)
          bindString(2, File.filename)
          bindString(3, File.folderId)
          bindString(4, File.applicationId)
          bindString(5, File.globalId)
          bindString(6, File.name)
          bindLong(7, File.size)
          bindString(8, File.type)
          bindLong(9, File.unityNotifiedStatus)
          bindLong(10, File.uploaded)
          bindLong(11, File.lastModifiedDate)
          bindLong(12, File.lastDownloadedDate)
          bindString(13, File.description)
        }
    notifyQueries(1227219768) { emit ->
      emit("File")
    }
  }

  public fun updateOrInsert(File: File) {
    // INSERT OR REPLACE: if the new row conflicts with an existing one on a unique or primary key,
    // SQLite deletes the old row and inserts this one. Every column is overwritten, including
    // those the object holds as null. Without a conflict it acts as a plain insert.
    driver.execute(1986296804, """INSERT OR REPLACE INTO File (contentType, downloaded, filename, folderId, applicationId, globalId, name, size, type, unityNotifiedStatus, uploaded, lastModifiedDate, lastDownloadedDate, description) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)""",
        14) {
          bindString(0, File.contentType)
          bindLong(1, File.downloaded)
          bindString(2, File.filename)
          bindString(3, File.folderId)
          bindString(4, File.applicationId)
          bindString(5, File.globalId)
          bindString(6, File.name)
          bindLong(7, File.size)
          bindString(8, File.type)
          bindLong(9, File.unityNotifiedStatus)
          bindLong(10, File.uploaded)
          bindLong(11, File.lastModifiedDate)
          bindLong(12, File.lastDownloadedDate)
          bindString(13, File.description)
        }
    notifyQueries(1986296804) { emit ->
      emit("File")
    }
  }

  /**
   * Writes downloadStatus into two columns at once. Example: updateDownloadedStatus(1, "g7")
   * leaves row g7 with downloaded = 1 and unityNotifiedStatus = 1. updateFileDownloadStatus, by
   * contrast, changes only downloaded.
   */
  public fun updateDownloadedStatus(downloadStatus: Long, globalId: String) {
    driver.execute(-275487903, """UPDATE File SET downloaded = ?, unityNotifiedStatus = ? WHERE globalId = ?""",
        3) {
          bindLong(0, downloadStatus)
          bindLong(1, downloadStatus)
          bindString(2, globalId)
        }
    notifyQueries(-275487903) { emit ->
      emit("File")
    }
  }

  /**
   * Sets downloaded, size, contentType and type for one globalId in a single statement, so a
   * reader never sees the new status paired with the old values. A null argument writes NULL over
   * what was stored.
   */
  public fun updateDownloadedFileData(
    downloadedStatus: Long,
    size: Long?,
    contentType: String?,
    type: String?,
    globalId: String
  ) {
    driver.execute(-510611723, """
        |UPDATE File SET downloaded = ?, size = ?, contentType = ?, type = ?
        |WHERE globalId = ?
        """.trimMargin(), 5) {
          bindLong(0, downloadedStatus)
          bindLong(1, size)
          bindString(2, contentType)
          bindString(3, type)
          bindString(4, globalId)
        }
    notifyQueries(-510611723) { emit ->
      emit("File")
    }
  }

  /**
   * Deletes every row whose globalId is in the collection, in one statement. createArguments
   * builds a parenthesised list with one ? per id; for example, three ids give (?, ?, ?).
   */
  public fun deleteByGlobalIds(globalIds: Collection<String>) {
    val globalIdsIndexes = createArguments(count = globalIds.size)
    // The identifier is null because the placeholder count, and with it the SQL text, changes with
    // the collection size.
    driver.execute(null, """DELETE FROM File WHERE globalId IN ${ globalIdsIndexes }""", globalIds.size) {
      // Ids bind in the collection's iteration order at indexes 0, 1, 2 and so on, filling the IN
      // list from the start. An empty collection binds nothing.
      globalIds.forEachIndexed { index, globalId ->
          bindString(0 + index, globalId)
      }
    }
    notifyQueries(228834548) { emit ->
      emit("File")
    }
  }

  /**
   * Sets only downloaded for one globalId and leaves unityNotifiedStatus unchanged, unlike
   * updateDownloadedStatus.
   */
  public fun updateFileDownloadStatus(downloadedStatus: Long, globalId: String) {
    driver.execute(-1414215010, """
        |UPDATE File SET downloaded = ?
        |WHERE globalId = ?
        """.trimMargin(), 2) {
          bindLong(0, downloadedStatus)
          bindString(1, globalId)
        }
    notifyQueries(-1414215010) { emit ->
      emit("File")
    }
  }

  /**
   * Gives the row found by oldGlobalId the key newGlobalId. Only the File table is written, and
   * only File listeners are notified.
   */
  public fun updateFileGlobalId(newGlobalId: String, oldGlobalId: String) {
    driver.execute(-1237397726, """
        |UPDATE File SET globalId = ? WHERE globalId = ?
        """.trimMargin(), 2) {
          // The new id binds first for SET and the old id second for WHERE, matching the order of
          // the ? marks.
          bindString(0, newGlobalId)
          bindString(1, oldGlobalId)
        }
    notifyQueries(-1237397726) { emit ->
      emit("File")
    }
  }

  /**
   * Keeps the filter value so that each execute rebuilds the SQL with IS or = and rebinds it.
   * Listening on File means any write that notifies File makes a live query re-run.
   */
  private inner class FilesInFolderQuery<out T : Any>(
    public val folderId: String?,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * Runs anew every time the query is read. A null folderId yields WHERE folderId IS ? with NULL
     * bound, which returns the rows that have no folder.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM File
    |WHERE folderId ${ if (folderId == null) "IS" else "=" } ?
    """.trimMargin(), mapper, 1) {
      bindString(0, folderId)
    }

    /**
     * Label used when the query is printed, combining the .sq file name and the statement name.
     */
    override fun toString(): String = "File.sq:filesInFolder"
  }

  /**
   * Its SQL never changes, so unlike the nullable-filter queries it passes a fixed identifier to
   * executeQuery.
   */
  private inner class FindByGlobalIdQuery<out T : Any>(
    public val globalId: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1663551917, """SELECT * FROM File WHERE globalId = ?""", mapper, 1) {
      bindString(0, globalId)
    }

    override fun toString(): String = "File.sq:findByGlobalId"
  }

  /**
   * Listens on both File and Attachment because the result depends on both tables. A write that
   * notifies either table re-runs it.
   */
  private inner class FindPendingUploadByFileQuery<out T : Any>(
    public val syncStatus: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", "Attachment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", "Attachment", listener = listener)
    }

    /**
     * Returns files joined to attachments whose status equals "COMPLETE", where file.uploaded
     * differs from syncStatus and file.downloaded equals it. Example: with syncStatus 2, a file
     * with downloaded = 2, uploaded = 0 and a COMPLETE attachment is returned, while one with
     * uploaded = 2 is not. A file with several matching attachments appears once per attachment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1824455181, """
    |SELECT * FROM File file INNER JOIN Attachment attachment ON file.globalId = attachment.fileGlobalId
    |WHERE file.uploaded <> ?
    |AND attachment.status = "COMPLETE" AND file.downloaded = ?
    """.trimMargin(), mapper, 2) {
      // The same value fills both placeholders in SQL order: first the uploaded comparison, then
      // the downloaded one.
      bindLong(0, syncStatus)
      bindLong(1, syncStatus)
    }

    override fun toString(): String = "File.sq:findPendingUploadByFile"
  }

  /**
   * Holds both filters. The application filter switches between IS and =, and the name filter is
   * always a LIKE.
   */
  private inner class SearchFilesQuery<out T : Any>(
    public val applicationId: String?,
    public val searchPattern: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * With applicationId null, only rows whose applicationId is NULL are searched, not every
     * application.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM File
    |WHERE applicationId ${ if (applicationId == null) "IS" else "=" } ? AND name LIKE ('%' || ? || '%')
    """.trimMargin(), mapper, 2) {
      bindString(0, applicationId)
      bindString(1, searchPattern)
    }

    override fun toString(): String = "File.sq:searchFiles"
  }

  /**
   * Same shape as SearchFilesQuery; only the fixed downloaded = 2 condition in its SQL differs.
   */
  private inner class SearchDownloadedFilesQuery<out T : Any>(
    public val applicationId: String?,
    public val searchPattern: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM File
    |WHERE applicationId ${ if (applicationId == null) "IS" else "=" } ? AND name LIKE ('%' || ? || '%') AND downloaded = 2
    """.trimMargin(), mapper, 2) {
      bindString(0, applicationId)
      bindString(1, searchPattern)
    }

    override fun toString(): String = "File.sq:searchDownloadedFiles"
  }

  private inner class FindByDownloadStatusQuery<out T : Any>(
    public val applocationId: String?,
    public val downloaded: Long,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * Bound in SQL order: applocationId first against applicationId, using IS when it is null,
     * then downloaded as an exact long match.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT *
    |FROM File
    |WHERE applicationId ${ if (applocationId == null) "IS" else "=" } ? AND downloaded = ?
    """.trimMargin(), mapper, 2) {
      bindString(0, applocationId)
      bindLong(1, downloaded)
    }

    override fun toString(): String = "File.sq:findByDownloadStatus"
  }

  /**
   * Takes the caller's candidate ids. The duplicate check itself looks at every row in the table,
   * not only at these ids.
   */
  private inner class FindGlobalIdsWithSameFileNameQuery<out T : Any>(public val globalIds:
      Collection<String>, mapper: (SqlCursor) -> T) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("File", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("File", listener = listener)
    }

    /**
     * The inner SELECT groups all File rows by filename and keeps the names used by more than one
     * row. The outer query returns those candidate ids whose filename is one of these names.
     * Example: rows A and B named x.pdf and C named y.pdf, called with [A, C], return only A,
     * because B makes x.pdf shared even though B was not passed. Rows with a NULL filename are
     * never returned, since filename IN (...) is not true for NULL.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is built on each execute, so the SQL matches the collection's size at
      // the time the query runs.
      val globalIdsIndexes = createArguments(count = globalIds.size)
      return driver.executeQuery(null, """
          |SELECT globalId
          |FROM File
          |WHERE filename IN (
          |    SELECT filename FROM File GROUP BY filename HAVING COUNT(*) > 1
          |)
          |AND globalId IN $globalIdsIndexes
          """.trimMargin(), mapper, globalIds.size) {
        // Ids bind in the collection's iteration order from index 0, one for each ? in the IN
        // list.
        globalIds.forEachIndexed { index, globalId ->
            bindString(0 + index, globalId)
        }
      }
    }

    override fun toString(): String = "File.sq:findGlobalIdsWithSameFileName"
  }
}
