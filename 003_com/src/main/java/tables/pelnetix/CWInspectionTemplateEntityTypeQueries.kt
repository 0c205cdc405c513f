/*
 * Wraps SQL access to the CWInspectionTemplateEntityType table over a SqlDriver, with transactions
 * supplied by TransacterImpl. The three reads return Query objects that turn each cursor row into
 * a value, either through a caller-supplied mapper or into a row type. The three writes run their
 * statements directly and then notify listeners registered on the table name, so live Query
 * objects over that table re-run. The join query registers both tables, so it also refreshes when
 * CWInspectionTemplate changes.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class CWInspectionTemplateEntityTypeQueries internal constructor(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * Columns are read by position 0 to 2 in SELECT order, and every column may be null, so the
     * mapper receives nullable values.
     */
    public fun <T : Any> selectAll(mapper: (
        entityType: String?,
        inspTemplateId: Long?,
        templateQAModel: Long?,
    ) -> T): Query<T> = Query(-366775124, arrayOf("CWInspectionTemplateEntityType"), driver,
        "CWInspectionTemplateEntityType.sq", "selectAll",
        "SELECT CWInspectionTemplateEntityType.entityType, CWInspectionTemplateEntityType.inspTemplateId, CWInspectionTemplateEntityType.templateQAModel\nFROM CWInspectionTemplateEntityType")
        { cursor ->
      mapper(
        cursor.getString(0),
        cursor.getLong(1),
        cursor.getLong(2)
      )
    }

    /**
     * Same query as the generic overload, with each row packed into the table's row type.
     */
    public fun selectAll(): Query<CWInspectionTemplateEntityType> = selectAll { entityType,
        inspTemplateId, templateQAModel ->
      CWInspectionTemplateEntityType(
        entityType,
        inspTemplateId,
        templateQAModel
      )
    }

    /**
     * The IS NOT NULL filter removes rows where the LEFT JOIN found no template or the template
     * has no description, which is what the !! on column 3 relies on; domainItemTypeId stays
     * nullable.
     */
    public fun <T : Any> findAllWithInspectionTemplateName(mapper: (
        entityType: String?,
        inspTemplateId: Long?,
        templateQAModel: Long?,
        description: String,
        domainItemTypeId: String?,
    ) -> T): Query<T> = Query(585071118, arrayOf("CWInspectionTemplateEntityType",
        "CWInspectionTemplate"), driver, "CWInspectionTemplateEntityType.sq",
        "findAllWithInspectionTemplateName",
        "SELECT\n    cw.entityType, cw.inspTemplateId, cw.templateQAModel,\n    it.description,\n    it.domainItemTypeId\nFROM\n    CWInspectionTemplateEntityType cw\nLEFT JOIN CWInspectionTemplate it ON\n    cw.inspTemplateId = it.inspTemplateId\nWHERE\n    it.description IS NOT NULL")
        { cursor ->
      mapper(
        cursor.getString(0),
        cursor.getLong(1),
        cursor.getLong(2),
        cursor.getString(3)!!,
        cursor.getString(4)
      )
    }

    public fun findAllWithInspectionTemplateName(): Query<FindAllWithInspectionTemplateName>
        = findAllWithInspectionTemplateName { entityType, inspTemplateId, templateQAModel,
        description, domainItemTypeId ->
      FindAllWithInspectionTemplateName(
        entityType,
        inspTemplateId,
        templateQAModel,
        description,
        domainItemTypeId
      )
    }

    /**
     * Without DISTINCT, an entity type stored in several rows is returned once per row.
     */
    public fun <T : Any> findAllEntityTypes(mapper: (entityType: String?) -> T): Query<T> =
        Query(-1922619833, arrayOf("CWInspectionTemplateEntityType"), driver,
        "CWInspectionTemplateEntityType.sq", "findAllEntityTypes",
        "SELECT\n    cw.entityType\nFROM CWInspectionTemplateEntityType cw") { cursor ->
      mapper(
        cursor.getString(0)
      )
    }

    public fun findAllEntityTypes(): Query<FindAllEntityTypes> = findAllEntityTypes { entityType
        ->
      FindAllEntityTypes(
        entityType
      )
    }

    /**
     * The three values are bound by zero-based index in the order of the VALUES list.
     */
    public fun insert(CWInspectionTemplateEntityType: CWInspectionTemplateEntityType): QueryResult<Long> {
      val result = driver.execute(-1217338766,
          """INSERT INTO CWInspectionTemplateEntityType (entityType, inspTemplateId, templateQAModel) VALUES (?, ?, ?)""",
          3) {
        bindString(0, CWInspectionTemplateEntityType.entityType)
        bindLong(1, CWInspectionTemplateEntityType.inspTemplateId)
        bindLong(2, CWInspectionTemplateEntityType.templateQAModel)
      }
      // Listeners are notified only after execute returns, so a re-run query sees the inserted
      // row.
      notifyQueries(-1217338766) { emit ->
        emit("CWInspectionTemplateEntityType")
      }
      return result
    }

    public fun deleteByIds(ids: Collection<Long>): QueryResult<Long> {
      // Builds one placeholder per id, so three ids give "(?, ?, ?)".
      val idsIndexes = createArguments(count = ids.size)
      // No statement identifier is passed because the SQL text changes with the number of ids.
      val result = driver.execute(null, """
      |DELETE FROM CWInspectionTemplateEntityType
      |WHERE inspTemplateId IN $idsIndexes
      """.trimMargin(), ids.size) {
        // Each id is bound at the index of its own placeholder.
        ids.forEachIndexed { index, ids_ ->
          bindLong(index, ids_)
         }
      }
      notifyQueries(-1619572771) { emit ->
        emit("CWInspectionTemplateEntityType")
      }
      return result
    }

    public fun deleteAll(): QueryResult<Long> {
      // Runs with zero bound parameters and removes every row in the table.
      val result = driver.execute(-302718445, """DELETE FROM CWInspectionTemplateEntityType""", 0)
      notifyQueries(-302718445) { emit ->
        emit("CWInspectionTemplateEntityType")
      }
      return result
    }
}
