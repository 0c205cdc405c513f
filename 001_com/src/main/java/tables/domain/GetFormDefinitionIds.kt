/*
 * Wraps one nullable form definition value returned by a query.
 */
package tables.domain

data class GetFormDefinitionIds(
    val formDefinition: String?,
)
