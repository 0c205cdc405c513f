/*
 * Reads and writes rules that link a domain item type, a user-action flag and optionally one
 * status to a form definition. Inserts and deletes notify listeners of the rule table. The form
 * lookup listens on that table and on FormDefinition, so it re-runs after either changes. The
 * lookup prefers a status-specific rule over a status-less fallback for the same type and flag.
 */
package tables.workflow

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import tables.forms.FormDefinition

/**
 * Runs every statement through the given driver, and TransacterImpl lets callers group these calls
 * in one transaction.
 */
public class FormDefinitionDomainItemStatusTypeQueries(
  driver: SqlDriver
) : TransacterImpl(driver) {
  /**
   * Deletes only rows matching all three keys. A null status removes the fallback rows for that
   * type and flag, not every status.
   */
  public fun deleteByDomainItemStatusIdAndType(
    domainItemStatusId: String?,
    domainItemTypeId: String,
    requiresUserAction: Boolean
  ): Unit {
    // In SQL, a comparison with = NULL is never true, so a null status switches the operator to
    // IS. Because the text varies, no statement identifier is passed.
    driver.execute(null, """
        |DELETE FROM FormDefinitionDomainItemStatusType
        |WHERE domainItemStatusId ${ if (domainItemStatusId == null) "IS" else "=" } ?
        |AND domainItemTypeId = ?
        |AND requiresUserAction = ?
        """.trimMargin(), 3) {
      bindString(0, domainItemStatusId)
      bindString(1, domainItemTypeId)
      bindBoolean(2, requiresUserAction)
    }
    // Emitting the table name makes every query listening on FormDefinitionDomainItemStatusType
    // re-run, including the form lookup below.
    notifyQueries(-2_047_450_255) { emit ->
      emit("FormDefinitionDomainItemStatusType")
    }
  }

  public fun insertInto(FormDefinitionDomainItemStatusType: FormDefinitionDomainItemStatusType):
      Unit {
    // The column list fixes bind indexes 0 to 3 below. A null status is stored as NULL, which
    // makes the row the any-status fallback the lookup matches.
    driver.execute(-1_057_571_821, """
        |INSERT INTO FormDefinitionDomainItemStatusType (formDefinitionId, domainItemStatusId, domainItemTypeId, requiresUserAction)
        |VALUES (?, ?, ?, ?)
        """.trimMargin(), 4) {
      bindString(0, FormDefinitionDomainItemStatusType.formDefinitionId)
      bindString(1, FormDefinitionDomainItemStatusType.domainItemStatusId)
      bindString(2, FormDefinitionDomainItemStatusType.domainItemTypeId)
      bindBoolean(3, FormDefinitionDomainItemStatusType.requiresUserAction)
    }
    notifyQueries(-1_057_571_821) { emit ->
      emit("FormDefinitionDomainItemStatusType")
    }
  }

  /**
   * Returns the best matching form definition.
   * The returned result will be either the row with the exact status/type match, or the row with
   * no status id for the given type, depending on null ordering, which also explains the additional
   * query comparison for the status id.
   */
  public fun getFormDefinitionByDomainItemStatusAndTypeId(
    domainItemStatusId: String?,
    domainItemTypeId: String,
    requiresUserAction: Boolean
  ): Query<FormDefinition> = getFormDefinitionByDomainItemStatusAndTypeId(domainItemStatusId,
      domainItemTypeId, requiresUserAction) { _id, description, maplayer_id, postload, presave,
      cloneable, onattributechanged, name, datadeletable, externalid, form_type, card_config,
      sort_config, filter_config, attachment_config, scoring_enabled, bulk_data, tilt_tolerance,
      accuracy_tolerance, disable_digitization, display_attribute, version ->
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
      version
    )
  }

  /**
   * Returns the best matching form definition.
   * The returned result will be either the row with the exact status/type match, or the row with
   * no status id for the given type, depending on null ordering, which also explains the additional
   * query comparison for the status id.
   */
  public fun <T : Any> getFormDefinitionByDomainItemStatusAndTypeId(
    domainItemStatusId: String?,
    domainItemTypeId: String,
    requiresUserAction: Boolean,
    mapper: (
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
      version: Long?
    ) -> T
  ): Query<T> = GetFormDefinitionByDomainItemStatusAndTypeIdQuery(domainItemStatusId,
      domainItemTypeId, requiresUserAction) { cursor ->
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
      cursor.getLong(21)
    )
  }

  /**
   * Inner class so it can use the outer driver. It keeps the three keys and binds them again on
   * each execution.
   */
  private inner class GetFormDefinitionByDomainItemStatusAndTypeIdQuery<out T : Any>(
    public val domainItemStatusId: String?,
    public val domainItemTypeId: String,
    public val requiresUserAction: Boolean,
    mapper: (SqlCursor) -> T
  ) : Query<T>(mapper) {
    /**
     * Registers on both tables, so editing a rule or the form definition it points to refreshes
     * the result.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("FormDefinition", "FormDefinitionDomainItemStatusType",
          listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("FormDefinition", "FormDefinitionDomainItemStatusType",
          listener = listener)
    }

    /**
     * Example: type T with flag true has rules at status 'A' and at NULL. Input 'A' matches both,
     * DESC puts 'A' first, and LIMIT 1 returns its form. Input 'B' matches only the NULL row.
     * Columns arrive in fd.* order, which the mapper's indexes 0 to 21 rely on, and _id and
     * description must be non-null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT fd.*
    |FROM FormDefinitionDomainItemStatusType fddist
    |JOIN FormDefinition fd ON fd._id = fddist.formDefinitionId
    |WHERE (fddist.domainItemStatusId ${ if (domainItemStatusId == null) "IS" else "=" } ? OR fddist.domainItemStatusId IS NULL)
    |  AND fddist.domainItemTypeId = ?
    |  AND fddist.requiresUserAction = ?
    |-- We want to take the non-null value if there is one. SQLite treats
    |-- nulls as smaller than other values, so sorting descending should
    |-- work for us. (Using ORDER BY x NULLS LAST would be cleaner but SQLDelight
    |-- doesn't seem to support this.)
    |ORDER BY domainItemStatusId DESC
    |LIMIT 1
    """.trimMargin(), mapper, 3) {
      // With IS and a null value, the first placeholder matches only status-less rows, which is
      // the same set the OR already covers.
      bindString(0, domainItemStatusId)
      bindString(1, domainItemTypeId)
      bindBoolean(2, requiresUserAction)
    }

    /**
     * Names the source .sq file and the query label, so this query can be identified when it is
     * printed.
     */
    override fun toString(): String =
        "FormDefinitionDomainItemStatusType.sq:getFormDefinitionByDomainItemStatusAndTypeId"
  }
}
