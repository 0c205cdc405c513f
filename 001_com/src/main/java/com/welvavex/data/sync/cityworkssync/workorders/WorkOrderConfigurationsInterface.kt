/*
 * Declares five non-suspending operations, all returning nothing. Four take a ConfigDatabase;
 * insertMapConfig takes no arguments.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.CostJobData
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import tables.forms.DomainValue

interface WorkOrderConfigurationsInterface {

	fun insertMapConfig()

	fun insertWorkorderDomainItemClassification(database: ConfigDatabase)

	/**
	 * Crew employees, equipment and materials arrive as maps from Int keys to lists. costJobData
	 * is nullable and defaults to null, so callers may omit it.
	 */
	fun insertWorkOrderCrewRelationships(
		database: ConfigDatabase,
		crewEmployees: Map<Int, List<EmployeeBase>>,
		crewEquipments: Map<Int, List<EquipmentBase>>,
		crewMaterials: Map<Int, List<MaterialBase>>,
		accountDomainValues: List<DomainValue>,
		costJobData: CostJobData? = null
	)

	fun insertContractorRelationship(database: ConfigDatabase)
	fun persistWorkorderUniversalCustomFields(
		configDatabase: ConfigDatabase,
		universalCustomFields: List<CWFieldBase>
	)
}
