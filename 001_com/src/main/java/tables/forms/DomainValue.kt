/*
 * Describes one domain value row whose nullable fields are optional columns.
 */
package tables.forms

import app.cash.sqldelight.ColumnAdapter
import com.welvavex.data.repository.domainitem.ValuesJson

data class DomainValue(
    val domainname: String,
    val id: String,
    val description: String,
    val categoryvalue: String?,
    val score : Double?,
    val sort_order : Long?,
    val keytype : Long,
    val active : Long,
    val applicationId: String?,
    val values_json: ValuesJson?,
) {
    /**
     * Carries the converter between ValuesJson and the String stored for values_json.
     */
    class Adapter(
        val values_jsonAdapter: ColumnAdapter<ValuesJson, String>,
    )
}
