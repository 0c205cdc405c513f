package zenbemex

import androidx.compose.runtime.internal.StabilityInferred

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.TransacterImpl

@StabilityInferred(parameters = 1)
class ZenbemexSiteTypeQueries(
    driver: SqlDriver,
) : TransacterImpl(driver) {
    /**
     * SELECT * is read by column position, so the table's column order must match this argument
     * order. A NULL name throws on the !! read. Queries registered under the ZenbemexSiteType key are
     * notified when that table changes.
     */
    fun <T : Any> selectAll(mapper: (
        defaultMeasTypeId: Double?,
        defaultTemplateId: Double?,
        description: String?,
        isCore: Long?,
        isDefault: Long?,
        name: String,
        userField1Label: String?,
        userField2Label: String?,
        userField3Label: String?,
        userField4Label: String?,
        userField5Label: String?,
    ) -> T): Query<T> = Query(-1165146646, arrayOf("ZenbemexSiteType"), driver, "ZenbemexSiteType.sq", "selectAll", """
    |SELECT *
    |FROM ZenbemexSiteType
    """.trimMargin()) { cursor ->
      mapper(
        cursor.getDouble(0),
        cursor.getDouble(1),
        cursor.getString(2),
        cursor.getLong(3),
        cursor.getLong(4),
        cursor.getString(5)!!,
        cursor.getString(6),
        cursor.getString(7),
        cursor.getString(8),
        cursor.getString(9),
        cursor.getString(10)
      )
    }

    /**
     * Builds ZenbemexSiteType from the columns, in the same order as the mapper arguments.
     */
    fun selectAll(): Query<ZenbemexSiteType> = selectAll { defaultMeasTypeId, defaultTemplateId, description, isCore, isDefault, name, userField1Label, userField2Label, userField3Label, userField4Label, userField5Label ->
      ZenbemexSiteType(
        defaultMeasTypeId,
        defaultTemplateId,
        description,
        isCore,
        isDefault,
        name,
        userField1Label,
        userField2Label,
        userField3Label,
        userField4Label,
        userField5Label
      )
    }
}
