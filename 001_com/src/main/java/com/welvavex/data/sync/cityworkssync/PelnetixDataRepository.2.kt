package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.entity.Configuration
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import kotlinx.datetime.Clock
import tables.apps.Application
import tables.pelnetix.CWAssetAliases
import tables.pelnetix.CWEntity
import tables.pelnetix.CWInspectionTemplateEntityType
import tables.pelnetix.CWModule
import tables.user.UserAccount_Application

class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface
) : PelnetixDataRepositoryInterface, DbClient {

    override fun persistPelnetixApplication(userId: String, tempDb: Boolean) {
        (if(tempDb) getConfigTempDatabase() else getConfigDatabase()).apply {
            with(applicationQueries) {
                insertInto(
                    Application(
                        1L,
                        0L,
                        null,
                        "Pelnetix",
                        1L,
                        null,
                        "-1000",
                        0L,
                        "CWM",
                        null,
                        text(SharedRes.strings.unity_maintain),
                        1L,
                        true,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        false,
                        true,
                        null,
                        null,
                        null,
                        false,
                        null,
                        "SYNCED",
                        Clock.System.now().toString()
                    )
                )
            }
            // The application id here must match the "-1000" inserted above, or the user is linked
            // to no application.
            with(userAccount_ApplicationQueries) {
                insertInto(
                    UserAccount_Application(
                        userId,
                        "-1000"
                    )
                )
            }
        }
    }

    /**
     * All remote fetches finish before any write, so a failed fetch leaves the stored tables
     * unchanged.
     */
    override suspend fun downloadAssetGroupsAndEntityTypes(tempDb: Boolean) {

        info("-- Entity Groups --")

        val currentDb = if(tempDb) getConfigTempDatabase() else getConfigDatabase()

        val pwEntityGroups = pelnetixService.fetchEntityGroups()

        val entityGroups = pwEntityGroups.map { CWModule(it.module, it.moduleName) }

        info("")
        info("-- EntityTypes By Modules --")

        val pwEntityTypes = pelnetixService.fetchEntityTypes(
            entityGroupsRequest = pwEntityGroups.mapNotNull { it.module }
        )

        info("")
        info("-- EntityConfiguration By EntityTypes --")

        val entityTypeCodes = pwEntityTypes.mapNotNull { it.code }
        // Duplicate codes are removed only for the configuration request; the template request
        // below sends the list as fetched.
        val distinctCodes = entityTypeCodes.toSet().toList()
        val configurationRequest =
            Configuration(codeCollection = distinctCodes)
        val entityConfigurations = pelnetixService.fetchConfiguration(
            entityConfigRequest = configurationRequest
        )

        val configCollection = convertConfigurationToEntityUidFields(entityConfigurations)

        info("")
        info("-- Inspection Template --")

        val entityTypeCode = pwEntityTypes.mapNotNull { it.code }
        val inspTemplates = pelnetixService.fetchInspectionTemplatesByEntityTypes(
            entityTypeCollectionRequest = entityTypeCode
        )

        val inspTemplateIdCollection = inspTemplates.mapNotNull { it.inspTemplateId }
        val inspTempEntities = pelnetixService.fetchInspectionTemplatesEntityTypes(
            inspTemplateIdCollection
        )

        val cwInspTempEntityTypes = inspTempEntities.map { entity ->
            CWInspectionTemplateEntityType(
                entity.applyToEntity,
                entity.inspTemplateId?.toLong(),
                inspTemplates.find { it.inspTemplateId == entity.inspTemplateId }?.getQAModel()?.ordinal?.toLong()
            )
        }

        info("")
        info("--Asset Aliases--")

        val pwAssetAliases = pelnetixService.fetchEntityAliases()

        val entityAliases = mutableListOf<CWAssetAliases>()

        // Each alias becomes its own row, and assets with null aliasNames add nothing.
        pwAssetAliases.forEach {
            val assetName = it.assetName
            it.aliasNames?.forEach { alias ->
                entityAliases.add(CWAssetAliases(assetName, alias))
            }
        }

        val cwEntities = pwEntityTypes.map { entity ->
            CWEntity(
                entity.code,
                entity.description,
                entity.entityTableType?.ordinal?.toLong() ?: 0L,
                configCollection[entity.code]?.toString() ?: "",
                "",
                entity.module.toString()
            )
        }

        // Replace the stored Pelnetix modules, entity types, aliases and template entity types
        currentDb.transaction {
            // The `!in` check compares whole rows, so a stored module whose name changed is
            // deleted here and then reinserted by the insert pass below.
            with(currentDb.cWModuleQueries) {
                selectAll().executeAsList().forEach {
                    if (it !in entityGroups) {
                        deleteById(it.module)
                    }
                }
            }

            with(currentDb.cWEntityQueries) {
                selectAll().executeAsList().forEach {
                    // A stored entity differing in any field is deleted and then reinserted below,
                    // so updateBy only runs for rows whose fields already match.
                    if (it !in cwEntities) {
                        deleteByCode(it.code)
                    }
                }
            }

            with(currentDb.cWAssetAliasesQueries) {
                selectAll().executeAsList().forEach {
                    if (it !in entityAliases) {
                        deleteById(it.asset_number)
                    }
                }
            }

            with(currentDb.cWInspectionTemplateEntityTypeQueries) {
                // Template entity types have no matching key, so they are cleared and fully
                // rebuilt on every run.
                deleteAll()
            }

            entityGroups.forEach {
                with(currentDb.cWModuleQueries) {
                    if (selectById(it.module).executeAsOneOrNull() == null)
                        insertInto(it)
                }
            }

            cwEntities.forEach {
                with(currentDb.cWEntityQueries) {
                    if (selectByCode(it.code).executeAsOneOrNull() == null)
                        insertInto(it)
                    else
                        updateBy(it)
                }
            }

            entityAliases.forEach {
                with(currentDb.cWAssetAliasesQueries) {
                    if (selectById(it.asset_number).executeAsOneOrNull() == null)
                        insertInto(it)
                }
            }

            cwInspTempEntityTypes.forEach {
                with(currentDb.cWInspectionTemplateEntityTypeQueries) {
                    insertInto(it)
                }
            }
        }
    }
}
