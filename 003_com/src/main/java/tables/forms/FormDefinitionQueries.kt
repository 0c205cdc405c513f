/*
 * Reads and writes rows of the FormDefinition table through an SQLDelight SqlDriver, turning each
 * 23-column result row into either a FormDefinition or any value a caller's mapper builds. Every
 * read comes in two forms: a generic one that takes a mapper over the 23 columns, and a
 * convenience one that passes the FormDefinition constructor as that mapper. The lookups by domain
 * item type or by classification resolve a form through DomainItemType and
 * DomainItemClassification, preferring the type's own form over the classification's. Each write
 * runs one statement and then notifies listeners of FormDefinition, so live queries re-run;
 * geometryType passes through the shared adapter in both directions.
 */
package tables.forms

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The adapter is the only conversion hook: it turns the stored geometryType Long into an Int on
 * read and back on insert, while every other column is bound and read as its raw String or Long.
 * TransacterImpl supplies the driver, transactions and the notifyQueries call used by the write
 * methods.
 */
class FormDefinitionQueries(
    driver: SqlDriver,
    private val FormDefinitionAdapter: FormDefinition.Adapter,
): TransacterImpl(driver) {
  /**
   * Builds a query over every row, with no filter or ordering, through the library's Query
   * factory, which listens only on FormDefinition. The cursor lambda reads columns by position, so
   * its index order must match the SELECT list exactly. _id and description are asserted non-null,
   * so a NULL in either throws, while the other columns pass through as nullable.
   */
  fun <T : Any> selectAll(mapper: (_id: String, description: String, maplayer_id:
      String?, postload: String?, presave: String?, cloneable: Long?, onattributechanged: String?,
      name: String?, datadeletable: Long?, externalid: String?, form_type: String?, card_config:
      String?, sort_config: String?, filter_config: String?, attachment_config: String?,
      scoring_enabled: Long?, bulk_data: Long?, tilt_tolerance: String?, accuracy_tolerance:
      String?, disable_digitization: Long?, display_attribute: String?, geometryType:
      Int?, version: Long?) -> T): Query<T> = Query(-1519286772, arrayOf("FormDefinition"),
      driver, "FormDefinition.sq", "selectAll", """
  |SELECT FormDefinition._id, FormDefinition.description, FormDefinition.maplayer_id, FormDefinition.postload, FormDefinition.presave, FormDefinition.cloneable, FormDefinition.onattributechanged, FormDefinition.name, FormDefinition.datadeletable, FormDefinition.externalid, FormDefinition.form_type, FormDefinition.card_config, FormDefinition.sort_config, FormDefinition.filter_config, FormDefinition.attachment_config, FormDefinition.scoring_enabled, FormDefinition.bulk_data, FormDefinition.tilt_tolerance, FormDefinition.accuracy_tolerance, FormDefinition.disable_digitization, FormDefinition.display_attribute, FormDefinition.geometryType, FormDefinition.version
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
      cursor.getLong(21)?.let {
        // Runs only when the column is non-null; a NULL geometryType reaches the mapper as null
        // without touching the adapter.
        FormDefinitionAdapter.geometryTypeAdapter.decode(it)
      },
      cursor.getLong(22)
    )
  }

  /**
   * Passes the FormDefinition constructor as the mapper, so the argument order here must match
   * both the generic mapper's parameters and the constructor's.
   */
  fun selectAll(): Query<FormDefinition> = selectAll { _id, description, maplayer_id,
      postload, presave, cloneable, onattributechanged, name, datadeletable, externalid, form_type,
      card_config, sort_config, filter_config, attachment_config, scoring_enabled, bulk_data,
      tilt_tolerance, accuracy_tolerance, disable_digitization, display_attribute, geometryType,
      version ->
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
      geometryType,
      version
    )
  }

  /**
   * Uses the same 23-column mapping as selectAll, but the SQL and the binding live in
   * GetByIdQuery. When no row has that exact _id, the query yields no rows rather than failing.
   */
  fun <T : Any> getById(formDefinitionId: String, mapper: (_id: String, description:
      String, maplayer_id: String?, postload: String?, presave: String?, cloneable: Long?,
      onattributechanged: String?, name: String?, datadeletable: Long?, externalid: String?,
      form_type: String?, card_config: String?, sort_config: String?, filter_config: String?,
      attachment_config: String?, scoring_enabled: Long?, bulk_data: Long?, tilt_tolerance:
      String?, accuracy_tolerance: String?, disable_digitization: Long?, display_attribute: String?,
      geometryType: Int?, version: Long?) -> T): Query<T> = GetByIdQuery(formDefinitionId)
      { cursor ->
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
      cursor.getLong(21)?.let {
        FormDefinitionAdapter.geometryTypeAdapter.decode(it)
      },
      cursor.getLong(22)
    )
  }

  /**
   * Returns a Query, not a row: nothing is read until the caller executes it, and executing it
   * again after a notification re-reads the table.
   */
  fun getById(formDefinitionId: String): Query<FormDefinition> =
      getById(formDefinitionId) { _id, description, maplayer_id, postload, presave, cloneable,
      onattributechanged, name, datadeletable, externalid, form_type, card_config, sort_config,
      filter_config, attachment_config, scoring_enabled, bulk_data, tilt_tolerance,
      accuracy_tolerance, disable_digitization, display_attribute, geometryType, version ->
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
      geometryType,
      version
    )
  }

  /**
   * Find the form associated with this domain item type, either directly or inherited
   * via its classification.
   */
  fun <T : Any> findByDomainItemTypeId(domainItemTypeId: String, mapper: (_id: String,
      description: String, maplayer_id: String?, postload: String?, presave: String?, cloneable:
      Long?, onattributechanged: String?, name: String?, datadeletable: Long?, externalid: String?,
      form_type: String?, card_config: String?, sort_config: String?, filter_config: String?,
      attachment_config: String?, scoring_enabled: Long?, bulk_data: Long?, tilt_tolerance:
      String?, accuracy_tolerance: String?, disable_digitization: Long?, display_attribute: String?,
      geometryType: Int?, version: Long?) -> T): Query<T> =
      FindByDomainItemTypeIdQuery(domainItemTypeId) { cursor ->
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
      cursor.getLong(21)?.let {
        FormDefinitionAdapter.geometryTypeAdapter.decode(it)
      },
      cursor.getLong(22)
    )
  }

  /**
   * Find the form associated with this domain item type, either directly or inherited
   * via its classification.
   */
  fun findByDomainItemTypeId(domainItemTypeId: String): Query<FormDefinition> =
      findByDomainItemTypeId(domainItemTypeId) { _id, description, maplayer_id, postload, presave,
      cloneable, onattributechanged, name, datadeletable, externalid, form_type, card_config,
      sort_config, filter_config, attachment_config, scoring_enabled, bulk_data, tilt_tolerance,
      accuracy_tolerance, disable_digitization, display_attribute, geometryType, version ->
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
      geometryType,
      version
    )
  }

  /**
   * Find the forms of all domain item types in this classification. A type without a form
   * of its own gets the form attached to the classification.
   */
  fun <T : Any> findByDomainItemClassificationId(domainItemClassificationId: String,
      mapper: (_id: String, description: String, maplayer_id: String?, postload: String?,
      presave: String?, cloneable: Long?, onattributechanged: String?, name: String?, datadeletable:
      Long?, externalid: String?, form_type: String?, card_config: String?, sort_config: String?,
      filter_config: String?, attachment_config: String?, scoring_enabled: Long?, bulk_data: Long?,
      tilt_tolerance: String?, accuracy_tolerance: String?, disable_digitization: Long?,
      display_attribute: String?, geometryType: Int?, version: Long?) -> T): Query<T> =
      FindByDomainItemClassificationIdQuery(domainItemClassificationId) { cursor ->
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
      cursor.getLong(21)?.let {
        FormDefinitionAdapter.geometryTypeAdapter.decode(it)
      },
      cursor.getLong(22)
    )
  }

  /**
   * Find the forms of all domain item types in this classification. A type without a form
   * of its own gets the form attached to the classification.
   */
  fun findByDomainItemClassificationId(domainItemClassificationId: String):
      Query<FormDefinition> =
      findByDomainItemClassificationId(domainItemClassificationId) { _id, description, maplayer_id,
      postload, presave, cloneable, onattributechanged, name, datadeletable, externalid, form_type,
      card_config, sort_config, filter_config, attachment_config, scoring_enabled, bulk_data,
      tilt_tolerance, accuracy_tolerance, disable_digitization, display_attribute, geometryType,
      version ->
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
      geometryType,
      version
    )
  }

  /**
   * Inserts one row built from every field of the argument. The parameter shares its name with the
   * type, so inside this body FormDefinition means the argument. The 23 placeholders are bound by
   * zero-based index in the same order as the column list, so adding a column means changing the
   * column list, the VALUES list, the count argument 23 and the binds together.
   */
  fun insertInto(FormDefinition: FormDefinition): QueryResult<Long> {
    // The result holds the driver's affected-row count. It is captured before listeners are
    // notified and returned unchanged.
    val result = driver.execute(-1525854574, """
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
      // Encodes the Int through the adapter only when it is present; a null geometryType binds SQL
      // NULL.
      bindLong(21, FormDefinition.geometryType?.let { FormDefinitionAdapter.geometryTypeAdapter.encode(it) })
      bindLong(22, FormDefinition.version)
    }
    // Notification comes after execute, so re-run queries see the new row. Inside a transaction,
    // TransacterImpl holds the notification until the transaction finishes.
    notifyQueries(-1525854574) { emit ->
      emit("FormDefinition")
    }
    return result
  }

  /**
   * Deletes only the row whose _id equals the argument. An unknown id deletes nothing but still
   * notifies listeners.
   */
  fun deleteById(formDefinitionId: String): QueryResult<Long> {
    val result = driver.execute(-727630346, """
    |DELETE FROM FormDefinition
    |WHERE _id = ?
    """.trimMargin(), 1) {
      bindString(0, formDefinitionId)
    }
    notifyQueries(-727630346) { emit ->
      emit("FormDefinition")
    }
    return result
  }

  /**
   * Deletes the forms attached to the domain item types of the given classification.
   */
  fun deleteByDomainItemClassificationId(domainItemClassificationId: String): QueryResult<Long> {
    // Only forms referenced by DomainItemType.formdefinition are removed, and the form attached to
    // the classification itself stays. Types with a NULL formdefinition contribute NULL, which
    // matches no _id. A form that is shared with a type of another classification is removed too.
    // For example, types with forms A, NULL and B delete A and B.
    val result = driver.execute(-296868973, """
    |DELETE FROM FormDefinition
    |WHERE _id IN (SELECT formdefinition FROM DomainItemType WHERE domain_item_classification_id = ?)
    """.trimMargin(), 1) {
      bindString(0, domainItemClassificationId)
    }
    notifyQueries(-296868973) { emit ->
      emit("FormDefinition")
    }
    return result
  }

  /**
   * Clears postload, presave and onattributechanged scripts from the forms attached to the
   * domain item types of the given classification.
   */
  fun clearScriptsByClassificationId(classificationId: String): QueryResult<Long> {
    // Targets the same set of forms as deleteByDomainItemClassificationId but keeps the rows,
    // nulling only the three script columns. Rows whose scripts are already NULL still count as
    // matched in the result.
    val result = driver.execute(2086480588, """
    |UPDATE FormDefinition
    |SET postload = NULL, presave = NULL, onattributechanged = NULL
    |WHERE _id IN (SELECT formdefinition FROM DomainItemType WHERE domain_item_classification_id = ?)
    """.trimMargin(), 1) {
      bindString(0, classificationId)
    }
    // Only FormDefinition is emitted. That re-runs every query listening on that table, including
    // the two lookup queries that also listen on DomainItemType and DomainItemClassification.
    notifyQueries(2086480588) { emit ->
      emit("FormDefinition")
    }
    return result
  }

  /**
   * Query subclass that keeps the id so each execution rebinds it. Listeners attach to
   * FormDefinition only, because its SQL reads no other table.
   */
  private inner class GetByIdQuery<out T : Any>(
    val formDefinitionId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registered on the driver by table name, so the listener fires whenever notifyQueries emits
     * FormDefinition.
     */
    override fun addListener(listener: Query.Listener) {
      driver.addListener("FormDefinition", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("FormDefinition", listener = listener)
    }

    /**
     * Runs the filtered SELECT with the same column list as selectAll, so the shared cursor
     * mapping reads the same positions. The 1 is the number of parameters bound below.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(98862351, """
    |SELECT FormDefinition._id, FormDefinition.description, FormDefinition.maplayer_id, FormDefinition.postload, FormDefinition.presave, FormDefinition.cloneable, FormDefinition.onattributechanged, FormDefinition.name, FormDefinition.datadeletable, FormDefinition.externalid, FormDefinition.form_type, FormDefinition.card_config, FormDefinition.sort_config, FormDefinition.filter_config, FormDefinition.attachment_config, FormDefinition.scoring_enabled, FormDefinition.bulk_data, FormDefinition.tilt_tolerance, FormDefinition.accuracy_tolerance, FormDefinition.disable_digitization, FormDefinition.display_attribute, FormDefinition.geometryType, FormDefinition.version
    |FROM FormDefinition
    |WHERE _id = ?
    """.trimMargin(), mapper, 1) {
      bindString(0, formDefinitionId)
    }

    /**
     * Label used when the query is printed, naming the source file and the query.
     */
    override fun toString(): String = "FormDefinition.sq:getById"
  }

  /**
   * Listens on all three tables that the SQL reads, so a change to a type's or a classification's
   * form link re-runs it, provided that change is notified for those tables.
   */
  private inner class FindByDomainItemTypeIdQuery<out T : Any>(
    val domainItemTypeId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("FormDefinition", "DomainItemType", "DomainItemClassification", listener =
          listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("FormDefinition", "DomainItemType", "DomainItemClassification",
          listener = listener)
    }

    /**
     * The subquery picks, for the one type row, its own formdefinition when set and otherwise its
     * classification's formDefinition; the outer query then returns that form. For example, a type
     * with formdefinition NULL in a classification whose formDefinition is F1 yields F1, and a
     * type with formdefinition F2 yields F2. The INNER JOIN means a type without a matching
     * classification row yields nothing. If both links are NULL, the IN list holds only NULL and
     * no row comes back.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-909747403, """
    |SELECT fd._id, fd.description, fd.maplayer_id, fd.postload, fd.presave, fd.cloneable, fd.onattributechanged, fd.name, fd.datadeletable, fd.externalid, fd.form_type, fd.card_config, fd.sort_config, fd.filter_config, fd.attachment_config, fd.scoring_enabled, fd.bulk_data, fd.tilt_tolerance, fd.accuracy_tolerance, fd.disable_digitization, fd.display_attribute, fd.geometryType, fd.version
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
      bindString(0, domainItemTypeId)
    }

    override fun toString(): String = "FormDefinition.sq:findByDomainItemTypeId"
  }

  /**
   * Applies the same resolution as FindByDomainItemTypeIdQuery to every type whose classification
   * id matches, and listens on the same three tables.
   */
  private inner class FindByDomainItemClassificationIdQuery<out T : Any>(
    val domainItemClassificationId: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("FormDefinition", "DomainItemType", "DomainItemClassification", listener =
          listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("FormDefinition", "DomainItemType", "DomainItemClassification",
          listener = listener)
    }

    /**
     * Each type contributes one resolved id, and IN collapses duplicates, so a form comes back
     * once however many types use it. For example, types with their own forms A and B, plus one
     * type without a form in a classification whose form is C, return A, B and C. A classification
     * with no types returns nothing, even when it has a form.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-2119109407, """
    |SELECT fd._id, fd.description, fd.maplayer_id, fd.postload, fd.presave, fd.cloneable, fd.onattributechanged, fd.name, fd.datadeletable, fd.externalid, fd.form_type, fd.card_config, fd.sort_config, fd.filter_config, fd.attachment_config, fd.scoring_enabled, fd.bulk_data, fd.tilt_tolerance, fd.accuracy_tolerance, fd.disable_digitization, fd.display_attribute, fd.geometryType, fd.version
    |FROM FormDefinition fd
    |WHERE _id IN (
    |   SELECT CASE
    |      WHEN dit.formdefinition IS NULL THEN dic.formDefinition ELSE dit.formdefinition END formDefinitionId
    |   FROM DomainItemType dit
    |   INNER JOIN DomainItemClassification dic
    |     ON dit.domain_item_classification_id = dic.id
    |    WHERE dic.id = ?
    |)
    """.trimMargin(), mapper, 1) {
      // Binds the single placeholder, which filters on dic.id, the classification's own id.
      bindString(0, domainItemClassificationId)
    }

    override fun toString(): String = "FormDefinition.sq:findByDomainItemClassificationId"
  }
}
