/*
 * Reads and writes rows of the DomainItemRelationship table through an SqlDriver, in the style of
 * SQLDelight. Each read returns a Query that runs its SQL only when executed, and maps cursor
 * columns 0 to 4 into either a caller-supplied mapper or a DomainItemRelationship. Each write runs
 * its statement and then calls notifyQueries with the table name. Any Query that registered a
 * listener on that table is then told to re-run, so observers see inserts, updates and deletes
 * without polling.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class DomainItemRelationshipQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The cursor positions follow the table's column order as SELECT * returns it: childDomainItem,
   * linkType, parentAttributeDefinition, parentDomainItem, status. Columns 0, 3 and 4 are
   * force-unwrapped, so a NULL stored in any of them throws while mapping. The leading integer is
   * the statement identifier the driver may use to cache the prepared statement.
   */
  public fun <T : Any> selectAll(mapper: (
    childDomainItem: Long,
    linkType: Long?,
    parentAttributeDefinition: String?,
    parentDomainItem: Long,
    status: String,
  ) -> T): Query<T> = Query(1_880_206_323, arrayOf("DomainItemRelationship"), driver,
      "DomainItemRelationship.sq", "selectAll", """
  |SELECT *
  |FROM DomainItemRelationship
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  /**
   * Convenience overload that builds each row as a DomainItemRelationship, passing the mapper
   * arguments through in the same order.
   */
  public fun selectAll(): Query<DomainItemRelationship> = selectAll { childDomainItem,
      linkType, parentAttributeDefinition, parentDomainItem, status ->
    DomainItemRelationship(
      childDomainItem,
      linkType,
      parentAttributeDefinition,
      parentDomainItem,
      status
    )
  }

  /**
   * Returns a custom Query subclass instead of a fixed-SQL Query, because the number of IN
   * placeholders depends on the collection's size. The SQL is therefore built on each execution.
   */
  public fun <T : Any> findChildIdsByParentAttributeDefinitionId(parentAttributeDefinitionIds:
      Collection<String>, mapper: (
    childDomainItem: Long,
    linkType: Long?,
    parentAttributeDefinition: String?,
    parentDomainItem: Long,
    status: String,
  ) -> T): Query<T> = FindChildIdsByParentAttributeDefinitionIdQuery(parentAttributeDefinitionIds)
      { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  public
      fun findChildIdsByParentAttributeDefinitionId(parentAttributeDefinitionIds: Collection<String>): Query<DomainItemRelationship> =
      findChildIdsByParentAttributeDefinitionId(parentAttributeDefinitionIds) { childDomainItem,
      linkType, parentAttributeDefinition, parentDomainItem, status ->
    DomainItemRelationship(
      childDomainItem,
      linkType,
      parentAttributeDefinition,
      parentDomainItem,
      status
    )
  }

  /**
   * Selects the DRAFT rows whose parent is the given item; the subclass binds domainItemId on
   * every execution.
   */
  public fun <T : Any> findNewRelatedDomainItemRelationships(domainItemId: Long, mapper: (
    childDomainItem: Long,
    linkType: Long?,
    parentAttributeDefinition: String?,
    parentDomainItem: Long,
    status: String,
  ) -> T): Query<T> = FindNewRelatedDomainItemRelationshipsQuery(domainItemId) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getLong(3)!!,
      cursor.getString(4)!!
    )
  }

  public
      fun findNewRelatedDomainItemRelationships(domainItemId: Long): Query<DomainItemRelationship> =
      findNewRelatedDomainItemRelationships(domainItemId) { childDomainItem, linkType,
      parentAttributeDefinition, parentDomainItem, status ->
    DomainItemRelationship(
      childDomainItem,
      linkType,
      parentAttributeDefinition,
      parentDomainItem,
      status
    )
  }

  /**
   * The binds follow the INSERT column list, not the parameter order. For example, index 2 is
   * childDomainItem even though it is the third parameter. Nullable values are passed straight to
   * bindLong and bindString.
   */
  public fun insert(
    parentDomainItem: Long,
    parentAttributeDefinition: String?,
    childDomainItem: Long,
    linkType: Long?,
    status: String,
  ) {
    driver.execute(369_903_755,
        """
    |INSERT INTO DomainItemRelationship(parentDomainItem, parentAttributeDefinition, childDomainItem, linkType, status)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
      bindLong(0, parentDomainItem)
      bindString(1, parentAttributeDefinition)
      bindLong(2, childDomainItem)
      bindLong(3, linkType)
      bindString(4, status)
    }
    // Runs after the statement, so listening queries re-read a table that already holds the new
    // row.
    notifyQueries(369_903_755) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * Same SQL as insert but with its own statement identifier, so the two calls keep separate cache
   * entries.
   */
  public fun insertFullObject(DomainItemRelationship: DomainItemRelationship) {
    driver.execute(1_633_713_561,
        """
    |INSERT INTO DomainItemRelationship(parentDomainItem, parentAttributeDefinition, childDomainItem, linkType, status)
    |VALUES (?, ?, ?, ?, ?)
    """.trimMargin(), 5) {
      bindLong(0, DomainItemRelationship.parentDomainItem)
      bindString(1, DomainItemRelationship.parentAttributeDefinition)
      bindLong(2, DomainItemRelationship.childDomainItem)
      bindLong(3, DomainItemRelationship.linkType)
      bindString(4, DomainItemRelationship.status)
    }
    notifyQueries(1_633_713_561) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * Whether an existing row is replaced rather than added depends on the table's primary key or
   * unique constraints. Here the column list puts childDomainItem first, so the bind indexes
   * differ from those in insert.
   */
  public fun updateOrInsert(DomainItemRelationship: DomainItemRelationship) {
    driver.execute(256_237_111,
        """INSERT OR REPLACE INTO DomainItemRelationship (childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status) VALUES (?, ?, ?, ?, ?)""",
        5) {
      bindLong(0, DomainItemRelationship.childDomainItem)
      bindLong(1, DomainItemRelationship.linkType)
      bindString(2, DomainItemRelationship.parentAttributeDefinition)
      bindLong(3, DomainItemRelationship.parentDomainItem)
      bindString(4, DomainItemRelationship.status)
    }
    notifyQueries(256_237_111) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * Example with id 7: rows with parentDomainItem 7 and status DRAFT become COMPLETE. So do DRAFT
   * rows with childDomainItem 7 whose linkType is non-null and not 0. A NULL linkType makes "<> 0"
   * evaluate to NULL, so those child rows stay DRAFT. The same id is bound twice, once per
   * placeholder.
   */
  public fun updateDraftsToComplete(parentDomainItemId: Long) {
    driver.execute(-1_156_876_767,
        """
    |UPDATE DomainItemRelationship SET status = 'COMPLETE'
    |WHERE (parentDomainItem = ? AND status = 'DRAFT') OR (childDomainItem = ? AND status = 'DRAFT' AND linkType <> 0)
    """.trimMargin(), 2) {
      bindLong(0, parentDomainItemId)
      bindLong(1, parentDomainItemId)
    }
    notifyQueries(-1_156_876_767) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * Only rows with a non-null linkType are removed, and it does not matter whether activityId
   * appears as parent or as child. The id is bound to both placeholders.
   */
  public fun deleteExistingRelationshipForActivities(activityId: Long) {
    driver.execute(-1_923_672_330,
        """
    |DELETE FROM DomainItemRelationship
    |WHERE (linkType NOT NULL) AND (parentDomainItem = ? OR childDomainItem = ?)
    """.trimMargin(), 2) {
      bindLong(0, activityId)
      bindLong(1, activityId)
    }
    notifyQueries(-1_923_672_330) { emit ->
      emit("DomainItemRelationship")
    }
  }

  public fun deleteByParentAttributeDefinitionAndStatus(parentAttributeDefinition: String?,
      status: String) {
    // The identifier is null because the SQL text varies: a null argument yields "IS ?", which
    // matches NULL columns, while "= ?" with NULL never matches. Varying text cannot share one
    // cached statement. The notification still uses a fixed identifier.
    driver.execute(null, """
    |DELETE FROM DomainItemRelationship
    |WHERE parentAttributeDefinition ${ if (parentAttributeDefinition == null) "IS" else "=" } ? AND status = ?
    """.trimMargin(), 2) {
      bindString(0, parentAttributeDefinition)
      bindString(1, status)
    }
    notifyQueries(-794_213_896) { emit ->
      emit("DomainItemRelationship")
    }
  }

  public fun deleteByParentDomainItem(parentDomainItem: Long) {
    driver.execute(1_201_266_453,
        """
    |DELETE FROM DomainItemRelationship
    |WHERE parentDomainItem = ?
    """.trimMargin(), 1) {
      bindLong(0, parentDomainItem)
    }
    notifyQueries(1_201_266_453) { emit ->
      emit("DomainItemRelationship")
    }
  }

  public fun deleteByParentDomainItemAndStatus(parentDomainItem: Long, status: String) {
    driver.execute(-1_101_356_780,
        """
    |DELETE FROM DomainItemRelationship
    |WHERE parentDomainItem = ? AND status = ?
    """.trimMargin(), 2) {
      bindLong(0, parentDomainItem)
      bindString(1, status)
    }
    notifyQueries(-1_101_356_780) { emit ->
      emit("DomainItemRelationship")
    }
  }

  public fun deleteByChildDomainItem(childDomainItem: Long) {
    driver.execute(-1_339_920_161,
        """
    |DELETE FROM DomainItemRelationship
    |WHERE childDomainItem = ?
    """.trimMargin(), 1) {
      bindLong(0, childDomainItem)
    }
    notifyQueries(-1_339_920_161) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * createArguments expands to a parenthesised list of as many placeholders as the collection has
   * elements. The identifier is null for the same reason as above: the SQL text changes with the
   * size.
   */
  public fun deleteByChildDomainItems(childDomainItem: Collection<Long>) {
    val childDomainItemIndexes = createArguments(count = childDomainItem.size)
    driver.execute(null, """
    |DELETE FROM DomainItemRelationship
    |WHERE childDomainItem IN $childDomainItemIndexes
    """.trimMargin(), childDomainItem.size) {
      // The bind index equals the element's position, so the values line up with the generated
      // placeholders in iteration order.
      childDomainItem.forEachIndexed { index, childDomainItem_ ->
          bindLong(index, childDomainItem_)
      }
    }
    notifyQueries(1_412_148_084) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * The two ids are independent. Passing the same id twice deletes every row in which that item
   * appears on either side.
   */
  public fun deleteByChildDomainItemOrParentDomainItem(childDomainItem: Long, parentDomainItem: Long) {
    driver.execute(491_248_003,
        """
    |DELETE FROM DomainItemRelationship
    |WHERE childDomainItem = ? OR parentDomainItem = ?
    """.trimMargin(), 2) {
      bindLong(0, childDomainItem)
      bindLong(1, parentDomainItem)
    }
    notifyQueries(491_248_003) { emit ->
      emit("DomainItemRelationship")
    }
  }

  public fun deleteLocalDrafts() {
    // This statement has no parameters, so the bind count is 0 and no binder block is passed.
    driver.execute(532_383_360, """DELETE FROM DomainItemRelationship WHERE status = 'DRAFT'""", 0)
    notifyQueries(532_383_360) { emit ->
      emit("DomainItemRelationship")
    }
  }

  /**
   * An inner class, so it shares the outer driver. Keeping the collection as a property lets every
   * re-execution after a notification rebuild the SQL from the same ids.
   */
  private inner class FindChildIdsByParentAttributeDefinitionIdQuery<out T : Any>(
    public val parentAttributeDefinitionIds: Collection<String>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listening on the table name ties this query to every notifyQueries call above that emits
     * "DomainItemRelationship".
     */
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemRelationship", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // The placeholder list is built on each execution, so the bind count passed to executeQuery
      // always equals the number of bound strings.
      val parentAttributeDefinitionIdsIndexes = createArguments(count =
          parentAttributeDefinitionIds.size)
      return driver.executeQuery(null, """
          |SELECT *
          |FROM DomainItemRelationship
          |WHERE parentAttributeDefinition IN $parentAttributeDefinitionIdsIndexes
          """.trimMargin(), mapper, parentAttributeDefinitionIds.size) {
        parentAttributeDefinitionIds.forEachIndexed { index, parentAttributeDefinitionIds_ ->
            bindString(index, parentAttributeDefinitionIds_)
        }
      }
    }

    override fun toString(): String = "DomainItemRelationship.sq:findChildIdsByParentAttributeDefinitionId"
  }

  /**
   * Keeps domainItemId so that each re-execution triggered by a table notification binds the same
   * id.
   */
  private inner class FindNewRelatedDomainItemRelationshipsQuery<out T : Any>(
    public val domainItemId: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("DomainItemRelationship", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("DomainItemRelationship", listener = listener)
    }

    /**
     * Unlike the IN query, this SQL is fixed, so it has a non-null identifier and its prepared
     * statement can be cached.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(1_467_377_358,
        """
    |SELECT *
    |FROM DomainItemRelationship
    |WHERE parentDomainItem = ? AND status = "DRAFT"
    """.trimMargin(), mapper, 1) {
      bindLong(0, domainItemId)
    }

    override fun toString(): String = "DomainItemRelationship.sq:findNewRelatedDomainItemRelationships"
  }
}
