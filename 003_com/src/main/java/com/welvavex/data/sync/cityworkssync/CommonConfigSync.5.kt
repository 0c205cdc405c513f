package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.repository.attributedefinition.DropdownItemDateRange
import com.welvavex.data.repository.domainitem.ValuesJson
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import tables.forms.DomainValue

class CommonConfigSync(
    private val pelnetixApiService: PelnetixApiService,
    private val connectionDetailsRepository: ConnectionDetailsRepository,
    private val syncRepository: SyncRepository,
    private val featureFlagRepository: FeatureFlagRepository,
    private val getSelectedAccountDomainValues: GetSelectedAccountDomainValues,
    private val sharedPreferencesUtil: SharedPreferencesUtil,
    private val analyticsRepository: AnalyticsRepository,
    private val cloudWatchRepository: CloudWatchRepository
) : CommonConfigSyncInterface, DbClient {

    /**
     * Builds the four crew combo domains in one list. The labor and equipment combos each always
     * contain an "all crew" row, even when no crews qualify.
     */
    private fun getCrewDomainValues(
        defaultCrews: List<CrewBase>,
        laborCrews: List<CrewBase>,
        equipmentCrews: List<CrewBase>,
        materialCrews: List<CrewBase>,
    ): List<DomainValue> {
        // Default crew combo
        val crewValues = mutableListOf<DomainValue>()
        // Each domain is sorted by crew name, and positions restart at 0 per domain.
        defaultCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_default_crew",
                    displayName = crew.crewName,
                    value = crew.crewId.toString(),
                    position = index.toLong(),
                )
            )
        }

        // Labor crew combo, starting with an "all crew" entry
        crewValues.add(
            ConfigDatabaseUtil.getDomainValue(
                domainName = "cw_labor_crew",
                displayName = text(SharedRes.strings.all_crew),
                value = "-1",
                position = -1
            )
        )
        // The "all crew" entry added above has position -1 and value "-1", so it orders ahead of
        // index 0 and cannot clash with a real position.
        laborCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_labor_crew",
                    displayName = crew.crewName,
                    value = crew.crewId.toString(),
                    position = index.toLong(),
                )
            )
        }

        // Equipment crew combo, starting with an "all crew" entry
        crewValues.add(
            ConfigDatabaseUtil.getDomainValue(
                domainName = "cw_equipment_crew",
                displayName = text(SharedRes.strings.all_crew),
                value = "-1",
                position = -1
            )
        )
        equipmentCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_equipment_crew",
                    displayName = crew.crewName,
                    value = crew.crewId.toString(),
                    position = index.toLong(),
                )
            )
        }

        // Material crew combo
        materialCrews.sortedBy { it.crewName }.forEachIndexed { index, crew ->
            crewValues.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_material_crew",
                    displayName = crew.crewName,
                    value = crew.crewId.toString(),
                    position = index.toLong(),
                )
            )
        }
        return crewValues
    }

    override suspend fun persistCostDomainValues(
        configDataBase: ConfigDatabase,
        crews: List<CrewBase>,
        crewEmployees: Map<Int, List<EmployeeBase>>,
        crewEquipments: Map<Int, List<EquipmentBase>>,
        crewMaterials: Map<Int, List<MaterialBase>>,
        accountDomainValues: List<DomainValue>,
        costJobData: CostJobData
    ) {
        // A crew counts as having labor, equipment or material when its id is a key in the map,
        // even if the list under that key is empty.
        val laborCrews = crews.filter { crewEmployees.containsKey(it.crewId) }
        val equipmentCrews = crews.filter { crewEquipments.containsKey(it.crewId) }
        val materialCrews = crews.filter { crewMaterials.containsKey(it.crewId) }
        // Default crews are the union of the three groups above, so a crew with any kind of
        // resource is offered as a default.
        val defaultCrews = crews.filter {
            crewEmployees.containsKey(it.crewId) || crewEquipments.containsKey(it.crewId) || crewMaterials.containsKey(
                it.crewId
            )
        }
        val crewDomainValues =
            getCrewDomainValues(defaultCrews, laborCrews, equipmentCrews, materialCrews)

        //Labor values
        val laborValues =
            crewEmployees.values.flatten().toSet().sortedBy { it.fullName }
                .mapIndexed { index, employee ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_employee",
                        displayName = employee.fullName,
                        value = employee.employeeSid.toString(),
                        position = index.toLong(),
                        keyType = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong(),
                    )
                }

        //Equipment values
        val equipmentValues =
            crewEquipments.values.flatten().toSet().sortedBy { it.description }
                .mapIndexed { index, equipment ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_equipment",
                        displayName = equipment.description,
                        value = equipment.equipmentSid.toString(),
                        position = index.toLong(),
                        keyType = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong(),
                    )
                }

        //Material Values
        val materialValues =
            crewMaterials.values.flatten().toSet().sortedBy { it.description }
                .mapIndexed { index, material ->
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "cw_material",
                        displayName = material.description,
                        value = material.materialSid.toString(),
                        position = index.toLong(),
                        keyType = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong(),
                    )
                }

        // Job codes without a description are dropped, but the index still counts them, so
        // positions can have gaps. For example, codes [A, null, C] get positions 0 and 2. The
        // stored value is the mapped code when the description is in jobCodeMap; otherwise it is
        // the description itself.
        val jobCodeValues = if (costJobData.isDynamicCostEnabled) costJobData.jobCodesList
            .mapIndexedNotNull { index, jobCode ->
                jobCode.description?.let { description ->
                    val dateRangeValues = buildMap<String, JsonElement> {
                        // Each date bound is added only when present. A code with a start and no
                        // end gets only the MIN_DATE key, and one with neither gets no valuesJson
                        // at all.
                        jobCode.effectiveStart?.let { start ->
                            put(
                                "DROP_DOWN_ITEM_DATE_RANGE_MIN_DATE",
                                Json.encodeToJsonElement(
                                    DropdownItemDateRange(start, "labor_start_date")
                                )
                            )
                        }
                        jobCode.effectiveEnd?.let { end ->
                            put(
                                "DROP_DOWN_ITEM_DATE_RANGE_MAX_DATE",
                                Json.encodeToJsonElement(
                                    DropdownItemDateRange(end, "labor_finish_date")
                                )
                            )
                        }
                    }
                    ConfigDatabaseUtil.getDomainValue(
                        domainName = "labor_job_codes",
                        displayName = description,
                        value = costJobData.jobCodeMap[description] ?: description,
                        position = index.toLong(),
                        valuesJson = if (dateRangeValues.isNotEmpty()) ValuesJson(dateRangeValues) else null,
                    )
                }
            } else {
            listOf()
        }

        // Labor rates are emitted whether or not dynamic cost is on. Only the stored value
        // changes: it is mapped through costCodeMap when dynamic cost is on and is the raw rate
        // otherwise.
        val laborRateValues = costJobData.laborRates
            .mapIndexed { index, rate ->
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_labor_rates",
                    displayName = rate,
                    value = if (costJobData.isDynamicCostEnabled) costJobData.costCodeMap[rate] ?: rate else rate,
                    position = index.toLong(),
                )
            }
        // Only domain names that appear in the new list are cleared. The crew-combo, employee,
        // equipment, material and labor-rate domains are cleared only when they have at least one
        // new row, and when dynamic cost is off no job-code rows exist, so existing
        // labor_job_codes rows stay. cw_labor_crew and cw_equipment_crew are always cleared
        // because their "all crew" entry is always present.
        val domainValues =
            crewDomainValues + laborValues + equipmentValues + materialValues + jobCodeValues + laborRateValues + accountDomainValues

        //Delete existing values and insert new ones
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(
            configDataBase,
            (crewDomainValues + laborValues + equipmentValues + materialValues + jobCodeValues + laborRateValues + accountDomainValues).map { it.domainname }
                .distinct()
        )
        // This must run after the delete above. Otherwise the new rows would be removed along with
        // the old ones for the same domain names.
        ConfigDatabaseUtil.insertDomainValues(configDataBase, domainValues)
    }
}
