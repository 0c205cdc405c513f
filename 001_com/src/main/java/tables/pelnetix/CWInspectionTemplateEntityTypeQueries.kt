/*
 * Wraps a SqlDriver with typed reads over the CWInspectionTemplateEntityType table and one insert.
 * Each read comes in two forms: a generic one whose mapper gets column values by position, and an
 * overload that builds a row class from them. Each Query names the tables it reads, so the table
 * notification sent after insert makes listening queries fetch again.
 */
package tables.pelnetix

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

public class CWInspectionTemplateEntityTypeQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads columns by index 0 to 2 in the order SELECT * returns them; the listed table name lets a
   * notification from insert re-run this query.
   */
  public fun <T : Any> selectAll(mapper: (
    entityType: String?,
    inspTemplateId: Long?,
    templateQAModel: Long?,
  ) -> T): Query<T> = Query(-366775124, arrayOf("CWInspectionTemplateEntityType"), driver,
      "CWInspectionTemplateEntityType.sq", "selectAll",
      "SELECT *\nFROM CWInspectionTemplateEntityType") { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2)
    )
  }

  /**
   * Each result row becomes one CWInspectionTemplateEntityType.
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
   * The WHERE on it.description drops entity types with no matching template or a null
   * description, so index 3 is read with !! while domainItemTypeId at index 4 stays nullable.
   */
  public fun <T : Any> findAllWithInspectionTemplateName(mapper: (
    entityType: String?,
    inspTemplateId: Long?,
    templateQAModel: Long?,
    description: String,
    domainItemTypeId: String?,
  ) -> T): Query<T> = Query(585071118, arrayOf("CWInspectionTemplateEntityType", "CWInspectionTemplate"), driver,
      "CWInspectionTemplateEntityType.sq", "findAllWithInspectionTemplateName", """
      |SELECT
      |    cw.*,
      |    it.description,
      |    it.domainItemTypeId
      |FROM
      |    CWInspectionTemplateEntityType cw
      |LEFT JOIN CWInspectionTemplate it ON
      |    cw.inspTemplateId = it.inspTemplateId
      |WHERE
      |    it.description IS NOT NULL
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0),
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)
    )
  }

  public fun findAllWithInspectionTemplateName(): Query<FindAllWithInspectionTemplateName> =
      findAllWithInspectionTemplateName { entityType, inspTemplateId, templateQAModel, description,
      domainItemTypeId ->
    FindAllWithInspectionTemplateName(
      entityType,
      inspTemplateId,
      templateQAModel,
      description,
      domainItemTypeId
    )
  }

  /**
   * Yields one entityType per row, repeats kept, since the SELECT has no DISTINCT.
   */
  public fun <T : Any> findAllEntityTypes(mapper: (entityType: String?) -> T): Query<T> =
      Query(-1922619833, arrayOf("CWInspectionTemplateEntityType"), driver,
      "CWInspectionTemplateEntityType.sq", "findAllEntityTypes", """
      |SELECT
      |    cw.entityType
      |FROM CWInspectionTemplateEntityType cw
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)
    )
  }

  public fun findAllEntityTypes(): Query<FindAllEntityTypes> = findAllEntityTypes { entityType ->
    FindAllEntityTypes(
      entityType
    )
  }

  /**
   * Binds the three fields to the placeholders in order, nulls included, then notifies the table
   * so queries reading it fetch again.
   */
  public fun insert(CWInspectionTemplateEntityType: CWInspectionTemplateEntityType): Unit {
    driver.execute(-1217338766, """
        |INSERT INTO CWInspectionTemplateEntityType (entityType, inspTemplateId, templateQAModel) VALUES (?, ?, ?)
        """.trimMargin(), 3) {
          bindString(0, CWInspectionTemplateEntityType.entityType)
          bindLong(1, CWInspectionTemplateEntityType.inspTemplateId)
          bindLong(2, CWInspectionTemplateEntityType.templateQAModel)
        }
    notifyQueries(-1217338766) { emit ->
      emit("CWInspectionTemplateEntityType")
    }
  }
}
