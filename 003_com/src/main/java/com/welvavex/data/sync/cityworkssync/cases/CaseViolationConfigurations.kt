/*
 * Seeds the local configuration database with the case violation setup: display groups and
 * attributes for each downloaded template, one classification with its form definition, domain
 * item type and module links, and a map service, layer and per-module layer selections. Each
 * public method first looks for existing data and skips what it finds, using a cache check, the
 * CWCV short code or the fixed map layer id. The fixed ids in the companion object make the rows
 * point at each other; for example, the form definition names the map layer. insertMapConfig finds
 * modules through the CWCV classification, so insertDomainItemClassification must run first for
 * layer selections to be created.
 */
package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.Sequence
import com.welvavex.data.createDomainItemType
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.PelnetixClassifications
import com.welvavex.data.repository.newAttributeDisplayGroup
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionUtil
import com.welvavex.data.repository.util.toLong
import com.welvavex.data.sync.cityworkssync.CaseViolationAllAttributes
import com.welvavex.data.sync.cityworkssync.DisplayCode
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationCardConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationFilterConfig
import com.welvavex.data.sync.cityworkssync.cases.filtersortandcardconfig.CaseViolationSortConfig
import com.welvavex.data.sync.cityworkssync.inspections.filtersortandcardconfig.QuickActionsCaseViolationDomainItemConfig
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text

import tables.apps.Application_DomainItemType
import tables.apps.Module_DomainItemClassification
import tables.pelnetix.CWViolationType
import tables.domain.DomainItemClassification
import tables.forms.AttributeDefinition
import tables.forms.AttributeDisplayGroup
import tables.forms.FormDefinition
import tables.map.MapLayer
import tables.map.MapLayerSelection
import tables.map.MapService
import tables.workflow.FormDefinitionDomainItemStatusType

/**
 * * **create display groups**
 * * **create attributes**
 * * **create classification**
 * * **create form definition**
 * * **create domain item type**
 * * **create application domain item type**
 * * **create module classification link**
 * * **insert map service**
 * * **insert map layer**
 * * **insert map layer selection**
 */
class CaseViolationConfigurations(
    private val configCache: ConfigCacheInterface,
    private val credentialsService: CredentialsServiceInterface,
) : CaseViolationConfigurationsInterface, DbClient {
    /**
     * Only insertMapConfig uses this property. The other two public methods take a ConfigDatabase
     * argument that shadows it, so their writes go to whichever database the caller passes.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Builds display groups and attributes for each downloaded template whose form lacks the full
     * case violation attribute set. It then writes all groups in one call and all attributes in a
     * second. An empty template list still reaches both insert calls, with empty lists.
     */
    override fun insertDisplayGroupAndAttributes(
        configDatabase: ConfigDatabase,
        downloadedViolationTemplates: List<CWViolationType>
    ) {
        // These lists collect rows across all templates, so the database is written twice in total
        // rather than twice per template.
        val displayGroups = arrayListOf<AttributeDisplayGroup>()
        val attributes = arrayListOf<AttributeDefinition>()
        downloadedViolationTemplates.forEach { violationType ->
            // Use the template's domain item type id as form definition id and skip it if its attributes already exist.
            val formDefinitionId = violationType.domainItemTypeId
            // The cache is read before anything is inserted, so two templates that share a
            // domainItemTypeId in one list both pass this check and both add groups and
            // attributes.
            if (!configCache.isFormAttributeExists(
                    formDefinitionId,
                    CaseViolationAllAttributes.entries.map { caseViolation -> caseViolation.name }
                )
            ) {
                // Each returned entry pairs a display group with a map whose values are attribute
                // lists. Flattening those values gives the group's attributes; for example, lists
                // of 3 and 2 attributes give 5.
                CaseViolationAttributeDefinitions.createDisplayGroupsAndAttributes(
                    formDefinitionId = formDefinitionId
                ).forEach { (displayGroup, groupAttributesMap) ->
                    val groupAttributes = groupAttributesMap.values.flatten()
                    displayGroups.add(displayGroup)
                    attributes.addAll(groupAttributes)
                }
            }
        }
        // Groups are written before the attributes that were built with them.
        ConfigDatabaseUtil.insertAttributeDisplayGroup(configDatabase, displayGroups)
        ConfigDatabaseUtil.insertAttributeDefinitions(configDatabase, attributes)
    }

    /**
     * Inserts the case violation classification and its linked rows only when no classification
     * with the CWCV short code exists. The guard uses the same short code that is written into the
     * new classification, so once this succeeds, later calls skip the block.
     */
    override fun insertDomainItemClassification(configDatabase: ConfigDatabase) {
        val pelnetixModule = configDatabase.applicationQueries.findModuleApplication("CWM")
            .executeAsOneOrNull()
        // When the module lookup finds no application, "-1" becomes the application id for both
        // the module link and the application domain item type.
        val applicationId = pelnetixModule?.id ?: "-1"

        val oldPelnetixClassification = configDatabase.domainItemClassificationQueries
            .findByShortCode(ShortCodes.CWCV.shortCode)
            .executeAsOneOrNull()
        if (oldPelnetixClassification == null) {
            info("Inserting Case Violation classification and related configuration")
            // Combines the fixed form definition and classification ids with the CWCV short code,
            // the case violation display code and the quick action config.
            val caseViolationDomainItemClassification = DomainItemClassification(
                PelnetixClassifications.CASE_VIOLATION.value,
                caseViolationFormDefinitionId,
                null,
                caseViolationClassificationId,
                true,
                null,
                ShortCodes.CWCV.shortCode,
                null,
                "CATEGORY_TYPE - SOFT",
                DisplayCode.CASE_VIOLATION.displayCode(),
                QuickActionsCaseViolationDomainItemConfig.config,
                false,
            )

            // Links the new classification to the module found above, at sort_order 7.
            val caseViolationModuleDomainItemClassification = Module_DomainItemClassification(
                application_id = applicationId,
                domainitemclassification_id = caseViolationClassificationId,
                sort_order = 7
            )

            // Ties domain item type "-6031" to the case violation form definition and
            // classification. The form definition id is the same string "-6031", which matches how
            // insertDisplayGroupAndAttributes uses a template's domain item type id as its form
            // definition id.
            val caseViolationDomainItemType = createDomainItemType(
                caseViolationDomainItemTypeId,
                "Case Violation",
                null,
                "-1",
                null,
                caseViolationFormDefinitionId,
                caseViolationClassificationId,
                null,
                null,
                null,
            )

            // Records the domain item type for the resolved application, marked creatable, under
            // the user id that credentialsService returns at the time of this call.
            val caseViolationApplicationDomainItemType = Application_DomainItemType(
                application_id = applicationId,
                domainItemTypes_id = caseViolationDomainItemTypeId,
                userId = credentialsService.getUserId(),
                isCreateable = true
            )

            // Points the form at caseViolationMapLayerId, the layer that insertMapConfig creates,
            // and carries the case violation card, sort and filter configs.
            val caseViolationFormDefinition = FormDefinition(
                caseViolationFormDefinitionId,
                "Case Violation Form",
                caseViolationMapLayerId,
                null,
                null,
                false.toLong(),
                null,
                "Case Violation Form",
                false.toLong(),
                null,
                null,
                CaseViolationCardConfig.config,
                CaseViolationSortConfig.config,
                CaseViolationFilterConfig.config,
                null,
                false.toLong(),
                null,
                null,
                null,
                false.toLong(),
                null,
                1,
                0L,
            )

            // One general group, at order 0L and labelled with the localized general string, holds
            // the sort and filter attributes.
            val caseViolationGeneralAttributeDisplayGroup = newAttributeDisplayGroup(
                Sequence.nextValStr,
                text(SharedRes.strings.general),
                0L,
                caseViolationFormDefinitionId,
            )

            // insertFormAndAttributeDefinitionForSortingAndFiltering fills this list inside the
            // transaction but writes nothing itself; the forEach below does the inserts.
            val generalAttributes = mutableListOf<AttributeDefinition>()

            // All rows go in inside one SQLDelight transaction. If any insert throws, nothing from
            // this block is kept, and the classification guard lets the next call try again. The
            // order follows the references built above: the form definition, then its group, then
            // the attributes in that group, then the classification before the module link and
            // domain item type that name it.
            configDatabase.transaction {
                insertFormAndAttributeDefinitionForSortingAndFiltering(
                    generalAttributes,
                    caseViolationGeneralAttributeDisplayGroup
                )
                configDatabase.formDefinitionQueries.insertInto(caseViolationFormDefinition)
                configDatabase.attributeDisplayGroupQueries.insertInto(
                    caseViolationGeneralAttributeDisplayGroup
                )
                generalAttributes.forEach { configDatabase.attributeDefinitionQueries.insertInto(it) }
                configDatabase.domainItemClassificationQueries.insertInto(
                    caseViolationDomainItemClassification
                )
                configDatabase.module_DomainItemClassificationQueries
                    .insertInto(caseViolationModuleDomainItemClassification)
                configDatabase.domainItemTypeQueries.insertInto(caseViolationDomainItemType)
                // Existing rows for this domain item type and form pair are deleted before the
                // insert, so the pair ends with a single status link even when an earlier one is
                // present.
                configDatabase.formDefinitionDomainItemStatusTypeQueries.deleteByDomainItemTypeAndFormDefinitionId(
                    caseViolationDomainItemTypeId,
                    caseViolationFormDefinitionId
                )
                configDatabase.formDefinitionDomainItemStatusTypeQueries.insertInto(
                    FormDefinitionDomainItemStatusType(
                        caseViolationFormDefinitionId,
                        null,
                        caseViolationDomainItemTypeId,
                        true,
                    )
                )
                ConfigDatabaseUtil.insertApplicationDomainItemType(
                    configDatabase,
                    listOf(caseViolationApplicationDomainItemType)
                )
            }
        }
    }

    /**
     * Appends seven sort and filter attribute definitions to the caller's list, each attached to
     * the given group and the case violation form and each taking its id from Sequence.nextValStr.
     * Labels stay as fixed keys such as caseTypeId or issuedBy, while several names are localized
     * strings. caseTypeId, violationId, issuedBy and completedBy are FieldTypeInteger with a
     * lookup table; issuedBy and completedBy share pelnetix_case_user. dateIssued is
     * FieldTypeDate, and the rest leave the field type to sortAndFilterAttribute.
     */
    private fun insertFormAndAttributeDefinitionForSortingAndFiltering(
        generalAttributes: MutableList<AttributeDefinition>,
        caseViolationGeneralAttributeDisplayGroup: AttributeDisplayGroup
    ) {
        generalAttributes.addAll(
            listOf(
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = "caseNumber",
                    label = "caseNumber",
                    description = "caseNumber",
                ),
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = text(SharedRes.strings.template),
                    label = "caseTypeId",
                    description = "caseTypeId",
                    lookupTableName = "pelnetix_case_type",
                    fieldType = "FieldTypeInteger",
                ),
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = "violationDesc",
                    label = "violationDesc",
                    description = "violationDesc",
                ),
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = text(SharedRes.strings.case_violation_violation_type),
                    label = "violationId",
                    description = "violationId",
                    lookupTableName = "pelnetix_case_violation_type_description",
                    fieldType = "FieldTypeInteger",
                ),
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = text(SharedRes.strings.case_violation_issued_date),
                    label = "dateIssued",
                    description = text(SharedRes.strings.case_violation_issued_date),
                    fieldType = "FieldTypeDate",
                ),
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = text(SharedRes.strings.case_violation_issued_by),
                    label = "issuedBy",
                    description = text(SharedRes.strings.case_violation_issued_by),
                    lookupTableName = "pelnetix_case_user",
                    fieldType = "FieldTypeInteger",
                ),
                AttributeDefinitionUtil.sortAndFilterAttribute(
                    _id = Sequence.nextValStr,
                    attributeDisplayGroupId = caseViolationGeneralAttributeDisplayGroup._id,
                    formDefinitionId = caseViolationFormDefinitionId,
                    name = text(SharedRes.strings.case_violation_completed_by),
                    label = "completedBy",
                    description = text(SharedRes.strings.case_violation_completed_by),
                    lookupTableName = "pelnetix_case_user",
                    fieldType = "FieldTypeInteger",
                ),
            )
        )
    }

    /**
     * Creates the case violation map service and layer only when layer caseViolationMapLayerId is
     * absent. It then adds a layer selection for each module linked to the CWCV classification
     * that lacks one. Once the layer exists, the whole block is skipped, selections included, so
     * modules linked to the classification later get no selection from this method.
     */
    override fun insertMapConfig() {
        val existingMapLayer = configDatabase.mapLayerQueries
            .selectByIds(listOf(caseViolationMapLayerId))
            .executeAsList()
            .firstOrNull()
        if (existingMapLayer == null) {
            val caseViolationMapService = MapService(
                caseViolationMapServiceId,
                0L,
                true,
                "Case Violation Map Service",
                "",
                "",
                "",
                "",
                null,
                false.toLong(),
                false.toLong()
            )
            // The service is inserted before the layer that names caseViolationMapServiceId.
            configDatabase.mapServiceQueries.insertInto(caseViolationMapService)

            val caseViolationMapLayer = MapLayer(
                caseViolationMapLayerId,
                caseViolationMapServiceId,
                "Case Violation",
                "WorkOrderDetail",
                0L,
                "Overlay",
                true.toLong(),
                "",
                true.toLong(),
                "objectid",
                6L,
                "",
                1.0,
                "",
                null,
                false.toLong(),
                null,
                null,
                null,
                false,
                null
            )
            // The layer names the service above, and the form definition from
            // insertDomainItemClassification names this layer's id.
            configDatabase.mapLayerQueries.insertInto(caseViolationMapLayer)

            // This is null when insertDomainItemClassification has not stored the classification
            // yet.
            val pelnetixClassification = configDatabase.domainItemClassificationQueries
                .findByShortCode(ShortCodes.CWCV.shortCode)
                .executeAsOneOrNull()
            val allModule_DomainItemClassifications =
                configDatabase.module_DomainItemClassificationQueries.selectAll().executeAsList()
            // Holds the application ids of each module link whose classification id equals the
            // CWCV classification's id.
            val allLinkedCaseViolationItemModules =
                allModule_DomainItemClassifications.filter { it.domainitemclassification_id == pelnetixClassification?.id }
                    .map { it.application_id }
            allLinkedCaseViolationItemModules.forEach { moduleId ->
                val allCaseViolationMapLayerSelections =
                    configDatabase.mapLayerSelectionQueries.selectByModuleId(
                        moduleId
                    ).executeAsList()
                // Holds this module's selections that already point at the case violation layer; a
                // selection is added only when this list is empty.
                val isApplicationIdMappedWithCaseViolationLayerId =
                    allCaseViolationMapLayerSelections.filter { it.maplayer_id == caseViolationMapLayerId }
                if (isApplicationIdMappedWithCaseViolationLayerId.isEmpty()) {
                    configDatabase.mapLayerSelectionQueries.insertInto(
                        MapLayerSelection(
                            caseViolationMapLayerId + moduleId,
                            true.toLong(),
                            0L,
                            "Case Violations",
                            moduleId,
                            caseViolationMapLayer._id,
                            true.toLong(),
                            true.toLong(),
                            false.toLong(),
                            "",
                            0L,
                            false.toLong(),
                            "",
                            1.0,
                            null,
                            ""
                        )
                    )
                }
            }
        }
    }

    /**
     * Fixed ids shared by all methods so that the inserted rows reference each other; the form
     * definition and the domain item type use the same value.
     */
    companion object {
        val caseViolationDomainItemTypeId = "-6031"
        val caseViolationFormDefinitionId = "-6031"
        val caseViolationClassificationId = "-6030"
        val caseViolationMapLayerId = "630"
        val caseViolationMapServiceId = "631"
    }
}
