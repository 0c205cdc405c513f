/*
 * Holds one row pairing a domain item type with a map layer; all four columns are nullable.
 */
package tables.domain

data class DomainItemTypeMapLayer(
   val attributeDefinition: String?,
   val compatibleDomainItemTypeId: String?,
   val compatibleMapLayerId: String?,
   val domainItemTypeId: String?,
)
