/*
 * Generated-style SQLDelight accessors for the DomainItemRelationship table, which links a parent
 * domain item to a child domain item, with a nullable link type, a nullable parent attribute
 * definition and a status string. Reads return lazy Query objects and run only when executed. Each
 * read has a default overload that builds DomainItemRelationship rows and a generic overload that
 * passes the five columns to a caller mapper. Writes run immediately on the driver and then call
 * notifyQueries with the "DomainItemRelationship" key. Listeners registered under that key, such
 * as those of the inner query classes, are then told to re-run.
 */
package tables

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * TransacterImpl supplies notifyQueries, createArguments and transaction support, and all of these
 * share the one driver passed in here.
 */
class DomainItemRelationshipQueries(driver: SqlDriver) : TransacterImpl(driver) {
    /**
     * Delegates to the generic overload, using the DomainItemRelationship constructor as the
     * mapper, so column order and nullability are defined in one place.
     */
    fun selectAll(): Query<DomainItemRelationship> = selectAll { childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status ->
        DomainItemRelationship(childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status)
    }

    /**
     * Uses the Query factory rather than an inner class because the SQL is fixed. The identifier
     * lets the driver reuse a prepared statement, and queryKeys ties listeners to the table.
     * Columns 0, 3 and 4 are read with !!, so a NULL in childDomainItem, parentDomainItem or
     * status throws NullPointerException during mapping, while linkType and
     * parentAttributeDefinition may be null.
     */
    fun <T : Any> selectAll(mapper: (
        childDomainItem: Long,
        linkType: Long?,
        parentAttributeDefinition: String?,
        parentDomainItem: Long,
        status: String,
    ) -> T): Query<T> = Query(
        identifier = 1880206323,
        queryKeys = arrayOf("DomainItemRelationship"),
        driver = driver,
        fileName = "DomainItemRelationship.sq",
        label = "selectAll",
        query = """
            |SELECT DomainItemRelationship.childDomainItem, DomainItemRelationship.linkType, DomainItemRelationship.parentAttributeDefinition, DomainItemRelationship.parentDomainItem, DomainItemRelationship.status
            |FROM DomainItemRelationship
            """.trimMargin()
    ) { cursor ->
        mapper(
            cursor.getLong(0)!!,
            cursor.getLong(1),
            cursor.getString(2),
            cursor.getLong(3)!!,
            cursor.getString(4)!!
        )
    }

    /**
     * Despite the name, this returns whole relationship rows, not only child ids, for every row
     * whose parentAttributeDefinition is in the given collection.
     */
    fun findChildIdsByParentAttributeDefinitionId(parentAttributeDefinitionIds: Collection<String>): Query<DomainItemRelationship> =
            findChildIdsByParentAttributeDefinitionId(parentAttributeDefinitionIds) { childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status ->
      DomainItemRelationship(childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status)
    }

    /**
     * The cursor column order matches the SELECT list in
     * FindChildIdsByParentAttributeDefinitionIdQuery: childDomainItem, linkType,
     * parentAttributeDefinition, parentDomainItem, status.
     */
    fun <T : Any> findChildIdsByParentAttributeDefinitionId(parentAttributeDefinitionIds: Collection<String>, mapper: (
      childDomainItem: Long,
      linkType: Long?,
      parentAttributeDefinition: String?,
      parentDomainItem: Long,
      status: String,
    ) -> T): Query<T> = FindChildIdsByParentAttributeDefinitionIdQuery(parentAttributeDefinitionIds) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1),
        cursor.getString(2),
        cursor.getLong(3)!!,
        cursor.getString(4)!!
      )
    }

    /**
     * Returns the rows where domainItemId is the parent and the status is DRAFT. Rows where it is
     * only the child are not included.
     */
    fun findNewRelatedDomainItemRelationships(domainItemId: Long): Query<DomainItemRelationship> =
            findNewRelatedDomainItemRelationships(domainItemId) { childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status ->
      DomainItemRelationship(childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status)
    }

    fun <T : Any> findNewRelatedDomainItemRelationships(domainItemId: Long, mapper: (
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

    /**
     * Returns every relationship whose parent is the given id, whatever its status.
     */
    fun findByParentDomainItem(parentDomainItemId: Long): Query<DomainItemRelationship> =
            findByParentDomainItem(parentDomainItemId) { childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status ->
      DomainItemRelationship(childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status)
    }

    fun <T : Any> findByParentDomainItem(parentDomainItemId: Long,
            mapper: (
      childDomainItem: Long,
      linkType: Long?,
      parentAttributeDefinition: String?,
      parentDomainItem: Long,
      status: String,
    ) -> T): Query<T> = FindByParentDomainItemQuery(parentDomainItemId) { cursor ->
      mapper(
        cursor.getLong(0)!!,
        cursor.getLong(1),
        cursor.getString(2),
        cursor.getLong(3)!!,
        cursor.getString(4)!!
      )
    }

    /**
     * Only the parentDomainItem column is selected, so the mapper reads index 0. A child linked
     * under several parents yields one id per matching row.
     */
    fun findParentDomainItemByChild(childDomainItemId: Long): Query<Long> =
            FindParentDomainItemByChildQuery(childDomainItemId) { cursor ->
      cursor.getLong(0)!!
    }

    /**
     * The lambda parameter childDomainItem shadows the method parameter of the same name, but only
     * the lambda's value is used inside the constructor call.
     */
    fun findByParentAndChild(parentDomainItemId: Long, childDomainItem: Long): Query<DomainItemRelationship> = findByParentAndChild(parentDomainItemId, childDomainItem) { childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status ->
      DomainItemRelationship(childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status)
    }

    /**
     * The arguments are passed in (parent, child) order, and FindByParentAndChildQuery binds them
     * in that order to its WHERE clause.
     */
    fun <T : Any> findByParentAndChild(
            parentDomainItemId: Long,
            childDomainItem: Long,
            mapper: (
      childDomainItem: Long,
      linkType: Long?,
      parentAttributeDefinition: String?,
      parentDomainItem: Long,
      status: String,
    ) -> T
            ): Query<T> = FindByParentAndChildQuery(parentDomainItemId, childDomainItem) { cursor ->
      mapper(
         cursor.getLong(0)!!,
         cursor.getLong(1),
         cursor.getString(2),
         cursor.getLong(3)!!,
         cursor.getString(4)!!
      )
    }

    /**
     * The parameter order differs from the column order in the SQL. The binds follow the SQL
     * column list: parent, attribute, child, linkType, status.
     */
    fun insert(
        parentDomainItem: Long,
        parentAttributeDefinition: String?,
        childDomainItem: Long,
        linkType: Long?,
        status: String,
    ): QueryResult<Long> {
        // The driver returns a QueryResult<Long>, and that value is passed back to the caller
        // unchanged.
        val result = driver.execute(
            identifier = 369903755,
            sql = """
          |INSERT INTO DomainItemRelationship(parentDomainItem, parentAttributeDefinition, childDomainItem, linkType, status)
          |VALUES (?, ?, ?, ?, ?)
          """.trimMargin(),
            parameters = 5
        ) {
            bindLong(0, parentDomainItem)
            bindString(1, parentAttributeDefinition)
            bindLong(2, childDomainItem)
            // When linkType is null, a SQL NULL is bound, which the read methods map back to a
            // null Long.
            bindLong(3, linkType)
            bindString(4, status)
        }
        // Notification happens after the statement runs, so re-running listeners see the inserted
        // row.
        notifyQueries(369903755) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Runs the same INSERT text as insert, but under a different identifier, so the driver caches
     * it as a separate prepared statement. The fields are taken from the passed object.
     */
    fun insertFullObject(DomainItemRelationship: DomainItemRelationship): QueryResult<Long> {
        val result = driver.execute(
            identifier = 1633713561,
            sql = """
          |INSERT INTO DomainItemRelationship(parentDomainItem, parentAttributeDefinition, childDomainItem, linkType, status)
          |VALUES (?, ?, ?, ?, ?)
          """.trimMargin(),
            parameters = 5
        ) {
            bindLong(0, DomainItemRelationship.parentDomainItem)
            bindString(1, DomainItemRelationship.parentAttributeDefinition)
            bindLong(2, DomainItemRelationship.childDomainItem)
            bindLong(3, DomainItemRelationship.linkType)
            bindString(4, DomainItemRelationship.status)
        }
        notifyQueries(1633713561) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * INSERT OR REPLACE replaces an existing row only when a uniqueness constraint of the table is
     * hit; otherwise it adds a new row. This statement lists child first, so its bind indexes
     * differ from those in insert and insertFullObject.
     */
    fun updateOrInsert(DomainItemRelationship: DomainItemRelationship): QueryResult<Long> {
        val result = driver.execute(
            identifier = 256237111,
            sql = "INSERT OR REPLACE INTO DomainItemRelationship (childDomainItem, linkType, parentAttributeDefinition, parentDomainItem, status) VALUES (?, ?, ?, ?, ?)",
            parameters = 5
        ) {
            bindLong(0, DomainItemRelationship.childDomainItem)
            bindLong(1, DomainItemRelationship.linkType)
            bindString(2, DomainItemRelationship.parentAttributeDefinition)
            bindLong(3, DomainItemRelationship.parentDomainItem)
            bindString(4, DomainItemRelationship.status)
        }
        notifyQueries(256237111) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Marks every row matching this exact child and parent pair as DELETED instead of removing it.
     * If no row matches, nothing changes, but listeners are still notified.
     */
    fun updateRelationshipStatusToDeletedByChildAndParentDomainItem(
        childDomainItem: Long,
        parentDomainItem: Long,
    ): QueryResult<Long> {
        val result = driver.execute(
            identifier = -340586964,
            sql = """
          |UPDATE DomainItemRelationship SET status = 'DELETED'
          |WHERE childDomainItem = ? AND parentDomainItem = ?
          """.trimMargin(),
            parameters = 2
        ) {
            bindLong(0, childDomainItem)
            bindLong(1, parentDomainItem)
        }
        notifyQueries(-340586964) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Same matching as the DELETED update, setting the status to COMPLETE.
     */
    fun updateRelationshipStatusToCompleteByChildAndParentDomainItem(
        childDomainItem: Long,
        parentDomainItem: Long,
    ): QueryResult<Long> {
        val result = driver.execute(
            identifier = -881310004,
            sql = """
          |UPDATE DomainItemRelationship SET status = 'COMPLETE'
          |WHERE childDomainItem = ? AND parentDomainItem = ?
          """.trimMargin(),
            parameters = 2
        ) {
            bindLong(0, childDomainItem)
            bindLong(1, parentDomainItem)
        }
        notifyQueries(-881310004) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }


    /**
     * The same id is bound to both placeholders. For id 7, a DRAFT row with parent 7 becomes
     * COMPLETE, and so does a DRAFT row with child 7 and linkType 2. A DRAFT row with child 7 and
     * linkType 0 or NULL stays DRAFT, because NULL <> 0 is not true in SQL.
     */
    fun updateDraftsToComplete(parentDomainItemId: Long): QueryResult<Long> {
        val result = driver.execute(
            identifier = -1156876767,
            sql = """
          |UPDATE DomainItemRelationship SET status = 'COMPLETE'
          |WHERE (parentDomainItem = ? AND status = 'DRAFT') OR (childDomainItem = ? AND status = 'DRAFT' AND linkType <> 0)
          """.trimMargin(),
            parameters = 2
        ) {
            bindLong(0, parentDomainItemId)
            bindLong(1, parentDomainItemId)
        }
        notifyQueries(-1156876767) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Removes the rows with a non-null linkType in which activityId appears on either side. Rows
     * with a NULL linkType that touch the same id are kept.
     */
    fun deleteExistingRelationshipForActivities(activityId: Long): QueryResult<Long> {
        val result = driver.execute(
            identifier = -1923672330,
            sql = """
          |DELETE FROM DomainItemRelationship
          |WHERE (linkType NOT NULL) AND (parentDomainItem = ? OR childDomainItem = ?)
          """.trimMargin(),
            parameters = 2
        ) {
            bindLong(0, activityId)
            bindLong(1, activityId)
        }
        notifyQueries(-1923672330) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * The identifier is null because the SQL text changes with the argument, so no single cached
     * statement fits. For a null argument the clause becomes "IS ?", which matches rows with a
     * NULL attribute, since "= NULL" never matches in SQL.
     */
    fun deleteByParentAttributeDefinitionAndStatus(
        parentAttributeDefinition: String?,
        status: String,
    ): QueryResult<Long> {
        val result = driver.execute(
            identifier = null,
            sql = """
        |DELETE FROM DomainItemRelationship
        |WHERE parentAttributeDefinition ${if (parentAttributeDefinition == null) "IS" else "="} ? AND status = ?
        """.trimMargin(),
            parameters = 2
        ) {
            bindString(0, parentAttributeDefinition)
            bindString(1, status)
        }
        // A fixed notification id is used even though the execute identifier is null. Listeners
        // are keyed by table name, so they still fire.
        notifyQueries(-794213896) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Deletes every relationship of this parent regardless of status or link type.
     */
    fun deleteByParentDomainItem(parentDomainItem: Long): QueryResult<Long> {
        val result = driver.execute(
            identifier = 1201266453,
            sql = """
          |DELETE FROM DomainItemRelationship
          |WHERE parentDomainItem = ?
          """.trimMargin(),
            parameters = 1
        ) {
            bindLong(0, parentDomainItem)
        }
        notifyQueries(1201266453) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * createArguments builds one placeholder per element. For example, three ids give "(?, ?, ?)",
     * bound at indexes 0, 1 and 2. The identifier is null because the SQL varies with the
     * collection size.
     */
    fun deleteByParentDomainItems(parentDomainItems: Collection<Long>): QueryResult<Long> {
        val parentDomainItemsIndexes = createArguments(count = parentDomainItems.size)
        val result = driver.execute(
            identifier = null,
            sql = """
        |DELETE FROM DomainItemRelationship
        |WHERE parentDomainItem IN $parentDomainItemsIndexes
        """.trimMargin(),
            parameters = parentDomainItems.size
        ) {
            parentDomainItems.forEachIndexed { index, parentDomainItem ->
                bindLong(index, parentDomainItem)
            }
        }
        notifyQueries(-1415445506) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Deletes only the parent's rows whose status equals the given string exactly.
     */
    fun deleteByParentDomainItemAndStatus(parentDomainItem: Long, status: String): QueryResult<Long>
    {
        val result = driver.execute(
            identifier = -1101356780,
            sql = """
          |DELETE FROM DomainItemRelationship
          |WHERE parentDomainItem = ? AND status = ?
          """.trimMargin(),
            parameters = 2
        ) {
            bindLong(0, parentDomainItem)
            bindString(1, status)
        }
        notifyQueries(-1101356780) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Deletes every relationship in which this item is the child.
     */
    fun deleteByChildDomainItem(childDomainItem: Long): QueryResult<Long> {
        val result = driver.execute(
            identifier = -1339920161,
            sql = """
          |DELETE FROM DomainItemRelationship
          |WHERE childDomainItem = ?
          """.trimMargin(),
            parameters = 1
        ) {
            bindLong(0, childDomainItem)
        }
        notifyQueries(-1339920161) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * The lambda names its element childDomainItem_ so that it is distinct from the collection
     * parameter, which is named childDomainItem. The placeholder count and the bind indexes both
     * come from the same collection size.
     */
    fun deleteByChildDomainItems(childDomainItem: Collection<Long>): QueryResult<Long> {
        val childDomainItemIndexes = createArguments(count = childDomainItem.size)
        val result = driver.execute(
            identifier = null,
            sql = """
        |DELETE FROM DomainItemRelationship
        |WHERE childDomainItem IN $childDomainItemIndexes
        """.trimMargin(),
            parameters = childDomainItem.size
        ) {
            childDomainItem.forEachIndexed { index, childDomainItem_ ->
                bindLong(index, childDomainItem_)
            }
        }
        notifyQueries(1412148084) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * The two conditions are joined by OR, so a row is deleted if either id matches. Passing the
     * same id twice removes all of that item's links on both sides.
     */
    fun deleteByChildDomainItemOrParentDomainItem(childDomainItem: Long, parentDomainItem:
    Long): QueryResult<Long> {
        val result = driver.execute(
            identifier = 491248003,
            sql = """
          |DELETE FROM DomainItemRelationship
          |WHERE childDomainItem = ? OR parentDomainItem = ?
          """.trimMargin(),
            parameters = 2
        ) {
            bindLong(0, childDomainItem)
            bindLong(1, parentDomainItem)
        }
        notifyQueries(491248003) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * Removes every DRAFT row in the table, across all parents. The statement has no parameters,
     * so no binder block is given.
     */
    fun deleteLocalDrafts(): QueryResult<Long> {
        val result = driver.execute(
            identifier = 532383360,
            sql = """
          |DELETE FROM DomainItemRelationship WHERE status = 'DRAFT'
          """.trimMargin(),
            parameters = 0
        )
        notifyQueries(532383360) { emit ->
            emit("DomainItemRelationship")
        }
        return result
    }

    /**
     * The collection is stored as passed, and its contents are read each time execute runs. Both
     * the placeholder list and the bindings are rebuilt on every execution.
     */
    private inner class FindChildIdsByParentAttributeDefinitionIdQuery<out T : Any>(
      val parentAttributeDefinitionIds: Collection<String>,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Registering under the table name means any write method in this class triggers this
       * listener through notifyQueries.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("DomainItemRelationship", listener = listener)
      }

      /**
       * Must use the same key as addListener, or the listener would stay attached to the driver.
       */
      override fun removeListener(listener: Listener) {
        driver.removeListener("DomainItemRelationship", listener = listener)
      }

      /**
       * The identifier is null because the IN list length changes with the collection, so the SQL
       * text cannot be cached under one id.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
        val parentAttributeDefinitionIdsIndexes = createArguments(count = parentAttributeDefinitionIds.size)
        return driver.executeQuery(identifier = null, sql = """
        |SELECT DomainItemRelationship.childDomainItem, DomainItemRelationship.linkType, DomainItemRelationship.parentAttributeDefinition, DomainItemRelationship.parentDomainItem, DomainItemRelationship.status
        |FROM DomainItemRelationship
        |WHERE parentAttributeDefinition IN $parentAttributeDefinitionIdsIndexes
        """.trimMargin(), mapper, parentAttributeDefinitionIds.size) {
          parentAttributeDefinitionIds.forEachIndexed { index, parentAttributeDefinitionId ->
            bindString(index, parentAttributeDefinitionId)
          }
        }
      }

      override fun toString(): String = "DomainItemRelationship.sq:findChildIdsByParentAttributeDefinitionId"
    }

    /**
     * Holds the domainItemId bound into the DRAFT-children query each time it executes.
     */
    private inner class FindNewRelatedDomainItemRelationshipsQuery<out T : Any>(
      val domainItemId: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      /**
       * Listens on the table key so that status changes, such as updateDraftsToComplete, cause
       * this query to re-run.
       */
      override fun addListener(listener: Listener) {
        driver.addListener("DomainItemRelationship", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("DomainItemRelationship", listener = listener)
      }

      /**
       * The WHERE clause filters on parentDomainItem and a DRAFT status. Only the parent id is a
       * parameter, so parameters is 1.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = 1467377358,
        sql = """
        |SELECT DomainItemRelationship.childDomainItem, DomainItemRelationship.linkType, DomainItemRelationship.parentAttributeDefinition, DomainItemRelationship.parentDomainItem, DomainItemRelationship.status
        |FROM DomainItemRelationship
        |WHERE parentDomainItem = ? AND status = "DRAFT"
      """.trimMargin(),
        mapper = mapper,
        parameters = 1
      ) {
        bindLong(0, domainItemId)
      }

      override fun toString(): String = "DomainItemRelationship.sq:findNewRelatedDomainItemRelationships"
    }

    /**
     * Holds the parent id for the unfiltered parent lookup. The same table-key listener scheme
     * applies as in the other inner queries.
     */
    private inner class FindByParentDomainItemQuery<out T : Any>(
      val parentDomainItemId: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("DomainItemRelationship", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("DomainItemRelationship", listener = listener)
      }

      /**
       * A fixed SQL text allows a stable identifier, so the driver can reuse the prepared
       * statement across executions.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = -853945309,
        sql = """
        |SELECT DomainItemRelationship.childDomainItem, DomainItemRelationship.linkType, DomainItemRelationship.parentAttributeDefinition, DomainItemRelationship.parentDomainItem, DomainItemRelationship.status
        |FROM DomainItemRelationship
        |WHERE parentDomainItem = ?
      """.trimMargin(),
        mapper = mapper,
        parameters = 1
      ) {
        bindLong(0, parentDomainItemId)
      }

      override fun toString(): String = "DomainItemRelationship.sq:findByParentDomainItem"
    }

    /**
     * Holds the child id for the reverse lookup that returns only parent ids.
     */
    private inner class FindParentDomainItemByChildQuery<out T : Any>(
      val childDomainItemId: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Listener) {
        driver.addListener("DomainItemRelationship", listener = listener)
      }

      override fun removeListener(listener: Listener) {
        driver.removeListener("DomainItemRelationship", listener = listener)
      }

      /**
       * Selects a single column, so the mapper passed in from findParentDomainItemByChild reads
       * index 0.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = -282612487,
        sql = """
        |SELECT parentDomainItem
        |FROM DomainItemRelationship
        |WHERE childDomainItem = ?
      """.trimMargin(),
        mapper = mapper,
        parameters = 1
      ) {
        bindLong(0, childDomainItemId)
      }

      override fun toString(): String = "DomainItemRelationship.sq:findParentDomainItemByChild"
    }

    /**
     * Holds both ids. The parent is bound first and the child second, matching the order of the
     * placeholders in the WHERE clause.
     */
    private inner class FindByParentAndChildQuery<out T : Any>(
      val parentDomainItemId: Long,
      val childDomainItem: Long,
      mapper: (SqlCursor) -> T,
    ) : Query<T>(mapper) {
      override fun addListener(listener: Query.Listener) {
        driver.addListener("DomainItemRelationship", listener = listener)
      }

      override fun removeListener(listener: Query.Listener) {
        driver.removeListener("DomainItemRelationship", listener = listener)
      }

      /**
       * Both conditions must hold, so only rows linking exactly this parent to this child are
       * returned.
       */
      override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> = driver.executeQuery(
        identifier = -1262565711,
          sql = """
        |SELECT DomainItemRelationship.childDomainItem, DomainItemRelationship.linkType, DomainItemRelationship.parentAttributeDefinition, DomainItemRelationship.parentDomainItem, DomainItemRelationship.status
        |FROM DomainItemRelationship
        |WHERE parentDomainItem = ?
        |AND childDomainItem = ?
      """.trimMargin(),
        mapper = mapper,
          parameters = 2
      ) {
          bindLong(0, parentDomainItemId)
          bindLong(1, childDomainItem)
      }
      override fun toString(): String = "DomainItemRelationship.sq:findByParentAndChild"
    }
}
