/*
 * Holds a required selected domain item type id; entity type, child GIS asset models, related
 * internal id, source item and encoded 3D strings default to null.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.repository.domainitem.DomainItemData
import kotlinx.serialization.Serializable

/**
 * The serialization plugin needs DomainItemData and GisAssetModel to be serializable too.
 */
@Serializable
class NavDomainItemModel(val selectedDomainItemTypeId: String,
                         val entityType: String? = null,
                         val childGisAssetModels: List<GisAssetModel>? = null,
                         val relatedDomainItemInternalId: Long? = null,
                         val gisAssetDomainItem: DomainItemData? = null,
                         val encodedChild3DAssetModels: List<String>? = null)
