package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import tables.forms.DomainValue

/**
 * CrewCostEmployeesAndEquipments, created to contain Crews, Crew Employees, Crew Equipments, Crew Materials,
 * Domain Values and boolean to indicate if account domains are empty or not.
 *
 * @property crews, list of crews
 * @property crewEmployees, map of list of employees of crews stored in map with crew's pk
 * @property crewEquipments, map of list of equipments of crews stored in map with crew's pk
 * @property crewMaterials, map of list of materials of crews stored in map with crew's pk
 * @property accountDomainValues, list of Account domain values
 * @property isEmptyAccountDomains, boolean to indicate if account domains are empty or not
 * @property crewCostedEmployee, cost and job code data of the crew employees
 */
data class CrewCostEmployeesAndEquipments(
    val crews: List<CrewBase> = emptyList(),
    val crewEmployees: Map<Int, List<EmployeeBase>> = emptyMap(),
    val crewEquipments: Map<Int, List<EquipmentBase>> = emptyMap(),
    val crewMaterials: Map<Int, List<MaterialBase>> = emptyMap(),
    val accountDomainValues: List<DomainValue> = emptyList(),
    val isEmptyAccountDomains: Boolean = false,
    val crewCostedEmployee: CostJobData? = null,
)
