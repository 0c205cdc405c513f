/*
 * Holds one application record as an immutable data class: nullable text fields, Long flags such
 * as active and enabled, Boolean support switches, a ValuesJson value and a raw byte array. Kotlin
 * supplies its equals, hashCode, copy and toString.
 */
package tables.apps

import com.welvavex.data.repository.domainitem.ValuesJson

/**
 * The generated equals and hashCode compare normal by array reference, not by its bytes.
 */
data class GetApplicationsByUserId(
    val active: Long,
    val configVersion: Long,
    val defaultScreen: String?,
    val description: String?,
    val enabled: Long,
    val filter: String?,
    val id: String,
    val rmEnabled: Long,
    val shortCode: String?,
    val subTenant: String?,
    val toolTipText: String?,
    val version: Long?,
    val visible: Boolean,
    val statusId: Long?,
    val statusName: String?,
    val documentRootId: String?,
    val parentAppId: String?,
    val targetDate: String?,
    val startDate: String?,
    val createdDate: String?,
    val supportsDocuments: Boolean,
    val supportsQueries: Boolean,
    val lastCustomFieldsSync: String?,
    val valuesJson: ValuesJson?,
    val formDefinitionId: String?,
    val supportsGeometry: Boolean,
    val applicationPicturePath: String?,
    val sync_status: String,
    val lastDetailsSync: String?,
    val lastOpened: String?,
    val normal: ByteArray?,
)
