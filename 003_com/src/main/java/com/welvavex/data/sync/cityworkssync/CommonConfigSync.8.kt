package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.ConfigDatabaseUtil.KeyType
import com.welvavex.data.Sequence
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn
import tables.pelnetix.Crew
import tables.pelnetix.StoreroomStock
import tables.domain.Relationship
import tables.forms.AttributeDefinition
import tables.forms.DomainValue

class CommonConfigSync(
    private val pelnetixService: PelnetixServiceInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface,
) : CommonConfigSyncInterface, DbClient {

    override suspend fun downloadCrews(
        tempDb: Boolean,
        employeeSid: Int
    ): List<CrewBase> {
        info("Downloading Crews")

        val crewIds = pelnetixService.fetchCrewIds(
            employeeSid = employeeSid,
            sequenceID = 0,
        )

        val crews = pelnetixService.fetchCrewByIds(crewIds)

        val crewList: MutableList<Crew> = mutableListOf()
        crews.forEach {
            crewList.add(
                Crew(
                    crewId = it.crewId?.toLong(),
                    crewName = it.crewName,
                    defaultStoreRoom = it.defaultStoreroom,
                )
            )
        }
        val configDatabase: ConfigDatabase =
            if (tempDb) getConfigTempDatabase()
            else getConfigDatabase()

        //Creating storeroom and crew storeroom domain
        val crewStoreRoomDomains = mutableListOf<DomainValue>()
        val storeroomDomains =
            configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_storeroom")
                .executeAsList()

        val crewDefaultStorerooms = crews.map { it.defaultStoreroom }.distinct()
        val nonDefaultStorerooms = storeroomDomains.filter { !crewDefaultStorerooms.contains(it.id) }

        crewList.forEach { crew ->
            crewStoreRoomDomains.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_crew_storeroom",
                    domainValueId = "${crew.defaultStoreRoom}-=-${crew.crewId}",
                    domainValueName = "${crew.defaultStoreRoom} (${crew.crewName})",
                    keyType = KeyType.String.typeId
                ))
            configDatabase.crewQueries.insertInto(crew)
        }

        // The set keeps one storeroom-wide entry per storeroom even when several crews share it.
        val storeRooms = crewList.map { it.defaultStoreRoom }.toSet()

        storeRooms.forEach { storeRoom ->
            crewStoreRoomDomains.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_crew_storeroom",
                    domainValueId = "$storeRoom-=--1",
                    domainValueName = storeRoom,
                    keyType = KeyType.String.typeId
                ))
        }

        // Storerooms from "cw_storeroom" that no crew uses as a default still get a storeroom-wide
        // entry. Excluding crew defaults keeps their ids from clashing with the entries added
        // above.
        nonDefaultStorerooms.forEach {
            crewStoreRoomDomains.add(
                ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_crew_storeroom",
                    domainValueId = "${it.id}-=--1",
                    domainValueName = it.id,
                    keyType = KeyType.String.typeId
                ))
        }

        crewStoreRoomDomains.forEach {
            configDatabase.domainValueQueries.insertInto(it)
        }

        // Crew rows and domain values are written before the relationships that refer to them.
        createDefaultCrewRelationships(crews)

        // Returns the crews as fetched from the service, not the rows written locally.
        return crews
    }

    /**
     * Attribute definitions are read from the main config database. A missing definition only
     * skips the pairs that need it.
     */
    private fun createDefaultCrewRelationships(crews: List<CrewBase>) {
        // Relates the default crew to the equipment crew, the labor crew and either the
        // material storeroom (storeroom licensed) or the material crew
        val defaultCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "default_crew"
        )
        val storerroomAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "material_storeroom"
        )
        val equipmentCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "equipment_crew"
        )
        val laborCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "labor_crew"
        )
        val materialCrewAttributeDefinition = findAttributeDefinitionByFormAndColumn(
            WorkOrderConfigurations.workorderClassificationFormDefinitionId, "material_crew"
        )

        createDefaultCrewRelationships(
            defaultCrewAttributeDefinition,
            equipmentCrewAttributeDefinition,
            crews
        ) { it.crewName.toString() }
        createDefaultCrewRelationships(
            defaultCrewAttributeDefinition,
            laborCrewAttributeDefinition,
            crews
        ) { it.crewName.toString() }

        // Licensed storerooms relate the default crew to the material storeroom, otherwise to the material crew
        if (ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.userId)
        ) {
            createDefaultCrewRelationships(
                defaultCrewAttributeDefinition,
                storerroomAttributeDefinition,
                crews
            ) { "${it.defaultStoreroom}-=-${it.crewId}" }
        } else {
            createDefaultCrewRelationships(
                defaultCrewAttributeDefinition,
                materialCrewAttributeDefinition,
                crews
            ) { it.crewId.toString() }
        }
    }

    private fun findAttributeDefinitionByFormAndColumn(
        formDefinitionId: String,
        columnName: String
    ) = getConfigDatabase().attributeDefinitionQueries
        .findByColumnNameAndFormDefinitionId(
            columnName,
            formDefinitionId
        ).executeAsList().firstOrNull()

    /**
     * Replaces every relationship between the two definitions with one per named crew. The parent
     * key is the crew id, or the string "null" when the id is absent.
     */
    private fun createDefaultCrewRelationships(
        defaultCrewAttributeDefinition: AttributeDefinition?,
        childAttributeDefinition: AttributeDefinition?,
        crews: List<CrewBase>,
        childKey: (CrewBase) -> String,
    ) {
        // If either definition is missing, nothing is cleared or inserted and only a warning is
        // logged.
        if (defaultCrewAttributeDefinition != null && childAttributeDefinition != null) {
            val relationshipList = mutableListOf<Relationship>()
            crews.forEach {
                // Crews without a name get no relationship.
                if (it.crewName != null) {
                    relationshipList.add(
                        Relationship(
                            Sequence.nextValStr,
                            defaultCrewAttributeDefinition.id,
                            it.crewId?.toString() ?: "null",
                            childAttributeDefinition.id,
                            "SHOW_ALL_RECORDS",
                            childKey(it)
                        )
                    )
                }
            }
            // Clearing and reinserting run in one transaction, so a rerun replaces the rows
            // instead of duplicating them.
            getConfigDatabase().transaction {
                clearAllRelationshipsByChildGroup(
                    defaultCrewAttributeDefinition.id,
                    childAttributeDefinition.id
                )
                relationshipList.forEach {
                    getConfigDatabase().relationshipQueries.insertInto(it)
                }
            }
        } else warn("Failed to create relationship for default crew")
    }

    /**
     * Links each "cw_crew_storeroom" entry to the stock materials it may use. crewMaterials is
     * keyed by crew id.
     */
    private fun createCrewStoreroomAndMaterialRelationShip(
        tempDb: Boolean,
        crewMaterials: Map<Int, List<MaterialBase>>
    ) {
        info("creating crew storeroom material relationship")

        val configDatabase: ConfigDatabase =
            if (tempDb) getConfigTempDatabase()
            else getConfigDatabase()

        val storerroomAttributeDefinition = configDatabase.attributeDefinitionQueries
            .findByColumnNameAndFormDefinitionId(
                "material_storeroom",
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            ).executeAsList().firstOrNull()
        val materialAttributeDefinition = configDatabase.attributeDefinitionQueries
            .findByColumnNameAndFormDefinitionId(
                "material_storeroom_stock",
                WorkOrderConfigurations.workorderClassificationFormDefinitionId
            ).executeAsList().firstOrNull()

        if (storerroomAttributeDefinition != null && materialAttributeDefinition != null) {

            // Clear existing relationships
            configDatabase.relationshipQueries
                .deleteByParentAttributeDefinitionId(listOf(storerroomAttributeDefinition.id))

            val storeroomDomains =
                configDatabase.domainValueQueries.getDomainValuesByDomainName("cw_crew_storeroom")
                    .executeAsList()

            // Stock is grouped by storeroom so each domain entry can look up its materials
            // directly.
            val storeStock = configDatabase.storeroomStockQueries.selectAll().executeAsList()
                .groupBy { stock -> stock.storeroom }
            val relationshipList = mutableListOf<Relationship>()
            storeroomDomains.forEach { domainValue ->
                val parts =
                    domainValue.id.split("-=-")

                if (parts.size > 1) {
                    // A -1 crew id marks a storeroom-wide entry, which relates to all stock in
                    // that storeroom.
                    if (parts[1].toLong() == -1L) {
                        // building material for all crew under this storeroom
                        val storeroom = parts[0]
                        storeStock[storeroom]?.forEach {
                            relationshipList.add(
                                Relationship(
                                    Sequence.nextValStr,
                                    storerroomAttributeDefinition.id,
                                    domainValue.id,
                                    materialAttributeDefinition.id,
                                    it.materialSid?.toString(),
                                    null
                                )
                            )
                        }
                    } else {
                        // build a material for specific crew within a storeroom
                        val crewId =
                            parts[parts.size - 1]

                        // A crew with no entry in crewMaterials gets no material relationships.
                        val materials = crewMaterials[crewId.toInt()]
                        if (materials != null) {
                            // Everything before the last segment is the storeroom. With a single
                            // separator this is just the first part.
                            val storeroom = parts.dropLast(1).joinToString()
                            val materialstock = storeStock[storeroom]

                            // Only materials that are both on the crew's list and stocked in the
                            // storeroom are related. If the storeroom has no stock, none are.
                            materials.filter { materialBase ->
                                materialstock?.any {
                                    // The two materialSid fields are compared as Int.
                                    it.materialSid?.toInt() == materialBase.materialSid
                                } == true
                            }.forEach {
                                relationshipList.add(
                                    Relationship(
                                        Sequence.nextValStr,
                                        storerroomAttributeDefinition.id,
                                        domainValue.id,
                                        materialAttributeDefinition.id,
                                        it.materialSid?.toString(),
                                        null
                                    )
                                )
                            }
                        }
                    }
                } else {
                    //creating material storeroom stock relationship
                    val storeroom = domainValue.id
                    // An id with no separator is taken as a plain storeroom id, and all of its
                    // stock is related.
                    val materialStock = storeStock[storeroom]
                    materialStock?.forEach {
                        relationshipList.add(
                            Relationship(
                                Sequence.nextValStr,
                                storerroomAttributeDefinition.id,
                                domainValue.id,
                                materialAttributeDefinition.id,
                                it.materialSid?.toString(),
                                null
                            )
                        )
                    }
                }
            }
            relationshipList.forEach {
                configDatabase.relationshipQueries.insertInto(it)
            }

        } else warn("Failed to create relationship for crew, storeroom and material")
    }
}
