/*
 * Builds reactive, read-only SQLDelight queries that return rows of related_records, enriched with
 * link-query, custom-query and parent attribute data, and hand each row's columns to a mapper
 * supplied by the caller. Each public method either wraps a private inner Query subclass, or, for
 * getUnsyncedDomainItems, uses the library's Query factory directly. An inner subclass keeps the
 * arguments, binds them in placeholder order on each run and subscribes listeners to a fixed set
 * of driver keys. Calling a method touches no database: the SQL runs only when the returned Query
 * is executed, and runs again after the driver notifies one of its keys. Every row mapper reads
 * columns 0 to 35 the same way, with column 23 decoded into ValuesJson through the adapter held by
 * the class, and two of them also read columns 36 and 37.
 */
package tables

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * Wraps a SqlDriver, which TransacterImpl keeps, so every inner query reaches the same driver
 * through the outer instance. It also wraps a DomainItem.Adapter whose values_jsonAdapter turns
 * the stored text of column 23 into ValuesJson. The class holds no other state, so one instance
 * can hand out any number of independent queries, each with its own bound arguments.
 */
@StabilityInferred(parameters = 0)
class DomainItemQueries(
  driver: SqlDriver,
  private val DomainItemAdapter: DomainItem.Adapter
) : TransacterImpl(driver) {
  /**
   * Returns a lazy query for related records of one relationship type and direction, including
   * alternatives restricted to link-backed rows and to parents found by classification id and item
   * id. Columns read with !! must never be null, or mapping that row throws a
   * NullPointerException. Column 23 stays null when the stored text is null and is otherwise
   * decoded by the adapter, so a decoding failure surfaces while that row is being mapped, not
   * when the query is built.
   */
  public fun <T : Any> findPelnetixRelatedChildren(
    relationship_type: String,
    is_from_parent: Boolean,
    domain_item_classification_id: String,
    domain_item_id: String,
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?
    ) -> T
  ): Query<T> = FindPelnetixRelatedChildrenQuery(relationship_type, is_from_parent,
      domain_item_classification_id, domain_item_id) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Selects the records of one parent domain_item whose custom link query targets a single
   * attribute definition. Because the WHERE tests columns of domain_item and custom_link_query,
   * only rows where both left joins found a match can pass, so those joins act as inner joins for
   * this query. The mapper has the same 36-value shape as the other child queries, so one mapper
   * function can be shared between them.
   */
  public fun <T : Any> findChildrenByDomainItemIdAndAttributeDefinitionId(
    domain_item_id: String,
    attribute_definition_id: String,
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?
    ) -> T
  ): Query<T> = FindChildrenByDomainItemIdAndAttributeDefinitionIdQuery(domain_item_id,
      attribute_definition_id) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Looks up records by parent external id and external id, leaving out any whose
   * is_data_refresh_in_process flag is set. Apart from that flag test, its SQL matches
   * findByExternalIdAndDomainItemClassificationId, so both return the same rows whenever no
   * matching record is in the middle of a refresh.
   */
  public fun <T : Any> findChildrenByExternalId(
    parent_ids: String,
    external_ids: String,
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?
    ) -> T
  ): Query<T> = FindChildrenByExternalIdQuery(parent_ids, external_ids) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Returns every related record whose is_data_refresh_in_process is 0. With nothing to bind, it
   * is built with the Query factory instead of an inner class, passing the listener keys, the
   * driver, the file name and label that form its description, the SQL and the shared column
   * mapping. Rows are ordered by related_records.id first, so the 'PrimaryQuestion' CASE only
   * breaks ties between rows that share an id after grouping.
   */
  public fun <T : Any> getUnsyncedDomainItems(mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?
    ) -> T) : Query<T> = Query(2011925559, arrayOf("related_records", "custom_link_query",
      "custom_query", "direct_link_query", "one_level_up_direct_link_query"), driver, "DomainItem.sq",
      "getUnsyncedDomainItems", """
    SELECT 
        related_records.id,
        related_records.domain_item_classification_id,
        related_records.related_id, 
        related_records.parent_id, 
        related_records.child_id, 
        related_records.relationship_type, 
        related_records.external_id, 
        related_records.is_from_parent, 
        related_records.parent_external_id, 
        related_records.parent_classification_external_id, 
        related_records.parent_classification_id, 
        related_records.parent_classification_name, 
        related_records.child_external_id, 
        related_records.child_classification_external_id, 
        related_records.child_classification_id, 
        related_records.child_classification_name,
        related_records.user_id,
        related_records.user_name,
        custom_link_query.`id` as auto_link_query_id,
        custom_query.`query` as direct_link_query,
        coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
        custom_link_query.is_child_mandatory,
        custom_link_query.attribute_definition_id,
        custom_link_query.values_json,
        custom_link_query.`query` as custom_link_query,
        related_records.last_modified_at,
        related_records.created_at,
        related_records.modified_by,
        related_records.created_by,
        
        parent_attribute_definition.id as parent_attribute_definition_id,
        parent_value.value_ as parent_value,
        is_data_refresh_in_process
        
    FROM related_records
    LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
        AND related_records.relationship_type = custom_link_query.related_classification_id
        AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    WHERE related_records.is_data_refresh_in_process = 0
    GROUP BY related_records.child_classification_external_id, related_records.external_id
    
    ORDER BY related_records.id, CASE WHEN relationship_type = 'PrimaryQuestion' THEN 0 ELSE 1 END""",
      mapper = { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  })

  /**
   * Returns records that still have no child: relationship type, direction and parent id must
   * match and child_id must be null. The mapper takes two values more than the 36-value queries,
   * read from columns 36 and 37 as a nullable String and a nullable Long. A mapper written for the
   * shorter queries therefore cannot be passed here.
   */
  public fun <T : Any> findChildrenWithParentAttributeByDomainItemId(
    relationship_type: String,
    is_from_parent: Boolean,
    domain_item_id: String,
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
      String?,
      Long?
    ) -> T
  ): Query<T> = FindChildrenWithParentAttributeByDomainItemIdQuery(relationship_type, is_from_parent, domain_item_id) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35),
      cursor.getString(36),
      cursor.getLong(37)
    )
  }

  /**
   * Like findChildrenWithParentAttributeByDomainItemId, but the parent is located through its
   * classification id and external id instead of its own id, and direction is not filtered. Parent
   * attribute definitions and values are computed inside the statement itself. The mapper has the
   * same 38-value shape, including the two trailing nullable columns.
   */
  public fun <T : Any> findChildrenWithParentAttributeByDomainItemIdAndLinkType(
    relationship_type: String,
    external_id: String,
    domain_item_classification_id: String,
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?,
      String?,
      Long?
    ) -> T
  ): Query<T> = FindChildrenWithParentAttributeByDomainItemIdAndLinkTypeQuery(relationship_type, external_id, domain_item_classification_id) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35),
      cursor.getString(36),
      cursor.getLong(37)
    )
  }

  /**
   * Returns related records whose parent_id is in a caller-supplied collection, with one
   * placeholder generated per element, plus one more for the Long classification argument. The SQL
   * has no ORDER BY, so rows come back in whatever order SQLite produces after grouping.
   */
  public fun <T : Any> findUnityDomainItems(
    domain_item_classification_id: Long,
    parent_ids: Collection<String>,
    mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?
    ) -> T
  ): Query<T> = FindUnityDomainItemsQuery(domain_item_classification_id, parent_ids) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Reports whether a domain_item row matches the given id and classification id. The SQL always
   * yields exactly one row holding the 0 or 1 from EXISTS, so the !! read never meets null and the
   * Query produces a single Boolean.
   */
  public fun checkIfDomainItemExists(domain_item_id: String,
      domain_item_classification_id: String): Query<Boolean> =
      CheckIfDomainItemExistsQuery(domain_item_id, domain_item_classification_id) { cursor ->
    cursor.getBoolean(0)!!
  }

  /**
   * Shares columns, joins, grouping and ordering with findChildrenByExternalId but has no test on
   * is_data_refresh_in_process, so records that are mid-refresh are returned too.
   */
  public fun <T : Any> findByExternalIdAndDomainItemClassificationId(parent_ids: String,
      external_ids: String, mapper: (
      String?,
      Long,
      Long,
      String?,
      String?,
      String,
      String,
      String?,
      String?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      Long?,
      String?,
      String?,
      String?,
      Long?,
      Long?,
      String?,
      String?,
      Boolean,
      ValuesJson?,
      String?,
      String?,
      String?,
      String?,
      String,
      String?,
      String?,
      String?,
      String?,
      String?,
      String,
      Boolean?
    ) -> T): Query<T> = FindByExternalIdAndDomainItemClassificationIdQuery(parent_ids, external_ids)
      { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getString(21),
      cursor.getBoolean(22)!!,
      cursor.getString(23)?.let { DomainItemAdapter.values_jsonAdapter.decode(it) },
      cursor.getString(24),
      cursor.getString(25),
      cursor.getString(26),
      cursor.getString(27),
      cursor.getString(28)!!,
      cursor.getString(29),
      cursor.getString(30),
      cursor.getString(31),
      cursor.getString(32),
      cursor.getString(33),
      cursor.getString(34)!!,
      cursor.getBoolean(35)
    )
  }

  /**
   * Keeps the four arguments of findPelnetixRelatedChildren so that each execution, including
   * re-runs after a notification, binds the same values. relationship_type and is_from_parent are
   * each bound three times, once per OR alternative.
   */
  private inner class FindPelnetixRelatedChildrenQuery<out T : Any>(
    public val relationship_type: String,
    public val is_from_parent: Boolean,
    public val domain_item_classification_id: String,
    public val domain_item_id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Subscribes the listener under each key in this array, and a driver notification on any one
     * of them tells the Query to fetch again.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    /**
     * Uses the same key array as addListener, so a listener detached here is removed from every
     * key it was attached to. Changing one array without the other would leave a subscription
     * behind.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    /**
     * The WHERE has three alternatives joined by OR, and because SQL applies AND before OR, each
     * line forms its own group, with the parent_id subquery part of the third only. GROUP BY keeps
     * one row per child classification external id and external id. In SQLite, the other columns
     * of that row come from one of the grouped records. The CASE sorts 'PrimaryQuestion' rows (0)
     * ahead of all other types (1). Eight placeholders are declared, one per bind below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT 
    |    related_records.id,
    |    related_records.domain_item_classification_id,
    |    related_records.related_id, 
    |    related_records.parent_id, 
    |    related_records.child_id, 
    |    related_records.relationship_type, 
    |    related_records.external_id, 
    |    related_records.is_from_parent, 
    |    related_records.parent_external_id, 
    |    related_records.parent_classification_external_id, 
    |    related_records.parent_classification_id, 
    |    related_records.parent_classification_name, 
    |    related_records.child_external_id, 
    |    related_records.child_classification_external_id, 
    |    related_records.child_classification_id, 
    |    related_records.child_classification_name,
    |    related_records.user_id,
    |    related_records.user_name,
    |    custom_link_query.`id` as auto_link_query_id,
    |    custom_query.`query` as direct_link_query,
    |    coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
    |    custom_link_query.is_child_mandatory,
    |    custom_link_query.attribute_definition_id,
    |    custom_link_query.values_json,
    |    custom_link_query.`query` as custom_link_query,
    |    related_records.last_modified_at,
    |    related_records.created_at,
    |    related_records.modified_by,
    |    related_records.created_by,
    |    
    |    parent_attribute_definition.id as parent_attribute_definition_id,
    |    parent_value.value_ as parent_value,
    |    is_data_refresh_in_process
    | 
    |FROM related_records
    |LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
    |    AND related_records.relationship_type = custom_link_query.related_classification_id 
    |    AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    |LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    |LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    |LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    |WHERE 
    |    relationship_type = ? AND is_from_parent = ? OR 
    |    relationship_type = ? AND is_from_parent = ? AND auto_link_query_id IS NOT NULL OR
    |    relationship_type = ? AND is_from_parent = ? AND auto_link_query_id IS NOT NULL AND parent_id IN (
    |    SELECT id
    |    FROM domain_item
    |    WHERE domain_item_classification_id = ? AND external_id = ?
    |) 
    |GROUP BY related_records.child_classification_external_id, related_records.external_id
    |ORDER BY CASE WHEN relationship_type = 'PrimaryQuestion' THEN 0 ELSE 1 END
    """.trimMargin(), mapper, 8) {
      // Placeholder indexes are zero-based and follow their order in the SQL text, so indexes 0
      // and 1 serve the first alternative.
      bindString(0, relationship_type)
      bindBoolean(1, is_from_parent)
      // Indexes 2 and 3 carry the same two values into the second alternative, which also requires
      // a link query id.
      bindString(2, relationship_type)
      // The flag is bound the same way in every alternative, so all three match rows of the
      // given direction.
      bindBoolean(3, is_from_parent)
      // Indexes 4 and 5 serve the third alternative.
      bindString(4, relationship_type)
      bindBoolean(5, is_from_parent)
      // Indexes 6 and 7 fill the domain_item subquery, classification id first and item id second,
      // in the order of its two conditions.
      bindString(6, domain_item_classification_id)
      bindString(7, domain_item_id)
    }

    override fun toString(): String = "DomainItem.sq:findPelnetixRelatedChildren"
  }

  /**
   * Keeps the parent domain_item id and the attribute definition id bound into the two
   * placeholders of findChildrenByDomainItemIdAndAttributeDefinitionId.
   */
  private inner class FindChildrenByDomainItemIdAndAttributeDefinitionIdQuery<out T : Any>(
    public val domain_item_id: String,
    public val attribute_definition_id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * This query's listener keys are custom_link_query, related_records and domain_item.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("custom_link_query", "related_records", "domain_item"), listener = listener)
    }

    /**
     * Detaches the listener from the same three keys addListener used, so no subscription is left
     * on any of them.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("custom_link_query", "related_records", "domain_item"), listener = listener)
    }

    /**
     * Joins domain_item on related_records.parent_id so that the first placeholder can test the
     * parent's own id. Combined with the attribute definition test, a row comes back only when its
     * custom link query points at that definition. Grouping and the PrimaryQuestion-first ordering
     * are the same as in the other child queries.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT 
    |    related_records.id,
    |    related_records.domain_item_classification_id,
    |    related_records.related_id, 
    |    related_records.parent_id, 
    |    related_records.child_id, 
    |    related_records.relationship_type, 
    |    related_records.external_id, 
    |    related_records.is_from_parent, 
    |    related_records.parent_external_id, 
    |    related_records.parent_classification_external_id, 
    |    related_records.parent_classification_id, 
    |    related_records.parent_classification_name, 
    |    related_records.child_external_id, 
    |    related_records.child_classification_external_id, 
    |    related_records.child_classification_id, 
    |    related_records.child_classification_name,
    |    related_records.user_id,
    |    related_records.user_name,
    |    custom_link_query.`id` as auto_link_query_id,
    |    custom_query.`query` as direct_link_query,
    |    coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
    |    custom_link_query.is_child_mandatory,
    |    custom_link_query.attribute_definition_id,
    |    custom_link_query.values_json,
    |    custom_link_query.`query` as custom_link_query,
    |    related_records.last_modified_at,
    |    related_records.created_at,
    |    related_records.modified_by,
    |    related_records.created_by,
    |    
    |    parent_attribute_definition.id as parent_attribute_definition_id,
    |    parent_value.value_ as parent_value,
    |    is_data_refresh_in_process
    |FROM related_records
    |LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
    |    AND related_records.relationship_type = custom_link_query.related_classification_id
    |    AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    |LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    |LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    |LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    |LEFT JOIN domain_item ON related_records.parent_id = domain_item.id
    |    WHERE domain_item.id = ? AND custom_link_query.attribute_definition_id = ?
    |GROUP BY related_records.child_classification_external_id, related_records.external_id
    |ORDER BY CASE WHEN relationship_type = 'PrimaryQuestion' THEN 0 ELSE 1 END
    """.trimMargin(), mapper, 2) {
      // Index 0 is compared with domain_item.id and index 1 with
      // custom_link_query.attribute_definition_id, in SQL text order.
      bindString(0, domain_item_id)
      bindString(1, attribute_definition_id)
    }

    /**
     * The text this query reports when printed, naming its source file and query.
     */
    override fun toString(): String = "DomainItem.sq:findChildrenByDomainItemIdAndAttributeDefinitionId"
  }

  /**
   * Keeps the two strings bound into findChildrenByExternalId on every execution.
   */
  private inner class FindChildrenByExternalIdQuery<out T : Any>(
    public val parent_ids: String,
    public val external_ids: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * These names match the keys used by findPelnetixRelatedChildren and findUnityDomainItems, so
     * the same change notifications reach all three queries.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    /**
     * Removes the listener from the same five keys it was added under.
     */
    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    /**
     * Filters on parent_external_id, external_id and a refresh flag of 0. The flag value is
     * written into the SQL rather than bound, so only two placeholders are declared.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT 
    |    related_records.id,
    |    related_records.domain_item_classification_id,
    |    related_records.related_id, 
    |    related_records.parent_id, 
    |    related_records.child_id, 
    |    related_records.relationship_type, 
    |    related_records.external_id, 
    |    related_records.is_from_parent, 
    |    related_records.parent_external_id, 
    |    related_records.parent_classification_external_id, 
    |    related_records.parent_classification_id, 
    |    related_records.parent_classification_name, 
    |    related_records.child_external_id, 
    |    related_records.child_classification_external_id, 
    |    related_records.child_classification_id, 
    |    related_records.child_classification_name,
    |    related_records.user_id,
    |    related_records.user_name,
    |    custom_link_query.`id` as auto_link_query_id,
    |    custom_query.`query` as direct_link_query,
    |    coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
    |    custom_link_query.is_child_mandatory,
    |    custom_link_query.attribute_definition_id,
    |    custom_link_query.values_json,
    |    custom_link_query.`query` as custom_link_query,
    |    related_records.last_modified_at,
    |    related_records.created_at,
    |    related_records.modified_by,
    |    related_records.created_by,
    |    
    |    parent_attribute_definition.id as parent_attribute_definition_id,
    |    parent_value.value_ as parent_value,
    |    is_data_refresh_in_process
    |FROM related_records
    |LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
    |    AND related_records.relationship_type = custom_link_query.related_classification_id
    |    AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    |LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    |LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    |LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    |WHERE related_records.parent_external_id IN ? AND related_records.external_id IN ?
    |AND related_records.is_data_refresh_in_process = 0
    |GROUP BY related_records.child_classification_external_id, related_records.external_id
    |ORDER BY CASE WHEN relationship_type = 'PrimaryQuestion' THEN 0 ELSE 1 END
    """.trimMargin(), mapper, 2) {
      // Index 0 takes parent_ids, tested against parent_external_id, and index 1 takes
      // external_ids, tested against external_id.
      bindString(0, parent_ids)
      bindString(1, external_ids)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenByExternalId"
  }

  /**
   * Keeps relationship type, direction and parent id for
   * findChildrenWithParentAttributeByDomainItemId.
   */
  private inner class FindChildrenWithParentAttributeByDomainItemIdQuery<out T : Any>(
    public val relationship_type: String,
    public val is_from_parent: Boolean,
    public val domain_item_id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Subscribes under parent_attribute_definition, related_records and parent_value, a different
     * key set from the link-query lookups. A notification sent only for custom_link_query or
     * custom_query therefore does not make this query fetch again.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("parent_attribute_definition", "related_records",
          "parent_value"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("parent_attribute_definition", "related_records",
          "parent_value"), listener = listener)
    }

    /**
     * The child_id IS NULL test keeps only records not yet tied to a child item. The parent is
     * matched by id through related_records.parent_id directly, with no subquery. Three
     * placeholders cover type, direction and parent id.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT 
    |    related_records.id,
    |    related_records.domain_item_classification_id,
    |    related_records.related_id, 
    |    related_records.parent_id, 
    |    related_records.child_id, 
    |    related_records.relationship_type, 
    |    related_records.external_id, 
    |    related_records.is_from_parent, 
    |    related_records.parent_external_id, 
    |    related_records.parent_classification_external_id, 
    |    related_records.parent_classification_id, 
    |    related_records.parent_classification_name, 
    |    related_records.child_external_id, 
    |    related_records.child_classification_external_id, 
    |    related_records.child_classification_id, 
    |    related_records.child_classification_name,
    |    related_records.user_id,
    |    related_records.user_name,
    |    custom_link_query.`id` as auto_link_query_id,
    |    custom_query.`query` as direct_link_query,
    |    coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
    |    custom_link_query.is_child_mandatory,
    |    custom_link_query.attribute_definition_id,
    |    custom_link_query.values_json,
    |    custom_link_query.`query` as custom_link_query,
    |    related_records.last_modified_at,
    |    related_records.created_at,
    |    related_records.modified_by,
    |    related_records.created_by,
    |    
    |    parent_attribute_definition.id as parent_attribute_definition_id,
    |    parent_value.value_ as parent_value,
    |    is_data_refresh_in_process
    |FROM related_records
    |LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
    |    AND related_records.relationship_type = custom_link_query.related_classification_id
    |    AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    |LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    |LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    |LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    |WHERE 
    |    relationship_type = ? AND is_from_parent = ? 
    |    AND related_records.parent_id = ? AND related_records.child_id IS NULL
    |GROUP BY related_records.child_classification_external_id, related_records.external_id
    |ORDER BY CASE WHEN relationship_type = 'PrimaryQuestion' THEN 0 ELSE 1 END
    """.trimMargin(), mapper, 3) {
      // Bound in SQL text order: type at 0, direction at 1, parent id at 2.
      bindString(0, relationship_type)
      bindBoolean(1, is_from_parent)
      bindString(2, domain_item_id)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenWithParentAttributeByDomainItemId"
  }

  /**
   * Keeps relationship type, external id and classification id. The last two are each bound twice,
   * once inside the parent_value definition and once in the domain_item subquery.
   */
  private inner class FindChildrenWithParentAttributeByDomainItemIdAndLinkTypeQuery<out
      T : Any>(
    public val relationship_type: String,
    public val external_id: String,
    public val domain_item_classification_id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    // Subscribes under the same three keys as the other parent-attribute query, so both re-run
    // together on notifications for those keys.
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("parent_attribute_definition", "related_records",
          "parent_value"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("parent_attribute_definition", "related_records",
          "parent_value"), listener = listener)
    }

    // The WITH clause defines parent_attribute_definition and parent_value for this statement
    // only. Inside it those names refer to these definitions, built from attribute_definition,
    // attribute_definition_group and attribute_value. parent_value keeps only values for the given
    // classification and external id that are neither null nor empty. Ordering differs from the
    // other queries: 'BookMarkedFilter' rows get 1 and sort last, and every other type gets 0.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |WITH parent_attribute_definition AS (
    |    SELECT 
    |        attribute_definition.id,
    |        attribute_definition.attribute_definition_description as order_,
    |        related_classification_id as relationship,
    |        attribute_definition_group.template_id as template_id
    |    FROM attribute_definition
    |    LEFT JOIN attribute_definition_group ON attribute_definition_group.id = attribute_definition.attribute_definition_group_id
    |), parent_value AS (
    |    SELECT
    |        parent_attribute_definition.id as attribute_definition_id,
    |        parent_attribute_definition.template_id,
    |        attribute_value.value_
    |    FROM attribute_value
    |    RIGHT JOIN parent_attribute_definition ON attribute_value.attribute_definition_id = parent_attribute_definition.id
    |    WHERE domain_item_classification_id = ? AND external_id = ? AND value_ IS NOT NULL AND value_ != ''
    |)
    |SELECT 
    |    related_records.id,
    |    related_records.domain_item_classification_id,
    |    related_records.related_id, 
    |    related_records.parent_id, 
    |    related_records.child_id, 
    |    related_records.relationship_type, 
    |    related_records.external_id, 
    |    related_records.is_from_parent, 
    |    related_records.parent_external_id, 
    |    related_records.parent_classification_external_id, 
    |    related_records.parent_classification_id, 
    |    related_records.parent_classification_name, 
    |    related_records.child_external_id, 
    |    related_records.child_classification_external_id, 
    |    related_records.child_classification_id, 
    |    related_records.child_classification_name,
    |    related_records.user_id,
    |    related_records.user_name,
    |    custom_link_query.`id` as auto_link_query_id,
    |    custom_query.`query` as direct_link_query,
    |    coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
    |    custom_link_query.is_child_mandatory,
    |    custom_link_query.attribute_definition_id,
    |    custom_link_query.values_json,
    |    custom_link_query.`query` as custom_link_query,
    |    related_records.last_modified_at,
    |    related_records.created_at,
    |    related_records.modified_by,
    |    related_records.created_by,
    |    
    |    parent_attribute_definition.id as parent_attribute_definition_id,
    |    parent_value.value_ as parent_value,
    |    is_data_refresh_in_process
    |FROM related_records
    |LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
    |    AND related_records.relationship_type = custom_link_query.related_classification_id
    |    AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    |LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    |LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    |LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    |WHERE 
    |    relationship_type = ? 
    |    AND related_records.parent_id IN (
    |    SELECT id
    |    FROM domain_item
    |    WHERE domain_item_classification_id = ? AND external_id = ?
    |) AND related_records.child_id IS NULL
    |GROUP BY related_records.child_classification_external_id, related_records.external_id
    |ORDER BY CASE WHEN relationship_type = 'BookMarkedFilter' THEN 1 ELSE 0 END
    """.trimMargin(), mapper, 5) {
      // The parent_value definition comes before the main WHERE in the text, so its two
      // placeholders take indexes 0 and 1, ahead of relationship_type.
      bindString(0, domain_item_classification_id)
      bindString(1, external_id)
      // Index 2 is the relationship type tested in the main WHERE.
      bindString(2, relationship_type)
      // Indexes 3 and 4 repeat the classification id and external id for the domain_item subquery
      // that selects the parent ids.
      bindString(3, domain_item_classification_id)
      bindString(4, external_id)
    }

    override fun toString(): String = "DomainItem.sq:findChildrenWithParentAttributeByDomainItemIdAndLinkType"
  }

  /**
   * Keeps the Long classification id and the collection of parent ids. The collection's size
   * decides how many placeholders the SQL gets on each execution.
   */
  private inner class FindUnityDomainItemsQuery<out T : Any>(
    public val domain_item_classification_id: Long,
    public val parent_ids: Collection<String>,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Subscribes under the same five keys as findPelnetixRelatedChildren and
     * findChildrenByExternalId.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    /**
     * Builds the SQL text on each execution, because the length of the IN list depends on
     * parent_ids.size at that moment.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // createArguments yields a parenthesized list of question marks, one per element, for
      // example "(?,?,?)" for three ids.
      val parent_idsIndexes = createArguments(count = parent_ids.size)
      // The declared parameter count is the number of ids plus one, so for three ids the driver
      // expects four bindings.
      return driver.executeQuery(null, """
      |SELECT 
      |    related_records.id,
      |    related_records.domain_item_classification_id,
      |    related_records.related_id, 
      |    related_records.parent_id, 
      |    related_records.child_id, 
      |    related_records.relationship_type, 
      |    related_records.external_id, 
      |    related_records.is_from_parent, 
      |    related_records.parent_external_id, 
      |    related_records.parent_classification_external_id, 
      |    related_records.parent_classification_id, 
      |    related_records.parent_classification_name, 
      |    related_records.child_external_id, 
      |    related_records.child_classification_external_id, 
      |    related_records.child_classification_id, 
      |    related_records.child_classification_name,
      |    related_records.user_id,
      |    related_records.user_name,
      |    custom_link_query.`id` as auto_link_query_id,
      |    custom_query.`query` as direct_link_query,
      |    coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
      |    custom_link_query.is_child_mandatory,
      |    custom_link_query.attribute_definition_id,
      |    custom_link_query.values_json,
      |    custom_link_query.`query` as custom_link_query,
      |    related_records.last_modified_at,
      |    related_records.created_at,
      |    related_records.modified_by,
      |    related_records.created_by,
      |    
      |    parent_attribute_definition.id as parent_attribute_definition_id,
      |    parent_value.value_ as parent_value,
      |    is_data_refresh_in_process
      |FROM related_records
      |LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
      |    AND related_records.relationship_type = custom_link_query.related_classification_id 
      |    AND related_records.child_classification_external_id = custom_link_query.child_classification_id
      |LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
      |LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
      |LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
      |WHERE related_records.parent_id IN $parent_idsIndexes AND related_records.child_classification_external_id = ?
      |GROUP BY related_records.child_classification_external_id, related_records.external_id
      """.trimMargin(), mapper, 1 + parent_ids.size) {
        // Binds the parent ids at indexes 0 through size - 1, in the collection's iteration order,
        // to match the placeholders of the IN list.
        val parent_idsIterator = parent_ids.iterator()
        var parent_idsIndex = 0
        while (parent_idsIterator.hasNext()) {
          bindString(parent_idsIndex, parent_idsIterator.next())
          parent_idsIndex++
        }
        // The final placeholder, compared with related_records.child_classification_external_id,
        // receives domain_item_classification_id at index parent_ids.size. With three ids, that is
        // index 3.
        bindLong(parent_ids.size, domain_item_classification_id)
      }
    }

    override fun toString(): String = "DomainItem.sq:findUnityDomainItems"
  }

  /**
   * Keeps the item id and classification id matched by checkIfDomainItemExists.
   */
  private inner class CheckIfDomainItemExistsQuery<out T : Any>(
    public val domain_item_id: String,
    public val domain_item_classification_id: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Subscribes only under domain_item, the single table this query reads.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("domain_item"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("domain_item"), listener = listener)
    }

    /**
     * Both tests use LIKE, so '%' and '_' in the arguments act as wildcards, and SQLite's default
     * LIKE matches ASCII letters regardless of case. The interpolated ${" "} puts a single space
     * after the id expression in the SQL text. EXISTS stops at the first matching row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT EXISTS(
    |        SELECT 1 
    |        FROM domain_item 
    |        WHERE cast(id as String) ${" "}
    |        LIKE ?                                       
    |            AND domain_item_classification_id LIKE ?
    |      )
    """.trimMargin(), mapper, 2) {
      // Index 0 is the item id compared with the cast form of id, and index 1 is the
      // classification id.
      bindString(0, domain_item_id)
      bindString(1, domain_item_classification_id)
    }

    override fun toString(): String = "DomainItem.sq:checkIfDomainItemExists"
  }

  /**
   * Keeps the two strings bound into findByExternalIdAndDomainItemClassificationId.
   */
  private inner class FindByExternalIdAndDomainItemClassificationIdQuery<out T : Any>(
    public val parent_ids: String,
    public val external_ids: String,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Subscribes under the same five keys as the other lookups built on related_records and the
     * link-query joins.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener(*arrayOf("related_records", "custom_link_query", "custom_query",
          "direct_link_query", "one_level_up_direct_link_query"), listener = listener)
    }

    /**
     * The select list, joins, grouping and ordering match FindChildrenByExternalIdQuery, but there
     * is no refresh-flag filter. The deeper indentation inside the string only changes the
     * whitespace sent to SQLite, not the result.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT 
    |                related_records.id,
    |                related_records.domain_item_classification_id,
    |                related_records.related_id, 
    |                related_records.parent_id, 
    |                related_records.child_id, 
    |                related_records.relationship_type, 
    |                related_records.external_id, 
    |                related_records.is_from_parent, 
    |                related_records.parent_external_id, 
    |                related_records.parent_classification_external_id, 
    |                related_records.parent_classification_id, 
    |                related_records.parent_classification_name, 
    |                related_records.child_external_id, 
    |                related_records.child_classification_external_id, 
    |                related_records.child_classification_id, 
    |                related_records.child_classification_name,
    |                related_records.user_id,
    |                related_records.user_name,
    |                custom_link_query.`id` as auto_link_query_id,
    |                custom_query.`query` as direct_link_query,
    |                coalesce(custom_query.one_level_up_direct_query, custom_query.`query`) as one_level_up_direct_link_query,
    |                custom_link_query.is_child_mandatory,
    |                custom_link_query.attribute_definition_id,
    |                custom_link_query.values_json,
    |                custom_link_query.`query` as custom_link_query,
    |                related_records.last_modified_at,
    |                related_records.created_at,
    |                related_records.modified_by,
    |                related_records.created_by,
    |                
    |                parent_attribute_definition.id as parent_attribute_definition_id,
    |                parent_value.value_ as parent_value,
    |                is_data_refresh_in_process
    |            FROM related_records
    |            LEFT JOIN custom_link_query ON related_records.domain_item_classification_id = custom_link_query.domain_item_classification_id 
    |                AND related_records.relationship_type = custom_link_query.related_classification_id
    |                AND related_records.child_classification_external_id = custom_link_query.child_classification_id
    |            LEFT JOIN custom_query ON custom_link_query.`query_id` = custom_query.`id`
    |            LEFT JOIN parent_attribute_definition ON related_records.relationship_type = parent_attribute_definition.relationship
    |            LEFT JOIN parent_value ON parent_value.attribute_definition_id = parent_attribute_definition.id
    |            WHERE related_records.parent_external_id IN ? AND related_records.external_id IN ?
    |            GROUP BY related_records.child_classification_external_id, related_records.external_id
    |            ORDER BY CASE WHEN relationship_type = 'PrimaryQuestion' THEN 0 ELSE 1 END
    """.trimMargin(), mapper, 2) {
      // Index 0 binds parent_ids for the parent_external_id test and index 1 binds external_ids
      // for the external_id test.
      bindString(0, parent_ids)
      bindString(1, external_ids)
    }

    override fun toString(): String = "DomainItem.sq:findByExternalIdAndDomainItemClassificationId"
  }
}
