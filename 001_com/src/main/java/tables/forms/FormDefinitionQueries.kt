/*
 * Reads and writes rows of the FormDefinition table through a SqlDriver. Each read comes in two
 * forms: a generic one that passes the 23 column values of every row to a caller-supplied mapper,
 * and a convenience one that builds FormDefinition directly, narrowing geometryType from Long to
 * Int. selectAll uses a plain Query with fixed SQL, while getById and findByDomainItemTypeId use
 * inner Query subclasses that hold the bound argument and register listeners on the tables their
 * SQL reads. Every write runs its statement and then calls notifyQueries with the same identifier,
 * emitting only "FormDefinition", so live queries listening on that table re-run.
 */
package tables.forms

import androidx.compose.runtime.internal.StabilityInferred
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies the driver field used by every statement here and the
 * notifyQueries call that each write makes after it executes.
 */
@StabilityInferred(parameters = 1)
public class FormDefinitionQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Columns are read by position from SELECT *, so indices 0 to 22 must follow the table's column
   * order. Adding or reordering columns shifts every later index. Columns 0 and 1 are read with
   * !!, so a NULL _id or description throws NullPointerException.
   */
  public fun <T : Any> selectAll(mapper: (
    _id: String,
    description: String,
    maplayer_id: String?,
    postload: String?,
    presave: String?,
    cloneable: Long?,
    onattributechanged: String?,
    name: String?,
    datadeletable: Long?,
    externalid: String?,
    form_type: String?,
    card_config: String?,
    sort_config: String?,
    filter_config: String?,
    attachment_config: String?,
    scoring_enabled: Long?,
    bulk_data: Long?,
    tilt_tolerance: String?,
    accuracy_tolerance: String?,
    disable_digitization: Long?,
    display_attribute: String?,
    geometryType: Long?,
    version: Long?,
  ) -> T): Query<T> = Query(-1519286772, arrayOf("FormDefinition"), driver, "FormDefinition.sq",
      "selectAll", """
      |SELECT *
      |FROM FormDefinition
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getLong(21),
      cursor.getLong(22)
    )
  }

  /**
   * Maps each row straight into FormDefinition. geometryType?.toInt() keeps null as null and turns
   * 3L into 3; a Long outside Int range would keep only its low 32 bits.
   */
  public fun selectAll(): Query<FormDefinition> = selectAll {
      _id, description, maplayer_id, postload, presave, cloneable, onattributechanged, name,
      datadeletable, externalid, form_type, card_config, sort_config, filter_config,
      attachment_config, scoring_enabled, bulk_data, tilt_tolerance, accuracy_tolerance,
      disable_digitization, display_attribute, geometryType, version ->
    FormDefinition(
      _id,
      description,
      maplayer_id,
      postload,
      presave,
      cloneable,
      onattributechanged,
      name,
      datadeletable,
      externalid,
      form_type,
      card_config,
      sort_config,
      filter_config,
      attachment_config,
      scoring_enabled,
      bulk_data,
      tilt_tolerance,
      accuracy_tolerance,
      disable_digitization,
      display_attribute,
      geometryType?.toInt(),
      version
    )
  }

  /**
   * Uses the same positional column mapping as selectAll, but the SQL and the binding of
   * formDefinitionId live in GetByIdQuery. An id with no matching row gives an empty result, not
   * an error.
   */
  public fun <T : Any> getById(formDefinitionId: String, mapper: (
    _id: String,
    description: String,
    maplayer_id: String?,
    postload: String?,
    presave: String?,
    cloneable: Long?,
    onattributechanged: String?,
    name: String?,
    datadeletable: Long?,
    externalid: String?,
    form_type: String?,
    card_config: String?,
    sort_config: String?,
    filter_config: String?,
    attachment_config: String?,
    scoring_enabled: Long?,
    bulk_data: Long?,
    tilt_tolerance: String?,
    accuracy_tolerance: String?,
    disable_digitization: Long?,
    display_attribute: String?,
    geometryType: Long?,
    version: Long?,
  ) -> T): Query<T> = GetByIdQuery(formDefinitionId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getLong(21),
      cursor.getLong(22)
    )
  }

  /**
   * Same FormDefinition mapping as the convenience selectAll, applied to the single-id lookup.
   */
  public fun getById(formDefinitionId: String): Query<FormDefinition> = getById(formDefinitionId) {
      _id, description, maplayer_id, postload, presave, cloneable, onattributechanged, name,
      datadeletable, externalid, form_type, card_config, sort_config, filter_config,
      attachment_config, scoring_enabled, bulk_data, tilt_tolerance, accuracy_tolerance,
      disable_digitization, display_attribute, geometryType, version ->
    FormDefinition(
      _id,
      description,
      maplayer_id,
      postload,
      presave,
      cloneable,
      onattributechanged,
      name,
      datadeletable,
      externalid,
      form_type,
      card_config,
      sort_config,
      filter_config,
      attachment_config,
      scoring_enabled,
      bulk_data,
      tilt_tolerance,
      accuracy_tolerance,
      disable_digitization,
      display_attribute,
      geometryType?.toInt(),
      version
    )
  }

  /**
   * Resolves which form applies to one DomainItemType, with the lookup rules in
   * FindByDomainItemTypeIdQuery. The cursor-to-mapper lambda is identical to the other two reads,
   * so a column change must be made in all three.
   */
  public fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (
    _id: String,
    description: String,
    maplayer_id: String?,
    postload: String?,
    presave: String?,
    cloneable: Long?,
    onattributechanged: String?,
    name: String?,
    datadeletable: Long?,
    externalid: String?,
    form_type: String?,
    card_config: String?,
    sort_config: String?,
    filter_config: String?,
    attachment_config: String?,
    scoring_enabled: Long?,
    bulk_data: Long?,
    tilt_tolerance: String?,
    accuracy_tolerance: String?,
    disable_digitization: Long?,
    display_attribute: String?,
    geometryType: Long?,
    version: Long?,
  ) -> T): Query<T> = FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getLong(8),
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getLong(15),
      cursor.getLong(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getLong(19),
      cursor.getString(20),
      cursor.getLong(21),
      cursor.getLong(22)
    )
  }

  /**
   * Builds FormDefinition from the resolved row, narrowing geometryType to Int as the other
   * convenience reads do.
   */
  public fun findByDomainItemTypeId(domainItemTypeId: String): Query<FormDefinition> =
      findByDomainItemTypeId(domainItemTypeId) {
      _id, description, maplayer_id, postload, presave, cloneable, onattributechanged, name,
      datadeletable, externalid, form_type, card_config, sort_config, filter_config,
      attachment_config, scoring_enabled, bulk_data, tilt_tolerance, accuracy_tolerance,
      disable_digitization, display_attribute, geometryType, version ->
    FormDefinition(
      _id,
      description,
      maplayer_id,
      postload,
      presave,
      cloneable,
      onattributechanged,
      name,
      datadeletable,
      externalid,
      form_type,
      card_config,
      sort_config,
      filter_config,
      attachment_config,
      scoring_enabled,
      bulk_data,
      tilt_tolerance,
      accuracy_tolerance,
      disable_digitization,
      display_attribute,
      geometryType?.toInt(),
      version
    )
  }

  /**
   * Null fields of the FormDefinition are bound as SQL NULL through the nullable bind calls. The
   * statement has no conflict clause, so whether a repeated _id fails depends on the table's
   * constraints.
   */
  public fun insertInto(FormDefinition: FormDefinition) {
    // The 23 placeholders are bound by zero-based index in the order of the column list. A column
    // added to the list needs a placeholder, a matching bind and a higher count.
    driver.execute(-1525854574, """
        |INSERT INTO FormDefinition(_id, description, maplayer_id, postload, presave, cloneable, onattributechanged, name,datadeletable,externalid,form_type,
        |card_config,sort_config,filter_config,attachment_config,scoring_enabled,bulk_data,tilt_tolerance,accuracy_tolerance,disable_digitization,display_attribute,geometryType,version)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 23) {
          bindString(0, FormDefinition._id)
          bindString(1, FormDefinition.description)
          bindString(2, FormDefinition.maplayer_id)
          bindString(3, FormDefinition.postload)
          bindString(4, FormDefinition.presave)
          bindLong(5, FormDefinition.cloneable)
          bindString(6, FormDefinition.onattributechanged)
          bindString(7, FormDefinition.name)
          bindLong(8, FormDefinition.datadeletable)
          bindString(9, FormDefinition.externalid)
          bindString(10, FormDefinition.form_type)
          bindString(11, FormDefinition.card_config)
          bindString(12, FormDefinition.sort_config)
          bindString(13, FormDefinition.filter_config)
          bindString(14, FormDefinition.attachment_config)
          bindLong(15, FormDefinition.scoring_enabled)
          bindLong(16, FormDefinition.bulk_data)
          bindString(17, FormDefinition.tilt_tolerance)
          bindString(18, FormDefinition.accuracy_tolerance)
          bindLong(19, FormDefinition.disable_digitization)
          bindString(20, FormDefinition.display_attribute)
          // Widens the Int back to Long, the reverse of the toInt used when reading; 3 becomes 3L
          // and null stays null.
          bindLong(21, FormDefinition.geometryType?.toLong())
          bindLong(22, FormDefinition.version)
        }
    // Runs only after the insert has executed, so listeners re-query data that already contains
    // the new row.
    notifyQueries(-1525854574) { emit ->
      emit("FormDefinition")
    }
  }

  /**
   * Removes the row whose _id matches. If nothing matches, the statement still succeeds and
   * listeners are still notified.
   */
  public fun deleteById(formDefinitionId: String) {
    driver.execute(-727630346, """
        |DELETE FROM FormDefinition
        |WHERE _id = ?
        """.trimMargin(), 1) {
          bindString(0, formDefinitionId)
        }
    notifyQueries(-727630346) { emit ->
      emit("FormDefinition")
    }
  }

  public fun deleteByDomainItemClassificationId(domainItemClassificationId: String) {
    // Deletes only forms that DomainItemType rows of this classification name in their own
    // formdefinition column. A form linked only through DomainItemClassification.formDefinition is
    // kept, and the DomainItemType rows themselves are left in place.
    driver.execute(-296868973, """
        |DELETE FROM FormDefinition
        |WHERE _id IN (SELECT formdefinition FROM DomainItemType WHERE domain_item_classification_id = ?)
        """.trimMargin(), 1) {
          bindString(0, domainItemClassificationId)
        }
    // Emits only "FormDefinition", so queries listening solely on DomainItemType or
    // DomainItemClassification are not re-run by this delete.
    notifyQueries(-296868973) { emit ->
      emit("FormDefinition")
    }
  }

  /**
   * Keeps formDefinitionId so that every re-execution after a change notification binds the same
   * id. Its result depends only on the FormDefinition table, so that is the only table it listens
   * on.
   */
  private inner class GetByIdQuery<out T : Any>(
    public val formDefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("FormDefinition", listener = listener)
    }

    /**
     * Must name the same table as addListener, or a removed listener would stay registered.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("FormDefinition", listener = listener)
    }

    /**
     * The identifier 98862351 is passed to the driver together with the SQL and must stay distinct
     * from the identifiers of the other statements. The single placeholder is bound at index 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(98862351, """
    |SELECT *
    |FROM FormDefinition
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, formDefinitionId)
    }

    override fun toString(): String = "FormDefinition.sq:getById"
  }

  /**
   * Holds domainItemTypeId for re-execution. It listens on all three tables its SQL reads, because
   * a change to a type's or classification's form link can change which form is returned.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    public val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers the listener once under three table names. Notifications only arrive for names
     * some write emits, and the writes here emit only "FormDefinition".
     */
    override fun addListener(listener: Listener) {
      driver.addListener("FormDefinition", "DomainItemType", "DomainItemClassification",
          listener = listener)
    }

    /**
     * Removes the listener from the same three tables, in the same order as addListener.
     */
    override fun removeListener(listener: Listener) {
      driver.removeListener("FormDefinition", "DomainItemType", "DomainItemClassification",
          listener = listener)
    }

    /**
     * The CASE prefers the type's own formdefinition and falls back to the classification's.
     * Example: type T has formdefinition NULL and its classification has formDefinition F, so F's
     * row is returned; if T named A, A is returned even when the classification names B. The INNER
     * JOIN means a type without a matching classification row yields nothing, and if both links
     * are NULL, IN (NULL) matches no row.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-909747403, """
    |SELECT *
    |FROM FormDefinition fd
    |WHERE _id IN (
    |   SELECT CASE
    |      WHEN dit.formdefinition IS NULL THEN dic.formDefinition ELSE dit.formdefinition END formDefinitionId
    |   FROM DomainItemType dit
    |   INNER JOIN DomainItemClassification dic
    |     ON dit.domain_item_classification_id = dic.id
    |    WHERE dit._id = ?
    |)
    """.trimMargin(), mapper, 1) {
      // The same value is bound on every execution, because the id was captured when the query
      // object was created.
      bindString(0, domainItemTypeId)
    }

    /**
     * The label combines the .sq file name and the query name, matching the strings selectAll
     * passes to its Query.
     */
    override fun toString(): String = "FormDefinition.sq:findByDomainItemTypeId"
  }
}
