package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.PrefUtilsInterface
import com.welvavex.data.PreferenceType
import com.welvavex.data.Sequence
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.invertSign
import org.koin.core.component.inject
import org.koin.core.qualifier.named
import tables.domain.Relationship

class CommonConfigSync(
    private val pelnetixService: PelnetixServiceInterface,
    val credentialsServiceInterface: CredentialsServiceInterface
) : CommonConfigSyncInterface,
    DbClient {

    private val configDatabase: ConfigDatabase by injectDB()
    private val userPreferences: PrefUtilsInterface by inject(named(PreferenceType.USER))
    private val configTempDatabase: ConfigDatabase by injectDB(qualifier = "temp")
    private val globalPreferences: PrefUtilsInterface by inject(named(PreferenceType.GLOBAL))


    var crewCostDomainValues: CrewCostEmployeesAndEquipments = CrewCostEmployeesAndEquipments()

    /**
     * Replaces the holder with a fresh instance rather than emptying the existing one, so any
     * other holder of the old instance keeps its contents.
     */
    override fun clearTempCacheVariables() {
        crewCostDomainValues = CrewCostEmployeesAndEquipments()
    }

    /**
     * Builds crew-to-member relationships for labor, equipment and materials. Each group depends
     * on its own pair of attribute definitions, and each row draws a new value from Sequence, so
     * the call order fixes the numbering.
     */
    override fun createCrewRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>
    ): List<Relationship> {
        val costRelationShips = mutableListOf<Relationship>()

        val costAttributeDefinitionData =
            costAttributes?.get("labor_crew")
        val employeeAttributeDefinitionData =
            costAttributes?.get("labor_employee")
        // Both definitions must be present or the whole labor group is skipped; a null
        // costAttributes map skips every group and yields an empty list.
        if (costAttributeDefinitionData != null && employeeAttributeDefinitionData != null) {
            crewEmployees.forEach { crew ->
                val crewId = crew.key
                crew.value.forEach {
                    costRelationShips.add(
                        Relationship(
                            sequenceNumber = Sequence.getNextValStr(),
                            sourceDomainCodeDomainId = costAttributeDefinitionData.id,
                            sourceDomainCode = crewId.toString(),
                            targetDomainCodeDomainId = employeeAttributeDefinitionData.id,
                            targetDomainCode = it.employeeSid.toString(),
                            changeType = null
                        )
                    )
                }
            }
            // A second pass adds each distinct employee once more with source code "-1", so an
            // employee in crews 3 and 5 yields (3, sid), (5, sid) and a single (-1, sid), not two.
            crewEmployees.values.flatten().distinctBy { it.employeeSid }.forEach { employee ->
                costRelationShips.add(
                    Relationship(
                        sequenceNumber = Sequence.getNextValStr(),
                        sourceDomainCodeDomainId = costAttributeDefinitionData.id,
                        sourceDomainCode = "-1",
                        targetDomainCodeDomainId = employeeAttributeDefinitionData.id,
                        targetDomainCode = employee.employeeSid.toString(),
                        changeType = null
                    )
                )
            }
        }

        val costAttributeEquipmentData =
            costAttributes?.get("equipment_crew")
        val employeeAttributeEquipmentData =
            costAttributes?.get("equipment_equipment")
        if (costAttributeEquipmentData != null && employeeAttributeEquipmentData != null) {
            crewEquipments.forEach { crew ->
                val crewId = crew.key
                crew.value.forEach { employee ->
                    costRelationShips.add(
                        Relationship(
                            sequenceNumber = invertSign(Sequence.getNextValStr()),
                            sourceDomainCodeDomainId = costAttributeEquipmentData.id,
                            sourceDomainCode = crewId.toString(),
                            targetDomainCodeDomainId = employeeAttributeEquipmentData.id,
                            targetDomainCode = employee.equipmentSid.toString(),
                            changeType = null
                        )
                    )
                }
            }
            // As with employees, every distinct equipment sid gets one extra row under crew "-1",
            // however many crews list it.
            crewEquipments.values.flatten()
                .distinctBy { it.equipmentSid }.forEach { employee ->
                    costRelationShips.add(
                        Relationship(
                            sequenceNumber = invertSign(Sequence.getNextValStr()),
                            sourceDomainCodeDomainId = costAttributeEquipmentData.id,
                            sourceDomainCode = "-1",
                            targetDomainCodeDomainId = employeeAttributeEquipmentData.id,
                            targetDomainCode = employee.equipmentSid.toString(),
                            changeType = null
                        )
                    )
                }
        }

        // Crew-material relationships are built only when the user is not storeroom-licensed; with
        // the license, no material rows are returned at all.
        if (!ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())) {
            val costAttributeMaterialData =
                costAttributes?.get("material_crew")
            val employeeAttributeMaterialData =
                costAttributes?.get("material_material")
            if (costAttributeMaterialData != null && employeeAttributeMaterialData != null) {
                crewMaterials.forEach { crew ->
                    val crewId = crew.key
                    crew.value.forEach { employee ->
                        costRelationShips.add(
                            Relationship(
                                sequenceNumber = Sequence.getNextValStr(),
                                sourceDomainCodeDomainId = costAttributeMaterialData.id,
                                sourceDomainCode = crewId.toString(),
                                targetDomainCodeDomainId = employeeAttributeMaterialData.id,
                                targetDomainCode = employee.materialSid.toString(),
                                changeType = null
                            )
                        )
                    }
                }
            }
        }
        return costRelationShips
    }

    /**
     * Links each employee sid to every cost code listed for it under the labor_employee and
     * labor_rates definitions.
     */
    override fun createEmployeeCostCodeRelationShip(
        costAttributes: Map<String, AttributeDefinitionData>?,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        costJobData: CostJobData?
    ): List<Relationship> {
        val costRelationShips = mutableListOf<Relationship>()
        val costAttributeDefinitionData = costAttributes?.get("labor_employee")
        val employeeAttributeDefinitionData =
            costAttributes?.get("labor_rates")

        // A null costJobData, an empty cost-code map or a missing definition returns an empty
        // list.
        if (costJobData != null && costJobData.employeeCostCodesMap.isNotEmpty()
            && costAttributeDefinitionData != null && employeeAttributeDefinitionData != null
        ) {
            costJobData.employeeCostCodesMap.forEach {
                val employeeSid = it.key
                it.value.forEach { costCode ->
                    costRelationShips.add(
                        Relationship(
                            sequenceNumber = Sequence.getNextValStr(),
                            sourceDomainCodeDomainId = costAttributeDefinitionData.id,
                            sourceDomainCode = employeeSid.toString(),
                            targetDomainCodeDomainId = employeeAttributeDefinitionData.id,
                            targetDomainCode = costCode.code,
                            changeType = null
                        )
                    )
                }
            }
        }
        return costRelationShips
    }

    override fun createInvestigationRelationShip(
        investigationAttributeDefinitionId: String,
        investigationDateAttributeDefinitionId: String
    ): Relationship {
        // Fixed relationship: source code "true", target "SHOW_ALL_RECORDS", and changeType
        // "false" rather than null as in the crew rows.
        return Relationship(
            sequenceNumber = Sequence.getNextValStr(),
            sourceDomainCodeDomainId = investigationAttributeDefinitionId,
            sourceDomainCode = "true",
            targetDomainCodeDomainId = investigationDateAttributeDefinitionId,
            targetDomainCode = "SHOW_ALL_RECORDS",
            changeType = "false"
        )
    }

    override fun createContractorRelationShip(
        contractorAttributeDefinitionId: String,
        contractorBillableAttributeDefinitionId: String
    ): Relationship {
        // The source is the billable definition and the target the contractor definition, the
        // reverse of the parameter order.
        return Relationship(
            sequenceNumber = Sequence.getNextValStr(),
            sourceDomainCodeDomainId = contractorBillableAttributeDefinitionId,
            sourceDomainCode = "true",
            targetDomainCodeDomainId = contractorAttributeDefinitionId,
            targetDomainCode = "SHOW_ALL_RECORDS",
            changeType = "false"
        )
    }

}
