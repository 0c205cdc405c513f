/*
 * Plain value type pairing a parent and a child domain item id with optional link details and a
 * status.
 */
package tables

data class DomainItemRelationship(

    val childDomainItem: Long,

    val linkType: Long?,

    val parentAttributeDefinition: String?,

    val parentDomainItem: Long,

    val status: String
)
