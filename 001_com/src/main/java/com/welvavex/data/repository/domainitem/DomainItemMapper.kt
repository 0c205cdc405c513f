package com.welvavex.data.repository.domainitem

import com.welvavex.data.FeatureInfo
import com.welvavex.data.repository.map.MapGeometry
import tables.DomainItem
import tables.FindChildrenWithParentAttributeByDomainItemId
import tables.FindChildrenWithParentAttributeByDomainItemIdAndLinkType
import tables.FindDomainItemsForApplication
import tables.FindDomainItemsForUsersAndApplication
import tables.forms.FormDefinition
import tables.workflow.DomainItemType

fun FindDomainItemsForUsersAndApplication.toDomainItemDisplayItem(
    classificationId: String,
    classificationLabel: String,
    classificationShortCode: String,
    formDefinition: FormDefinition,
    cardConfig: CardConfig?,
    featureInfo: FeatureInfo?,
    mapGeometry: MapGeometry?
): DomainItemListItem {
    // isDraft and isUnsynced are exact, case-sensitive string matches, so any other status gives
    // false. isUnsynced is true only when the row is "UNSYNCED", meaning "still needs syncing".
    return DomainItemListItem(
        id = this.internalid,
        title = "",
        subtitle = "",
        line3 = "",
        line4 = "",
        isDraft = this.status == "DRAFT",
        isUnsynced = this.sync_status == "UNSYNCED",
        isNew = this.is_new,
        domainItemTypeId = this.domainitemtype_id,
        classificationId = classificationId,
        classificationLabel = classificationLabel,
        classificationShortCode = classificationShortCode,
        formDefinition = formDefinition,
        cardConfig = cardConfig,
        geometry = mapGeometry,
        domainItem = this.toDomainItemData(),
        featureInfo = featureInfo
    )
}

/**
 * Copies a per-user query row field by field, including the joined address lines, city, county,
 * state, postcode, addressText, relatedItemCounts and assetCount. user_id and linkType are not
 * passed, so DomainItemData's defaults fill them. The snake_case sync_status and
 * requires_user_action columns land in the camelCase syncStatus and requiresUserAction.
 */
internal fun FindDomainItemsForUsersAndApplication.toDomainItemData(): DomainItemData {
    return DomainItemData(
        internalid = this.internalid,
        version = this.version,
        geometry = this.geometry,
        externalid = this.externalid,
        domainitemtype_id = this.domainitemtype_id,
        domainitemstatus_id = this.domainitemstatus_id,
        domainitempriority_id = this.domainitempriority_id,
        domainitemreason_id = this.domainitemreason_id,
        organisationalunit_id = this.organisationalunit_id,
        address_id = this.address_id,
        notes = this.notes,
        creationdate = this.creationdate,
        createdbyuser_id = this.createdbyuser_id,
        lastupdated = this.lastupdated,
        lastupdatedbyuser_id = this.lastupdatedbyuser_id,
        assignedtouser_id = this.assignedtouser_id,
        extras = this.extras,
        projectedstartdate = this.projectedstartdate,
        projectedenddate = this.projectedenddate,
        extensions = this.extensions,
        server_id = this.server_id,
        is_new = this.is_new,
        values_json = this.values_json,
        displaytype = this.displaytype,
        displayname = this.displayname,
        externaldomainitemurl = this.externaldomainitemurl,
        externaldomainitemid = this.externaldomainitemid,
        status = this.status,
        relateditemtype = this.relateditemtype,
        relateditemid1 = this.relateditemid1,
        relateditemid2 = this.relateditemid2,
        subtenant = this.subtenant,
        guid = this.guid,
        relatedItemCounts = this.relatedItemCounts,
        assetCount = this.assetCount,
        addressText = this.addressText,
        address1 = this.address1,
        address2 = this.address2,
        address3 = this.address3,
        address4 = this.address4,
        address5 = this.address5,
        address6 = this.address6,
        city = this.city,
        county = this.county,
        state = this.state,
        postcode = this.postcode,
        syncStatus = this.sync_status,
        requiresUserAction = this.requires_user_action,
    )
}

internal fun DomainItemData.toDomainItem(): DomainItem {
    // A null version is stored as 0. For example, a model built with version = null becomes a row
    // with version 0, while all other shown fields pass through apart from the renamed sync and
    // user-action columns.
    return DomainItem(
        user_id = this.user_id,
        internalid = this.internalid,
        version = this.version ?: 0,
        geometry = this.geometry,
        externalid = this.externalid,
        domainitemtype_id = this.domainitemtype_id,
        domainitemstatus_id = this.domainitemstatus_id,
        domainitempriority_id = this.domainitempriority_id,
        domainitemreason_id = this.domainitemreason_id,
        organisationalunit_id = this.organisationalunit_id,
        address_id = this.address_id,
        notes = this.notes,
        creationdate = this.creationdate,
        createdbyuser_id = this.createdbyuser_id,
        lastupdated = this.lastupdated,
        lastupdatedbyuser_id = this.lastupdatedbyuser_id,
        assignedtouser_id = this.assignedtouser_id,
        extras = this.extras,
        projectedstartdate = this.projectedstartdate,
        projectedenddate = this.projectedenddate,
        extensions = this.extensions,
        server_id = this.server_id,
        is_new = this.is_new,
        values_json = this.values_json,
        displaytype = this.displaytype,
        displayname = this.displayname,
        externaldomainitemurl = this.externaldomainitemurl,
        externaldomainitemid = this.externaldomainitemid,
        status = this.status,
        relateditemtype = this.relateditemtype,
        relateditemid1 = this.relateditemid1,
        relateditemid2 = this.relateditemid2,
        subtenant = this.subtenant,
        guid = this.guid,
        sync_status = syncStatus,
        requires_user_action = requiresUserAction
    )
}

/**
 * Lifts a bare DomainItem row into the model and, unlike the query-row mappers, keeps user_id.
 * DomainItem has no joined columns, so relatedItemCounts and every address string are set to empty
 * strings and assetCount to 0L. Code that needs real address or count values has to start from a
 * query row such as FindDomainItemsForApplication.
 */
internal fun DomainItem.toDomainItemData(): DomainItemData {
    return DomainItemData(
        user_id = this.user_id,
        internalid = this.internalid,
        version = this.version,
        geometry = this.geometry,
        externalid = this.externalid,
        domainitemtype_id = this.domainitemtype_id,
        domainitemstatus_id = this.domainitemstatus_id,
        domainitempriority_id = this.domainitempriority_id,
        domainitemreason_id = this.domainitemreason_id,
        organisationalunit_id = this.organisationalunit_id,
        address_id = this.address_id,
        notes = this.notes,
        creationdate = this.creationdate,
        createdbyuser_id = this.createdbyuser_id,
        lastupdated = this.lastupdated,
        lastupdatedbyuser_id = this.lastupdatedbyuser_id,
        assignedtouser_id = this.assignedtouser_id,
        extras = this.extras,
        projectedstartdate = this.projectedstartdate,
        projectedenddate = this.projectedenddate,
        extensions = this.extensions,
        server_id = this.server_id,
        is_new = this.is_new,
        values_json = this.values_json,
        displaytype = this.displaytype,
        displayname = this.displayname,
        externaldomainitemurl = this.externaldomainitemurl,
        externaldomainitemid = this.externaldomainitemid,
        status = this.status,
        relateditemtype = this.relateditemtype,
        relateditemid1 = this.relateditemid1,
        relateditemid2 = this.relateditemid2,
        subtenant = this.subtenant,
        guid = this.guid,
        relatedItemCounts = "",
        assetCount = 0L,
        addressText = "",
        address1 = "",
        address2 = "",
        address3 = "",
        address4= "",
        address5 = "",
        address6 = "",
        city = "",
        county = "",
        state = "",
        postcode = "",
        syncStatus = sync_status,
        requiresUserAction = requires_user_action
    )
}

/**
 * Same mapping as the per-user overload, but for the application-wide query row. It also carries
 * relateditemtype into relatedItemType.
 */
fun FindDomainItemsForApplication.toDomainItemDisplayItem(
    classificationId: String,
    classificationLabel: String,
    classificationShortCode: String,
    formDefinition: FormDefinition,
    cardConfig: CardConfig?,
    featureInfo: FeatureInfo?,
    mapGeometry: MapGeometry?,
): DomainItemListItem {
    // For example, a row with status "DRAFT" and sync_status "SYNCED" yields isDraft true and
    // isUnsynced false, while status "draft" would give isDraft false.
    return DomainItemListItem(
        id = this.internalid,
        title = "",
        subtitle = "",
        line3 = "",
        line4 = "",
        isDraft = this.status == "DRAFT",
        relatedItemType = this.relateditemtype,
        isUnsynced = this.sync_status == "UNSYNCED",
        isNew = this.is_new,
        domainItemTypeId = this.domainitemtype_id,
        classificationId = classificationId,
        classificationLabel = classificationLabel,
        classificationShortCode = classificationShortCode,
        formDefinition = formDefinition,
        cardConfig = cardConfig,
        geometry = mapGeometry,
        domainItem = this.toDomainItemData(),
        featureInfo = featureInfo
    )
}

fun DomainItem.toDomainItemDisplayItem(
    classificationId: String,
    classificationLabel: String,
    classificationShortCode: String,
    formDefinition: FormDefinition,
    cardConfig: CardConfig?,
    featureInfo: FeatureInfo?,
    mapGeometry: MapGeometry?,
): DomainItemListItem {
    return DomainItemListItem(
        id = this.internalid,
        title = "",
        subtitle = "",
        line3 = "",
        line4 = "",
        isDraft = this.status == "DRAFT",
        relatedItemType = this.relateditemtype,
        isUnsynced = this.sync_status == "UNSYNCED",
        isNew = this.is_new,
        domainItemTypeId = this.domainitemtype_id,
        classificationId = classificationId,
        classificationLabel = classificationLabel,
        classificationShortCode = classificationShortCode,
        formDefinition = formDefinition,
        cardConfig = cardConfig,
        geometry = mapGeometry,
        domainItem = this.toDomainItemData(),
        featureInfo = featureInfo
    )
}

/**
 * Copies the application-wide query row with the same fields as the per-user mapper above. It
 * keeps the joined address, count and asset values and leaves user_id and linkType to
 * DomainItemData's defaults; the two mappers need to change together when DomainItemData's fields
 * change.
 */
internal fun FindDomainItemsForApplication.toDomainItemData(): DomainItemData {
    return DomainItemData(
        internalid = this.internalid,
        version = this.version,
        geometry = this.geometry,
        externalid = this.externalid,
        domainitemtype_id = this.domainitemtype_id,
        domainitemstatus_id = this.domainitemstatus_id,
        domainitempriority_id = this.domainitempriority_id,
        domainitemreason_id = this.domainitemreason_id,
        organisationalunit_id = this.organisationalunit_id,
        address_id = this.address_id,
        notes = this.notes,
        creationdate = this.creationdate,
        createdbyuser_id = this.createdbyuser_id,
        lastupdated = this.lastupdated,
        lastupdatedbyuser_id = this.lastupdatedbyuser_id,
        assignedtouser_id = this.assignedtouser_id,
        extras = this.extras,
        projectedstartdate = this.projectedstartdate,
        projectedenddate = this.projectedenddate,
        extensions = this.extensions,
        server_id = this.server_id,
        is_new = this.is_new,
        values_json = this.values_json,
        displaytype = this.displaytype,
        displayname = this.displayname,
        externaldomainitemurl = this.externaldomainitemurl,
        externaldomainitemid = this.externaldomainitemid,
        status = this.status,
        relateditemtype = this.relateditemtype,
        relateditemid1 = this.relateditemid1,
        relateditemid2 = this.relateditemid2,
        subtenant = this.subtenant,
        guid = this.guid,
        relatedItemCounts = this.relatedItemCounts,
        assetCount = this.assetCount,
        addressText = this.addressText,
        address1 = this.address1,
        address2 = this.address2,
        address3 = this.address3,
        address4 = this.address4,
        address5 = this.address5,
        address6 = this.address6,
        city = this.city,
        county = this.county,
        state = this.state,
        postcode = this.postcode,
        syncStatus = this.sync_status,
        requiresUserAction = this.requires_user_action
    )
}

/**
 * Maps a child row found by parent domain item id. These rows supply linkType but none of the
 * joined address, relatedItemCounts or assetCount values, so those DomainItemData fields keep
 * their defaults.
 */
internal fun FindChildrenWithParentAttributeByDomainItemId.toDomainItemData(): DomainItemData {
    // A null linkType stays null. Otherwise the Long is narrowed with toInt and used as an index
    // into DomainItemRelationshipType.entries, so a stored 0 gives the first declared constant and
    // 2 gives the third. A value below 0, or not less than entries.size, throws
    // IndexOutOfBoundsException. Reordering or inserting enum constants changes what the stored
    // numbers decode to.
    return DomainItemData(
        internalid = this.internalid,
        version = this.version,
        geometry = this.geometry,
        externalid = this.externalid,
        domainitemtype_id = this.domainitemtype_id,
        domainitemstatus_id = this.domainitemstatus_id,
        domainitempriority_id = this.domainitempriority_id,
        domainitemreason_id = this.domainitemreason_id,
        organisationalunit_id = this.organisationalunit_id,
        address_id = this.address_id,
        notes = this.notes,
        creationdate = this.creationdate,
        createdbyuser_id = this.createdbyuser_id,
        lastupdated = this.lastupdated,
        lastupdatedbyuser_id = this.lastupdatedbyuser_id,
        assignedtouser_id = this.assignedtouser_id,
        extras = this.extras,
        projectedstartdate = this.projectedstartdate,
        projectedenddate = this.projectedenddate,
        extensions = this.extensions,
        server_id = this.server_id,
        is_new = this.is_new,
        values_json = this.values_json,
        displaytype = this.displaytype,
        displayname = this.displayname,
        externaldomainitemurl = this.externaldomainitemurl,
        externaldomainitemid = this.externaldomainitemid,
        status = this.status,
        relateditemtype = this.relateditemtype,
        relateditemid1 = this.relateditemid1,
        relateditemid2 = this.relateditemid2,
        subtenant = this.subtenant,
        guid = this.guid,
        // linkType is the ordinal of the relationship type
        linkType = this.linkType?.let { DomainItemRelationshipType.entries[it.toInt()] },
        syncStatus = this.sync_status,
        requiresUserAction = this.requires_user_action
    )
}

/**
 * Applies the same conversion as the by-id child mapper to the query that also filters on link
 * type. The field lists of the two child mappers must stay in step when DomainItemData changes.
 */
internal fun FindChildrenWithParentAttributeByDomainItemIdAndLinkType.toDomainItemData(): DomainItemData {
    // Decodes linkType exactly as the by-id mapper does, including the exception for an index
    // outside the enum's range.
    return DomainItemData(
        internalid = this.internalid,
        version = this.version,
        geometry = this.geometry,
        externalid = this.externalid,
        domainitemtype_id = this.domainitemtype_id,
        domainitemstatus_id = this.domainitemstatus_id,
        domainitempriority_id = this.domainitempriority_id,
        domainitemreason_id = this.domainitemreason_id,
        organisationalunit_id = this.organisationalunit_id,
        address_id = this.address_id,
        notes = this.notes,
        creationdate = this.creationdate,
        createdbyuser_id = this.createdbyuser_id,
        lastupdated = this.lastupdated,
        lastupdatedbyuser_id = this.lastupdatedbyuser_id,
        assignedtouser_id = this.assignedtouser_id,
        extras = this.extras,
        projectedstartdate = this.projectedstartdate,
        projectedenddate = this.projectedenddate,
        extensions = this.extensions,
        server_id = this.server_id,
        is_new = this.is_new,
        values_json = this.values_json,
        displaytype = this.displaytype,
        displayname = this.displayname,
        externaldomainitemurl = this.externaldomainitemurl,
        externaldomainitemid = this.externaldomainitemid,
        status = this.status,
        relateditemtype = this.relateditemtype,
        relateditemid1 = this.relateditemid1,
        relateditemid2 = this.relateditemid2,
        subtenant = this.subtenant,
        guid = this.guid,
        // linkType is the ordinal of the relationship type
        linkType = this.linkType?.let { DomainItemRelationshipType.entries[it.toInt()] },
        syncStatus = this.sync_status,
        requiresUserAction = this.requires_user_action
    )
}

fun createEmptyDomainItemData(domainItemId: Long, domainItemType: DomainItemType) = DomainItemData(
    internalid = domainItemId,
    version = 0L,
    externalid = domainItemId.toString(),
    domainitemtype_id = domainItemType._id,
    domainitemstatus_id = domainItemType.initialstatus_id ?: "-1",
    values_json  = ValuesJson(mutableMapOf()),
    status  = "DRAFT",
    syncStatus = "UNSYNCED"
)

fun mainDomainItem(
    internalid: Long,  // Maps to DomainItem.internalid
    version: Long,
    domainitemtype_id: String,  // Maps to DomainItem.domainitemtype_id
    domainitemstatus_id: String,  // Maps to DomainItem.domainitemstatus_id
    is_new: Boolean,
    status: String,
    sync_status: String,
    user_id: String? = null,
    geometry: String? = null,
    externalid: String? = null,
    domainitempriority_id: String? = null,
    domainitemreason_id: String? = null,
    organisationalunit_id: String? = null,
    address_id: Long? = null,
    notes: String? = null,
    creationdate: Long? = null,
    createdbyuser_id: String? = null,
    lastupdated: Long? = null,
    lastupdatedbyuser_id: String? = null,
    assignedtouser_id: String? = null,
    extras: String? = null,
    projectedstartdate: Long? = null,
    projectedenddate: Long? = null,
    extensions: String? = null,
    server_id: String? = null,
    values_json: ValuesJson? = null,
    displaytype: String? = null,
    displayname: String? = null,
    externaldomainitemurl: String? = null,
    externaldomainitemid: String? = null,
    relateditemtype: String? = null,
    relateditemid1: String? = null,
    relateditemid2: String? = null,
    subtenant: String? = null,
    guid: String? = null,
    requires_user_action: Boolean? = null
) = DomainItem(
    user_id = user_id,
    internalid = internalid,
    version = version,
    geometry = geometry,
    externalid = externalid,
    domainitemtype_id = domainitemtype_id,
    domainitemstatus_id = domainitemstatus_id,
    domainitempriority_id = domainitempriority_id,
    domainitemreason_id = domainitemreason_id,
    organisationalunit_id = organisationalunit_id,
    address_id = address_id,
    notes = notes,
    creationdate = creationdate,
    createdbyuser_id = createdbyuser_id,
    lastupdated = lastupdated,
    lastupdatedbyuser_id = lastupdatedbyuser_id,
    assignedtouser_id = assignedtouser_id,
    extras = extras,
    projectedstartdate = projectedstartdate,
    projectedenddate = projectedenddate,
    extensions = extensions,
    server_id = server_id,
    is_new = is_new,
    values_json = values_json,
    displaytype = displaytype,
    displayname = displayname,
    externaldomainitemurl = externaldomainitemurl,
    externaldomainitemid = externaldomainitemid,
    status = status,
    relateditemtype = relateditemtype,
    relateditemid1 = relateditemid1,
    relateditemid2 = relateditemid2,
    subtenant = subtenant,
    guid = guid,
    sync_status = sync_status,
    requires_user_action = requires_user_action
)
