/*
 * Groups a node's linked records by relation kind, with one optional UnityNodeAPILinkedRelations
 * field per kind, so that kotlinx.serialization can map each object key to a typed collection.
 */
package com.welvavex.unity.api.model

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a key missing from the input decodes to null instead of
 * failing. Under default Json settings, fields still at their null default are also left out when
 * encoding. Both groups and parent hold UserGroup relations and differ only by key name. The
 * fields are mutable vars, so callers can fill or replace relations after decoding.
 */
@Serializable
data class UnityNodeAPILinkedData(
    var persons: UnityNodeAPILinkedRelations<UserAccount.Person>? = null,
    var applications: UnityNodeAPILinkedRelations<Application>? = null,
    var organisationalUnits: UnityNodeAPILinkedRelations<OrganisationalUnit>? = null,
    var groups: UnityNodeAPILinkedRelations<UserGroup>? = null,
    var parent: UnityNodeAPILinkedRelations<UserGroup>? = null,
    var mapLayerSelections: UnityNodeAPILinkedRelations<MapLayerSelection>? = null,
    var visibleClassifications: UnityNodeAPILinkedRelations<DomainItemClassification>? = null,
    var domainItemTypes: UnityNodeAPILinkedRelations<DomainItemType>? = null,
    var mapServices: UnityNodeAPILinkedRelations<MapService>? = null,
    var mapLayers: UnityNodeAPILinkedRelations<MapLayer>? = null,
    var icons: UnityNodeAPILinkedRelations<Icon>? = null,
    var roles: UnityNodeAPILinkedRelations<DomainItemClassification.Role>? = null,
    var defaultActions: UnityNodeAPILinkedRelations<Action>? = null,
    var attributeDisplayGroups: UnityNodeAPILinkedRelations<AttributeDisplayGroup>? = null,
    var relationships: UnityNodeAPILinkedRelations<Relationship>? = null,
    var domainDefinitions: UnityNodeAPILinkedRelations<DomainDefinition>? = null,
    var geometryType: UnityNodeAPILinkedRelations<GeometryTypeData>? = null,
    var stageDefinitions: UnityNodeAPILinkedRelations<StageDefinition>? = null
)
