/*
 * Carries an application id with its nullable short code, parent id and domainitemtype_id.
 */
package tables.apps

data class GetApplicationsDomainItemTypes(
    val id: String,
    val shortCode: String?,
    val parentAppId: String?,
    val domainitemtype_id: String?
)
