package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.util.info

class CommonConfigSync(
    private val pelnetixService: PelnetixServiceInterface,
    db: WelvavexInspectorDBQueries
) : CommonConfigSyncInterface, DbClient {
    // Fetches the equipment of each crew; crews without equipment are left out.
    override suspend fun downloadCrewEquipments(crews: List<CrewBase>): Map<Int, List<EquipmentBase>> {
        info("Downloading Crew Equipments")
        // Crews with a null crewId are never queried.
        val crewIds = crews.mapNotNull { crew -> crew.crewId }
        val crewEquipmentIds = pelnetixService.fetchEquipmentIds(crewIds)
        val crewEquipments =
            mutableMapOf<Int, List<EquipmentBase>>().apply {
                // One fetchEquipment call per crew entry. Each list is sorted by description.
                crewEquipmentIds
                    .forEach { (key, value) ->
                        put(
                            key,
                            pelnetixService
                                .fetchEquipment(value)
                                .sortedBy { it.description },
                        )
                    }
            }.filter { it.value.isNotEmpty() }
        return crewEquipments
    }

    // Fetches all employees of the crews at once and groups them back by crew;
    // crews without known employees are left out.
    override suspend fun downloadCrewEmployees(crews: List<CrewBase>): Map<Int, List<EmployeeBase>> {
        info("Downloading Crew Employees")
        val crewIds = crews.mapNotNull { crew -> crew.crewId }
        val crewEmployeeIds = pelnetixService.fetchEmployeeIds(crewIds)

        val crewEmployeeBase =
            mutableMapOf<Int, List<EmployeeBase>>().apply {
                // One fetchEmployees call for every crew. An id listed under several crews is
                // passed once per crew.
                val employeeIds = crewEmployeeIds.values.flatMap { it }
                val employees =
                    pelnetixService
                        .fetchEmployees(employeeIds)
                        .sortedBy { it.fullName }

                // Employees without an employeeSid can't be matched to a crew, so they are
                // dropped. If two employees share an sid, associateBy keeps the last one.
                val employeeBase = employees.filter { it.employeeSid != null }.associateBy { it.employeeSid }

                crewEmployeeIds
                    .forEach { (crewId, employeeList) ->
                        val crewEmployeeList = employeeList.mapNotNull { employeeBase[it] }
                        if (crewEmployeeList.isNotEmpty()) {
                            put(crewId, crewEmployeeList)
                        }
                    }
            }

        return crewEmployeeBase
    }
}
