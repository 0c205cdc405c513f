/*
 * Carries one searchable field row: application id, column name, optional alias and values.
 */
package tables.apps

import com.welvavex.data.repository.domainitem.ValuesJson

data class GetChildApplicationsSearchableFields(
  val applicationId: String,
  val aliasName: String?,
  val columnName: String,
  val valuesJson: ValuesJson?,
)
