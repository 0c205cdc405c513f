/*
 * Holds one row of the DomainItemClassification table; only id is required, so callers must handle
 * null in every other field.
 */
package tables.domain

data class DomainItemClassification(
   val alias: String?,
   val formDefinition: String?,
   val icon: Long?,
   val id: String,
   val manualCreationAllowed: Boolean?,
   val pluralAlias: String?,
   val shortCode: String?,
   val version: Long?,
   val domainItemTypeFilter: String?,
   val displayCode: String?,
   val quickActionConfig: String?,
   val isDownloadingChildItems: Boolean?,
)
