package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import tables.pelnetix.Material
import tables.forms.DomainValue

class CommonConfigSync(
    private val pelnetixService: PelnetixServiceInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface,
) : CommonConfigSyncInterface, DbClient {
    override fun disableAccountAttribute(costAttributes: Collection<AttributeDefinitionData>): List<AttributeDefinitionData> {
        return costAttributes.map { attribute ->
            if (attribute.referenceDataTable == "cw_account") attribute.copy(accountPicker = false, required = false)
            else attribute
        }
    }

    override suspend fun downloadAccountDomainValues(): List<DomainValue> {
        info("Downloading Account Domain Values")
        val result = pelnetixService.fetchCodes(codeKeys = listOf("GLACCOUNT"))
        // A missing GLACCOUNT key yields no domain values.
        val accounts = result["GLACCOUNT"] ?: listOf()
        return accounts.mapIndexed { index, account ->
            ConfigDatabaseUtil.getDomainValue(
                domainName = "cw_account",
                domainValueName = account.code.toString(),
                description = account.description,
                index = index
            )
        }
    }

    override suspend fun downloadCrewMaterials(
        tempDb: Boolean,
        crews: List<CrewBase>
    ): Map<Int, List<MaterialBase>> {
        info("Downloading Crew Materials")
        // Crews without a crewId are skipped and get no entry in the result.
        val crewIds = crews.mapNotNull { it.crewId }
        val crewMaterialIds = pelnetixService.fetchMaterialIds(crewIds)
        val distinctCrewMaterialIds = crewMaterialIds.values.flatten().distinct()

        // Every read and write below goes to the database chosen here.
        val configDataBase = if (tempDb) configTempDatabase else configDatabase
        // Materials stocked in storerooms that are not assigned to any crew
        val storeroomMaterialIds = configDataBase.storeroomStockQueries.findMaterialSidNotIn(
            crewMaterialIds.values.flatten().map { it.toLong() }
        ).executeAsList().mapNotNull { it.materialSid?.toInt() }

        val materialList = pelnetixService.fetchMaterial(
            materialSids = distinctCrewMaterialIds + storeroomMaterialIds
        ).sortedBy { it.materialSid }

        // Each crew's list keeps materialList's order, sorted by materialSid. Example: crews
        // 1→[5,7] and 2→[7] give distinct ids [5,7].
        val crewMaterials = crewMaterialIds.mapValues { crewMaterialId ->
            materialList.filter { crewMaterialId.value.contains(it.materialSid) }
        }

        // Clears all cw_material domain values first so each run rebuilds them instead of
        // appending duplicates.
        ConfigDatabaseUtil.deleteDomainValuesByDomainNames(
            configDataBase,
            listOf("cw_material")
        )
        // distinctBy stops the same materialSid from being inserted twice if the fetch repeats it.
        materialList.distinctBy { it.materialSid }.forEachIndexed { index, materialBase ->
            val material = Material(
                materialBase.materialSid?.toLong(),
                materialBase.materialUid,
                materialBase.description,
                materialBase.splittable
            )

            // Only materials outside every crew's list get a cw_material domain value. Index is
            // the position in the sorted, de-duplicated list, so stored indices can have gaps.
            if (distinctCrewMaterialIds.contains(material.materialSid?.toInt()).not()) {
                val domainValue = ConfigDatabaseUtil.getDomainValue(
                    domainName = "cw_material",
                    domainValueName = material.materialSid.toString(),
                    description = material.description,
                    index = index,
                    keyType = ConfigDatabaseUtil.KeyType.Long.ordinal.toLong()
                )
                configDataBase.domainValueQueries.insertInto(domainValue)
            }

            configDataBase.materialQueries.insertInto(material)
        }

        // The result is returned whether or not the storeroom relationship is created.
        if (ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())) {
            createCrewStoreroomAndMaterialRelationShip(
                tempDb = tempDb, crewMaterials = crewMaterials
            )
        }

        return crewMaterials
    }
}
