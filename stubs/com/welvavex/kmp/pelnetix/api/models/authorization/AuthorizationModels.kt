// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// licence checks.

package com.welvavex.kmp.pelnetix.api.models.authorization

import kotlinx.serialization.Serializable

@Serializable
enum class LicensedFeature(val value: Int) {
    ViewInspections(1), EditInspections(2), ViewWorkOrder(3), EditWorkOrder(4), WelvavexUnityMobile(5), Storeroom(6), PLL(7);
}

@Serializable
data class LicensedFeatureCheckApiRequest(
    val feature: Int? = null,
)

@Serializable
enum class LicensedService { Designer, Entity, Code, Inspection, InspectionTemplate, Attachments, Crew, Employee, Equipment, LaborCost, EquipmentCost, Material, MaterialCost, UniversalCustomField, WorkOrder, WorkOrderEntity, WorkOrderTemplate, Tasks, MapService, Storeroom }

@Serializable
data class LicensedServicesCheckApiRequest(
    val services: List<String>? = null,
)
