/*
 * Builds the dialog states and navigation payloads for creating a new domain item: category and
 * type hierarchies, template lists, related-activity prompts and warnings about selected map
 * assets. getCreateDomainItemModel opens the first dialog. Each selection comes back through
 * getUpdatedCreateDomainItemModel, which either drills one level deeper or, at a leaf, resolves
 * the domain item type id and encodes the creation parameters as JSON. State between steps is kept
 * only in the extraArgs map that every DialogState carries: the classification id, the prebuilt
 * hierarchy tree, the navigation path and any child assets. A separate map path turns selected
 * FeatureItems into GisAssetModels, collects their layer and subtype names, and checks them
 * against the compatible layers in the config cache.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.FeatureItem
import com.welvavex.data.FeatureType
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.pelnetix.CWEntityData
import com.welvavex.data.repository.domainitem.DomainItemData
import com.welvavex.data.repository.domainitem.DomainItemDataHelperInterface
import com.welvavex.data.repository.domainitem.DomainItemDisplayItem
import com.welvavex.data.repository.domainitem.DomainItemRepositoryInterface
import com.welvavex.data.repository.isPelnetixCaseClassification
import com.welvavex.data.repository.isPelnetixClassification
import com.welvavex.data.repository.isPelnetixInspectionClassification
import com.welvavex.data.repository.isPelnetixServiceRequestClassification
import com.welvavex.data.repository.isPelnetixWorkorderClassification
import com.welvavex.data.repository.util.json
import com.welvavex.data.repository.workflow.DomainItemClassificationData
import com.welvavex.data.repository.workflow.DomainItemTypeData
import com.welvavex.data.repository.workflow.WorkflowRepositoryInterface
import com.welvavex.data.sync.cityworkssync.PelnetixDomainItemSource
import com.welvavex.data.sync.cityworkssync.ShortCodes
import com.welvavex.data.sync.cityworkssync.cases.CaseConfigurations
import com.welvavex.data.sync.cityworkssync.cases.CaseViolationConfigurations
import com.welvavex.data.sync.cityworkssync.inspections.InspectionConfigurations
import com.welvavex.data.sync.cityworkssync.servicerequests.ServiceRequestConfigurations
import com.welvavex.data.sync.cityworkssync.workorders.WorkOrderConfigurations
import com.welvavex.data.sync.forms.SmartFormsConfigurations
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.info
import com.welvavex.presenter.map.MapLayerInfo
import com.welvavex.presenter.map.MapRepository
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import dev.icerock.moko.resources.desc.PluralFormatted
import dev.icerock.moko.resources.desc.StringDesc
import kotlinx.serialization.encodeToString
import org.koin.core.Koin
import tables.pelnetix.CWBusinessCaseLabel
import tables.pelnetix.CWEntity
import tables.domain.DomainItemClassification
import tables.domain.DomainItemTypeMapLayer
import tables.forms.DomainValue
import tables.map.MapLayer

/**
 * Keeps no mutable fields, so every result is built from the config caches, configDatabase
 * queries, mapRepository and the extraArgs passed in.
 */
class CreateDomainItemHelper(val configCacheInterface: ConfigCacheInterface,
    val domainItemRepository: DomainItemRepositoryInterface,
    val domainItemDataHelper: DomainItemDataHelperInterface,
    private val workflowRepository: WorkflowRepositoryInterface,
    private val attachmentRepository: AttachmentRepositoryInterface,
    val mapRepository: MapRepository) : CreateDomainItemHelperInterface, DbClient {

    /**
     * Resolved through injectDB, which relies on the DbClient getKoin override at the end of the
     * class.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Returns null when there is no current classification id. Pelnetix classifications get a
     * drill-down hierarchy dialog. Every other case gets a flat list of the current application's
     * domain item types that have canCreateNew == true. Because the returns sit inside let, they
     * exit the whole function. With no current application, or no cached types for it, the result
     * is null.
     */
    override suspend fun getCreateDomainItemModel(currentClassificationId: String?, parentDomainItemId: Long?, childDomainItems: List<DomainItemDisplayItem>?, childGisAssetModels: List<GisAssetModel>?): CreateDomainItemModel? {
        return currentClassificationId?.let { classId ->
            val classification = configCacheInterface.domainItemClassificationCache.get(classId)
            // A classification id missing from the cache gives null here and falls to the flat
            // type list.
            if (classification != null && isPelnetixClassification(classification)) {
                val extraArgs = mutableMapOf<ExtraArgKey, Any>()
                // Each optional input is stored only when it is non-null, so later readers treat a
                // missing key as "not provided".
                parentDomainItemId?.let { extraArgs[ExtraArgKey.PARENT_DOMAIN_ITEM_INTERNAL_ID] = it }

                childDomainItems?.let { extraArgs[ExtraArgKey.CHILD_DOMAIN_ITEMS] = it }
                // The "true" marker records that these assets arrived with the hierarchy entry.
                // getUpdatedCreateDomainItemModel runs processSelectedGisAssets only when this key
                // is absent, so assets passed in here skip that step.
                childGisAssetModels?.let { extraArgs[ExtraArgKey.CHILD_GIS_ASSET_MODEL] = it; extraArgs[ExtraArgKey.HIERARCHY_CHILD_GIS_ASSET_MODEL] = "true" }

                extraArgs[ExtraArgKey.CLASSIFICATION_ID] = classification.id
                // The whole tree is built once here and stored in extraArgs, so later drill-down
                // steps walk it without querying the database again.
                extraArgs[ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY] = getGroupDomainItemHierarchy(classId)
                // An empty path means the dialog shows the root level.
                // drillDownCreateDomainItemHierarchy appends one id per selection.
                extraArgs[ExtraArgKey.HIERARCHY_NAV_PATH] = mutableListOf<String>()
                val dialogState = createDomainItemHierarchyDialogState(parentSid = "0", extraArgs = extraArgs)
                return CreateDomainItemModel(dialogState, null)
            } else {
                val applicationId = GlobalState.currentApplicationId ?: return null
                val domainItemTypes = configCacheInterface.domainItemTypesByApplicationCache.get(applicationId) ?: return null
                return CreateDomainItemModel(
                    DialogState(
                        dialogTag = DialogTag.FILTERED_DOMAIN_ITEM_TYPES,
                        dialogType = DialogType.LIST_CONTENT,
                        dialogListContents = domainItemTypes.filter { it.canCreateNew == true }.map {
                            // A missing description shows as an empty label. The row id is the
                            // domain item type id, which later comes back as selectedItemId.
                            DialogListContentItem(it.description ?: "", it.id)
                        }),
                    null
                )
            }
        }
    }

    /**
     * Requires CLASSIFICATION_ID to be present as a String, since the cast is unchecked. Returns
     * null when no hierarchy tree is stored or the level at the current path has no children. The
     * current node and its children are looked up with nodeAt and childrenAt, using the root tree
     * and the path stored under HIERARCHY_NAV_PATH.
     */
    override fun createDomainItemHierarchyDialogState(parentSid: String, extraArgs: Map<ExtraArgKey, Any>): DialogState? {
        val classificationId = extraArgs[ExtraArgKey.CLASSIFICATION_ID] as String

        val hierarchyNode = extraArgs[ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY]
            as? DomainItemCreationHierarchy
            ?: return null

        // A missing or non-list path is treated as empty, which selects the root level.
        val path = extraArgs[ExtraArgKey.HIERARCHY_NAV_PATH] as? List<String> ?: emptyList()
        val currentNode = nodeAt(hierarchyNode, path)
        val children = childrenAt(hierarchyNode, path)
        val dialogItems: MutableList<DialogListContentItem> = children.map {
            // The third argument is true for rows that are not domain item types, and the fourth
            // is the child count. Each row therefore carries whether it is a type leaf and how
            // many entries lie below it.
            DialogListContentItem(
                it.description ?: "",
                it.id,
                !it.isDomainItemType,
                it.children.size.toLong()
            )
        }.toMutableList()
        // A null result tells callers that there is no further level to show.
        if (dialogItems.isEmpty()) return null
        // A missing node or node tag falls back to HIERARCHY_CATEGORY. This tag decides which
        // branch getUpdatedCreateDomainItemModel takes on the next selection.
        val dialogTag = currentNode?.dialogTag ?: DialogTag.HIERARCHY_CATEGORY
        val titleParam = getCreateDomainItemDialogTitle(
            dialogTag = dialogTag,
            classificationId = classificationId)
        return DialogState(
            extraArgs = extraArgs,
            dialogTag = dialogTag,
            dialogType = DialogType.LIST_WITH_DRILL_DOWN,
            dialogTitle = titleParam.first,
            dialogBackButtonTitle = titleParam.second,
            dialogCancelTitle = text(SharedRes.strings.cancel),
            dialogListContents = dialogItems
        )
    }

    /**
     * Builds the hierarchy dialogs for every level above the given leaf domain item type id
     * when the classification uses a soft type filter.
     *
     * @param domainItemTypeId Selected leaf; when null, returns an empty list.
     * @return Hierarchy dialog states ordered from the parent level up to the root.
     */
    override fun createDomainItemHierarchyDrillDownDialogState(domainItemTypeId: String?,
        extraArgs: Map<ExtraArgKey, Any>): List<DialogState> {
        // The unchecked cast requires CLASSIFICATION_ID to be a String in extraArgs.
        val classificationId = extraArgs[ExtraArgKey.CLASSIFICATION_ID] as String
        val classification = configCacheInterface.domainItemClassificationCache.get(classificationId)

        // Only classifications whose type filter contains "SOFT" rebuild ancestor dialogs. Every
        // other case returns an empty list.
        val isSoft = classification?.domainItemTypeFilter?.contains("SOFT") == true
        val result = mutableListOf<DialogState>()
        if (isSoft && domainItemTypeId != null) {
            val root = extraArgs[ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY] as? DomainItemCreationHierarchy
            // A missing tree, or a type id that pathToLeafDomainItemType does not find, leaves
            // path null and the result empty.
            val path = root?.let { pathToLeafDomainItemType(it, domainItemTypeId) }

            if (path != null) {
                // Prefix i holds the first i path entries, so the leaf's own entry is never
                // included. For path [A, B, C] the prefixes are [], [A] and [A, B]. Inserting each
                // at index 0 gives the order [A, B], [A], []: deepest level first, root last.
                // Levels whose dialog comes back null are skipped.
                for (i in path.indices) {
                    val prefix = path.take(i)
                    // Copies the map so that each dialog state holds its own path and the caller's
                    // extraArgs stay unchanged.
                    val extra = extraArgs.toMutableMap().apply { put(ExtraArgKey.HIERARCHY_NAV_PATH, prefix.toMutableList()) }

                    createDomainItemHierarchyDialogState("0", extra)?.let { result.add(0, it) }
                }
            }
        }

        return result
    }

    /**
     * Returns (title, back button title) for a dialog tag. Classifications whose type filter
     * contains "ASSET_TYPE" use the asset wording. All others use the category and template
     * wording. A tag missing from the chosen map, such as DEFAULT, falls back to select_a_template
     * and back. Example: the case violation id with FILTERED_DOMAIN_ITEM_TYPES and no ASSET_TYPE
     * filter gives the violation-type title with a plain back button.
     */
    private fun getCreateDomainItemDialogTitle(dialogTag: DialogTag, classificationId: String): Pair<String, String> {
        val classification: DomainItemClassification? = configCacheInterface.domainItemClassificationCache.get(classificationId)
        val domainItemTypeFilter = classification?.domainItemTypeFilter

        // Both maps are built on every call, resolving all their strings, even though only one
        // entry is used.
        val assetTypeMap = mapOf(
            DialogTag.HIERARCHY_CATEGORY to Pair(text(SharedRes.strings.select_asset_group), ""),
            DialogTag.HIERARCHY_SUB_CATEGORY to Pair(
                text(SharedRes.strings.select_asset_type),
                text(SharedRes.strings.back_to_asset_group)
            ),
            DialogTag.FILTERED_DOMAIN_ITEM_TYPES to Pair(
                when {
                    // Checks case, work order, then smart forms. Any other classification with the
                    // ASSET_TYPE filter gets the inspection template wording.
                    classificationId == CaseConfigurations.caseClassificationId -> text(SharedRes.strings.select_case_template)
                    classificationId == WorkOrderConfigurations.workorderClassificationId -> text(SharedRes.strings.select_workorder_template)
                    classificationId == SmartFormsConfigurations.smartFormsClassificationId -> text(SharedRes.strings.select_form_template)
                    else -> text(SharedRes.strings.select_inspection_template)
                },
                text(SharedRes.strings.back_to_asset_type)
            )
        )

        val defaultTypeMap = mapOf(
            DialogTag.HIERARCHY_CATEGORY to Pair(text(SharedRes.strings.select_category), ""),
            DialogTag.HIERARCHY_SUB_CATEGORY to Pair(
                text(SharedRes.strings.select_category),
                text(SharedRes.strings.back_to_category)
            ),
            DialogTag.FILTERED_DOMAIN_ITEM_TYPES to when {
                // Case violations get a plain back button, while smart forms and the default case
                // point back to the category level.
                classificationId == CaseViolationConfigurations.caseViolationClassificationId ->
                    Pair(
                        text(SharedRes.strings.case_violation_select_violation_type),
                        text(SharedRes.strings.back)
                    )

                classificationId == SmartFormsConfigurations.smartFormsClassificationId ->
                    Pair(
                        text(SharedRes.strings.select_form_template),
                        text(SharedRes.strings.back_to_category)
                    )

                else -> Pair(
                    text(SharedRes.strings.select_a_template),
                    text(SharedRes.strings.back_to_category)
                )
            }
        )

        // The elvis fallback applies to whichever map lookup the if-expression produced.
        return if (domainItemTypeFilter?.contains("ASSET_TYPE") == true) {
            assetTypeMap[dialogTag]
        } else {
            defaultTypeMap[dialogTag]
        } ?: Pair(
            text(SharedRes.strings.select_a_template),
            text(SharedRes.strings.back)
        )
    }

    /**
     * The list rows depend on the classification. Service requests list the templates matching the
     * given type ids, with the problemSid as row id. Cases ignore domainItemTypes and list
     * top-level business case labels, with the labelId as row id. Every other classification lists
     * the types themselves. getUpdatedCreateDomainItemModel maps the service request row ids back
     * to a type id. A null classificationId yields an empty list.
     */
    override fun createDomainItemTypeDialogState(domainItemTypes: List<DomainItemTypeData>, classificationId: String?): DialogState {
        val listContent = classificationId?.let {
            when (classificationId) {
                ServiceRequestConfigurations.serviceRequestClassificationId -> {
                    val domainItemTypeIds = domainItemTypes.map { it.id }
                    // One query covers all the given type ids at once.
                    val serviceRequestProblemNodes = configDatabase.cWServiceRequestTemplateQueries
                        .findServiceRequestTemplateByDomainItemTypeId(domainItemTypeIds)
                        .executeAsList()
                    serviceRequestProblemNodes.map {
                        DialogListContentItem(it.description ?: "", it.problemSid.toString())
                    }.toMutableList()
                }
                CaseConfigurations.caseClassificationId -> {
                    val caseBusinessCaseLabels: List<CWBusinessCaseLabel> =
                        configDatabase.cWBusinessCaseLabelQueries.selectAll()
                            .executeAsList()
                            .filter { it.parentId == 0L }
                    caseBusinessCaseLabels.map {
                        DialogListContentItem(it.labelText ?: "", it.labelId.toString())
                    }.toMutableList()
                }
                else -> {
                    domainItemTypes.map { DialogListContentItem(it.description ?: "", it.id) }.toMutableList()
                }
            }
        } ?: mutableListOf()

        // Case labels are tagged HIERARCHY_CATEGORY, so a selection goes through the hierarchy
        // drill-down instead of type resolution.
        val dialogTag = if (classificationId == CaseConfigurations.caseClassificationId) {
            DialogTag.HIERARCHY_CATEGORY
        } else {
            DialogTag.FILTERED_DOMAIN_ITEM_TYPES
        }
        val titleParam = getCreateDomainItemDialogTitle(
            dialogTag = dialogTag,
            classificationId = classificationId ?: "")

        val classification: DomainItemClassification? = configCacheInterface.domainItemClassificationCache.get(classificationId ?: "")

        // The list uses LIST_WITH_DRILL_DOWN only for "SOFT" classifications. An unknown or null
        // classification gives LIST_CONTENT.
        val isSoft = classification?.domainItemTypeFilter?.contains("SOFT") == true
        return DialogState(
            dialogTag = dialogTag,
            dialogType = if (isSoft) DialogType.LIST_WITH_DRILL_DOWN else DialogType.LIST_CONTENT,
            dialogTitle = titleParam.first,
            dialogBackButtonTitle = titleParam.second,
            dialogListContents = listContent,
            dialogCancelTitle = text(SharedRes.strings.cancel)
        )
    }

    /**
     * Shown when more assets are selected than the associated asset attribute allows. It offers
     * only an OK button.
     */
    override fun createExceedMaxCountDialogState(): DialogState {
        return DialogState(
            dialogTag = DialogTag.DEFAULT,
            dialogType = DialogType.TEXT_INFO_CONTENT,
            dialogTextContent = text(SharedRes.strings.add_asset_max_limit_exceeded_warning),
            dialogCancelTitle = text(SharedRes.strings.settings_dialog_ok)
        )
    }

    override fun getGroupDomainItemHierarchy(classificationId: String): DomainItemCreationHierarchy {
        // Service request and case hierarchies come from the stored type hierarchy rows. All other
        // classifications are built from Pelnetix entities and their module names, plus work
        // activity templates grouped by entity type.
        val rootHierarchy = if (classificationId == ServiceRequestConfigurations.serviceRequestClassificationId || classificationId == CaseConfigurations.caseClassificationId) {
            val domainItemTypeHierarchyRows =
                configDatabase.domainItemTypeHierarchyQueries
                    .findByDomainItemClassificationId(classificationId)
                    .executeAsList()
            domainItemTypeHierarchyRowsToCreationTree(
                classificationId,
                domainItemTypeHierarchyRows
            )
        } else {
            // A null module name becomes an empty string, so every entry passed to the builder has
            // a non-null module name.
            val cwEntities = configDatabase.cWEntityQueries.findEntityWithModuleName().executeAsList().map {
                CwEntityWithModuleForHierarchy(
                    code = it.code,
                    description = it.description,
                    module = it.module,
                    moduleName = it.moduleName ?: ""
                )
            }
            // Receives the work activity templates keyed by entity type. For classifications other
            // than inspection and work order, that map is empty.
            buildPelnetixDomainItemCreationHierarchy(
                classificationId,
                cwEntities,
                getWorkActivityTemplateMap(classificationId)
            )
        }
        return rootHierarchy
    }

    /**
     * Category tags drill one level deeper, and sub-category tags also record the selected id as
     * the entity type. FILTERED_DOMAIN_ITEM_TYPES resolves selectedItemId to a domain item type
     * id. It then either returns the result of processSelectedGisAssets or encodes the creation
     * parameters into a model that has no dialog. Any other tag returns null.
     */
    override suspend fun getUpdatedCreateDomainItemModel(dialogTag: DialogTag,
        selectedItemId: String,
        extraArgs: Map<ExtraArgKey, Any>?): CreateDomainItemModel? {
        when (dialogTag) {

            DialogTag.HIERARCHY_CATEGORY -> {
                return drillDownCreateDomainItemHierarchy(extraArgs, selectedItemId, false)
            }

            DialogTag.HIERARCHY_SUB_CATEGORY -> {
                return drillDownCreateDomainItemHierarchy(extraArgs, selectedItemId, true)
            }

            DialogTag.FILTERED_DOMAIN_ITEM_TYPES -> {

                // A missing classification id matches no special case, so selectedItemId is used
                // directly as the type id.
                val classificationId = extraArgs?.get(ExtraArgKey.CLASSIFICATION_ID) as? String
                // For case, violation and service request classifications, selectedItemId must
                // parse as a Long, because toLong throws otherwise. These ids are the labelId,
                // violation id or problemSid rows built by the dialog-state methods.
                val domainTypeId = if (classificationId == CaseConfigurations.caseClassificationId
                ) {
                    val caseBusinessCaseLabels =
                        DatabaseUtil.safeExecuteAsOneOrNull(
                            configDatabase.cWBusinessCaseLabelQueries.findByLabelId(
                                selectedItemId.toLong()
                            )
                        )
                    // When no row is found, or the row has no type id, the selected id itself is
                    // used as the type id.
                    caseBusinessCaseLabels?.domainItemTypeId ?: selectedItemId
                } else if (classificationId == CaseViolationConfigurations.caseViolationClassificationId) {
                    // For Violation classification, the selectedItemId is the violation id used to get the domainItemTypeId
                    val violationTypes  = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWViolationTypeQueries.findByViolationId(selectedItemId.toLong()))
                    violationTypes?.domainItemTypeId ?: selectedItemId
                } else if (classificationId == ServiceRequestConfigurations.serviceRequestClassificationId){
                    val serviceRequestProblemNodes  = DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWServiceRequestTemplateQueries.findByProblemId(selectedItemId.toLong()))
                    serviceRequestProblemNodes?.domainItemTypeId ?: selectedItemId
                }
                else {
                    selectedItemId
                }

                // filterIsInstance drops elements of any other type. A missing key gives null
                // rather than an empty list.
                val childDomainItems =
                    (extraArgs?.get(ExtraArgKey.CHILD_DOMAIN_ITEMS) as? List<*>)?.filterIsInstance<DomainItemDisplayItem>()
                val childGisAssetModels =
                    (extraArgs?.get(ExtraArgKey.CHILD_GIS_ASSET_MODEL) as? List<*>)?.filterIsInstance<GisAssetModel>()
                val parentDomainItemId =
                    extraArgs?.get(ExtraArgKey.PARENT_DOMAIN_ITEM_INTERNAL_ID) as? Long
                val parentEntityType = extraArgs?.get(ExtraArgKey.ENTITY_TYPE) as? String
                val hierarchyChildGisAssetModels =
                    extraArgs?.get(ExtraArgKey.HIERARCHY_CHILD_GIS_ASSET_MODEL) as? String
                val child3dAssets =
                    (extraArgs?.get(ExtraArgKey.CHILD_3D_ASSET_MODEL) as? List<*>)?.filterIsInstance<String>()
                        ?: emptyList()

                // Runs only for assets that did not come through the hierarchy entry. A non-null
                // model from processSelectedGisAssets is returned at once. A null result falls
                // through to normal creation.
                if (!childGisAssetModels.isNullOrEmpty() && hierarchyChildGisAssetModels == null) {
                    info("Selected Map Features size - ${childGisAssetModels.size}")
                    processSelectedGisAssets(
                        domainItemTypeId = domainTypeId,
                        classificationId = classificationId,
                        childGisAssetModels = childGisAssetModels
                    )?.let { return it }
                } else if (!childDomainItems.isNullOrEmpty()) {
                    info("Creating DomainItem with total ChildDomainItems size - ${childDomainItems.size}")
                }

                // The GIS asset list wins whenever it is present, even if it is empty. Child
                // domain items are converted only when no asset list was stored. Otherwise the
                // list is empty.
                val finalGisAssetModels = childGisAssetModels
                    ?: childDomainItems?.map { it.domainItem.toGisAssetModel() }
                    ?: emptyList()

                val createDomainItemParams = getCreateDomainItemParams(
                    domainItemTypeId = domainTypeId,
                    parentDomainItemId = parentDomainItemId,
                    parentEntityType = parentEntityType,
                    gisAssetModels = finalGisAssetModels,
                    encodedChild3DAssetModels = child3dAssets
                )

                return CreateDomainItemModel(
                    dialogState = null,
                    createDomainItemParams = createDomainItemParams
                )
            }

            else -> return null
        }
    }

    /**
     * Appends the selected id to a copy of the navigation path. Example: path [] and selection
     * "G1" at the category level gives ["G1"]. Selecting "T1" at the sub-category level then gives
     * ["G1", "T1"] and sets ENTITY_TYPE to "T1". That value later reaches NavDomainItemModel as
     * parentEntityType. The resulting model has a null dialog when the new level has no children.
     */
    private fun drillDownCreateDomainItemHierarchy(extraArgs: Map<ExtraArgKey, Any>?, selectedItemId: String, isCaptureEntityType: Boolean): CreateDomainItemModel {
        val updatedExtraArgs = (extraArgs ?: emptyMap()).toMutableMap()
        // Copying into a new list keeps the caller's stored path unchanged.
        val path = (updatedExtraArgs[ExtraArgKey.HIERARCHY_NAV_PATH] as? List<*>)?.toMutableList() ?: mutableListOf()
        path.add(selectedItemId)
        updatedExtraArgs[ExtraArgKey.HIERARCHY_NAV_PATH] = path
        if (isCaptureEntityType) {
            updatedExtraArgs[ExtraArgKey.ENTITY_TYPE] = selectedItemId
        }
        val dialogState =
            createDomainItemHierarchyDialogState(parentSid = "0", extraArgs = updatedExtraArgs)
        return CreateDomainItemModel(dialogState, null)
    }

    /**
     * Each domain value id becomes a row id. In the FILTERED_DOMAIN_ITEM_TYPES branch,
     * findByViolationId later turns it into a domain item type id.
     */
    override fun createViolationTypeDialogState(violationTypeDomainValues: List<DomainValue>, caseViolationClassificationId: String): DialogState {
        val listItems = violationTypeDomainValues.map {
            DialogListContentItem(
                it.description,
                it.id
            )
        }

        val dialogTag = DialogTag.FILTERED_DOMAIN_ITEM_TYPES
        val titleParam = getCreateDomainItemDialogTitle(
            dialogTag = dialogTag,
            classificationId = caseViolationClassificationId)
        return DialogState(
            dialogTag = dialogTag,
            dialogType = DialogType.LIST_CONTENT,
            dialogTitle = titleParam.first,
            dialogBackButtonTitle = titleParam.second,
            dialogListContents = listItems,
            dialogCancelTitle = text(SharedRes.strings.cancel)
        )
    }

    /**
     * Returns template pairs (type id, description) grouped by entity type. Inspection templates
     * are grouped by entityType and work order templates by applyToEntity. Every other
     * classification gets an empty map.
     */
    private fun getWorkActivityTemplateMap(classificationId: String): Map<String, List<Pair<String, String>>> = when (classificationId) {
        InspectionConfigurations.inspectionClassificationId -> {
            configDatabase.cWInspectionTemplateEntityTypeQueries.findAllWithInspectionTemplateName().executeAsList().groupBy { it.entityType!! }.mapValues { e -> e.value.map { Pair(it.domainItemTypeId.toString(), it.description) } }
        }

        WorkOrderConfigurations.workorderClassificationId -> {
            configDatabase.cW_WOTemplateBaseQueries.selectAll().executeAsList().groupBy { it.applyToEntity!! }.mapValues { e -> e.value.map { Pair(it.workOrderTypeId.toString(), it.description.toString()) } }
        }

        else -> emptyMap()
    }

    /**
     * Builds a yes/no prompt for creating a related activity from an attribute column. The title
     * comes from the Pelnetix kind of the mapped classification. An unknown column leaves the
     * title empty and CLASSIFICATION_ID unset. The plural text uses the child count, and extraArgs
     * carry the internal id, the column name and the children when there are any.
     */
    override fun createRelatedDomainItemDialogState(attributeColumnName: String, domainItemInternalId: Long, childDomainItems: List<DomainItemDisplayItem>): DialogState {
        val childItemCount = childDomainItems.size
        val extraArgs = mutableMapOf<ExtraArgKey, Any>()
        val classificationId = getClassificationIdByColumnName(attributeColumnName)
        var relatedWorkActivityTitle = ""
        if (classificationId != null) {
            val classification = configCacheInterface.domainItemClassificationCache.get(classificationId)
            // A Pelnetix classification that matches none of the four kinds falls back to the
            // work order wording.
            relatedWorkActivityTitle = when {
                classification != null && isPelnetixCaseClassification(classification) -> text(SharedRes.strings.create_related_case)
                classification != null && isPelnetixInspectionClassification(classification) -> text(SharedRes.strings.create_related_inspection)
                classification != null && isPelnetixWorkorderClassification(classification) -> text(SharedRes.strings.create_related_work_order)
                classification != null && isPelnetixServiceRequestClassification(classification) -> text(SharedRes.strings.create_related_sr)
                else -> text(SharedRes.strings.create_related_work_order)
            }
            extraArgs[ExtraArgKey.CLASSIFICATION_ID] = classificationId
        }
        extraArgs[ExtraArgKey.DOMAIN_ITEM_INTERNAL_ID] = domainItemInternalId
        if (childDomainItems.isNotEmpty()) {
            extraArgs[ExtraArgKey.CHILD_DOMAIN_ITEMS] = childDomainItems
        }
        extraArgs[ExtraArgKey.ATTRIBUTE_COLUMN_NAME] = attributeColumnName
        return DialogState(
            dialogTag = DialogTag.CONFIRM_WITH_OR_WITHOUT_ASSET,
            dialogType = DialogType.TEXT_INFO_CONTENT,
            dialogTextContent = text(
                StringDesc.PluralFormatted(
                    SharedRes.plurals.create_work_activity_plural,
                    childItemCount,
                    relatedWorkActivityTitle
                )),
            dialogCancelTitle = text(SharedRes.strings.no),
            dialogOkTitle = text(SharedRes.strings.yes),
            extraArgs = extraArgs)
    }

    /**
     * Returns the same four column strings that getRelatedActivityAttributeColumnName produces.
     * Any other column gives null.
     */
    override fun getClassificationIdByColumnName(columnName: String): String?  = when (columnName) {
        "cw_inspections" -> InspectionConfigurations.inspectionClassificationId
        "cw_workorders" -> WorkOrderConfigurations.workorderClassificationId
        "cw_servicerequests" -> ServiceRequestConfigurations.serviceRequestClassificationId
        "cw_cases" -> CaseConfigurations.caseClassificationId
        else -> null
    }

    /**
     * Finds the types that match the classification and layer names. For related activities it
     * compares the selection size with the first type's maximum. Example: a maximum of 5 with 7
     * selected assets returns the exceed warning. Otherwise it returns the type dialog with fresh
     * extraArgs. The hierarchy comes from the createDomainItemHelper parameter, not from this
     * instance.
     */
    override fun getDomainItemTypeDialogStateByLayerNames(createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String,
        layerNames: List<String>,
        selectedGisAssetModels: List<GisAssetModel>,
        isCreateRelatedActivity: Boolean): DialogState {
        val domainItemTypes = workflowRepository.getDomainItemTypesByClassificationAndFeatures(classificationId, layerNames)
        if (isCreateRelatedActivity) {
            // Only the first matching type's limit is checked, and a type with no configured limit
            // never triggers the warning.
            val domainItemTypeID = domainItemTypes.firstOrNull()?.id
            domainItemTypeID?.let {
                val maxNumberOfRelatedDomainItems = getAnyMaxNumberOfSupportedChildDomainItems(it)
                if (maxNumberOfRelatedDomainItems != null && selectedGisAssetModels.count() > maxNumberOfRelatedDomainItems) {
                    val dialogState = createExceedMaxCountDialogState()
                    return dialogState
                }
            }
        }

        val extraArgs: MutableMap<ExtraArgKey, Any> = mutableMapOf()
        extraArgs.putAll(
            mapOf(
                ExtraArgKey.CLASSIFICATION_ID to classificationId,
                ExtraArgKey.CHILD_GIS_ASSET_MODEL to selectedGisAssetModels,
                ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY to createDomainItemHelper.getGroupDomainItemHierarchy(classificationId),
                ExtraArgKey.HIERARCHY_NAV_PATH to mutableListOf<String>()
            )
        )
        val dialogState = createDomainItemTypeDialogState(domainItemTypes, classificationId)
        // copy replaces the dialog's extraArgs. createDomainItemTypeDialogState sets none, so
        // nothing is overwritten.
        return dialogState.copy(extraArgs = extraArgs)
    }

    /**
     * With no current classification, creation is allowed. The ASSET short code always blocks it.
     * Any other classification uses manualCreationAllowed, with null meaning allowed. A
     * classification id missing from the cache has a null short code, so it is also allowed.
     */
    override fun canAddDomainItem(): Boolean {
        GlobalState.currentClassificationId?.let {
            val classification = configCacheInterface.domainItemClassificationCache.get(it)
            if (classification?.shortCode != ShortCodes.ASSET.shortCode)
            {
                return classification?.manualCreationAllowed ?: true
            }
            return false
        }
        return true
    }

    override fun getCreatableClassifications(): List<DomainItemClassificationData> {
        // Unlike canAddDomainItem, a null manualCreationAllowed excludes the classification here,
        // because the filter requires exactly true.
        GlobalState.currentApplicationId?.let {
            return configCacheInterface.moduleDomainItemClassificationsByModuleId.get(it)
                ?.filter { it.manualCreationAllowed == true }
                ?: emptyList()
        }
        return emptyList()
    }

    /**
     * Keeps, in their original order, the creatable classifications that have at least one domain
     * item type linked to a map layer with a non-null compatibleMapLayerId. Each classification
     * costs one database query for its types.
     */
    override fun getCreatableClassificationsFromGISAssetContext(): List<DomainItemClassificationData> {
        val allCreatableClassifications = getCreatableClassifications()
        val creatableClassificationsFromGISAssetContext: MutableList<DomainItemClassificationData> = mutableListOf()

        for (classification in allCreatableClassifications) {
            val domainItemTypes = configDatabase.domainItemTypeQueries.getDomainItemTypeByClassificationId(classification.id).executeAsList()
            val isCompatible = domainItemTypes.any {
                val listOfCompatibleMapLayer = configCacheInterface.domainItemTypeMapLayerByDomainItemTypeCache.get(it._id)
                (!listOfCompatibleMapLayer.isNullOrEmpty()) && listOfCompatibleMapLayer.any { it.compatibleMapLayerId != null }
            }
            if (isCompatible) {
                creatableClassificationsFromGISAssetContext.add(classification)
            }
        }
        return creatableClassificationsFromGISAssetContext
    }

    /**
     * Also requires a non-empty related column name, which limits the result to the four Pelnetix
     * kinds.
     */
    override fun getCreatableRelatedClassifications(): List<DomainItemClassificationData> {
        GlobalState.currentApplicationId?.let {
            return configCacheInterface.moduleDomainItemClassificationsByModuleId.get(it)
                ?.filter { it.manualCreationAllowed == true && getRelatedActivityAttributeColumnName(it.id).isNotEmpty() }
                ?: emptyList()
        }
        return emptyList()
    }

    override fun getLayerNameToEntityUidFieldName(layerNames: List<String>): Map<String, CWEntityData> {
        return mapRepository.getLayerNameToEntityUidFieldName(layerNames)
    }

    /**
     * Packs the chosen type, parent, entity type, assets and encoded 3D assets into a single JSON
     * string, which getUpdatedCreateDomainItemModel returns as createDomainItemParams.
     */
    override fun getCreateDomainItemParams(domainItemTypeId: String, parentDomainItemId: Long?, parentEntityType: String?,
        gisAssetModels: List<GisAssetModel>, encodedChild3DAssetModels: List<String>): String {
        return json.encodeToString(
            NavDomainItemModel(
                domainItemTypeId, parentEntityType, gisAssetModels,
                parentDomainItemId = parentDomainItemId, child3dAssets = encodedChild3DAssetModels
            )
        )
    }

    /**
     * Returns the max number of related domain items configured on the associated asset attribute
     * of the given domain item type, or null when none is configured.
     */
    override fun getAnyMaxNumberOfSupportedChildDomainItems(domainItemTypeId: String): Int? {
        // Looks up the definitions cached under (type id, true), then takes the "assetToInspect"
        // attribute. A miss at any step gives null, which callers read as no limit.
        val attributeForAssociatedAsset = configCacheInterface.attributeDefinitionsByDomainItemTypeCache
            .get(Pair(domainItemTypeId, true))?.get("assetToInspect")
        return attributeForAssociatedAsset?.config?.maxNumberOfRelatedDomainItems
    }

    override fun getClassificationIdForDomainItemType(domainItemTypeId: String): String? {
        val domainItemType = configCacheInterface.domainItemTypeCache.get(domainItemTypeId)
        return domainItemType?.domain_item_classification_id
    }

    /**
     * Check whether we need to show the each or all prompt for the selected gis asset to create child domain item
     */
    override fun shouldShowEachOrAllAssetPrompt(domainItemTypeId: String): Boolean {
        // Uses the same (type id, true) key and "assetToInspect" attribute as the max-count
        // lookup. A missing attribute or setting gives false.
        val attributeForAssociatedAsset = configCacheInterface.attributeDefinitionsByDomainItemTypeCache
            .get(Pair(domainItemTypeId, true))?.get("assetToInspect")
        return attributeForAssociatedAsset?.config?.showEachAndAllAssetPrompt ?: false
    }

    /**
     * Create a confirmation dialog when invalid assets are detected.
     * 
     * @param domainItemTypeId The domain item type being created
     * @param invalidFeatures List of invalid assets
     * @param validFeatures List of valid assets
     * @return DialogState for confirmation
     */
    override fun createIncompatibleAssetsDialogState(
        domainItemTypeId: String,
        invalidFeatures: List<GisAssetModel>,
        validFeatures: List<GisAssetModel>
    ): DialogState {
        // An uncached type gives an empty description in the message text.
        val domainItemTypeText = (configCacheInterface.domainItemTypeCache
            .get(domainItemTypeId))?.description ?: ""

        // toSet removes repeated layer names before they are joined into one comma-separated
        // string for the message.
        val layerNames = invalidFeatures.map { it.featureLayerName }.toSet().joinToString()
        
        // Only the valid assets are carried forward, so confirming the removal continues creation
        // without the invalid ones.
        val extraArgs = mutableMapOf<ExtraArgKey, Any>(
            ExtraArgKey.CHILD_GIS_ASSET_MODEL to validFeatures,
            ExtraArgKey.COMPATIBLE_DOMAIN_ITEM_TYPE_ID to domainItemTypeId
        )

        // When every selected asset is invalid, the dialog offers only OK and no destructive
        // button. Example: 3 selected with 1 invalid gives the mixed dialog with cancel and
        // confirm-remove buttons, and extraArgs hold the 2 valid assets.
        val isOnlyErInvalidAssetsSelected = validFeatures.isEmpty() && invalidFeatures.isNotEmpty()

        val dialogTitle = if (isOnlyErInvalidAssetsSelected) {
            SharedRes.strings.er_only_invalid_assets_selected_title
        } else {
            SharedRes.strings.invalid_assets_dialog_title
        }

        val dialogText = if (isOnlyErInvalidAssetsSelected) {
            text(SharedRes.strings.er_only_invalid_assets_selected, domainItemTypeText, layerNames)
        } else {
            text(
                SharedRes.strings.invalid_assets_dialog_text,
                domainItemTypeText,
                layerNames,
                domainItemTypeText
            )
        }

        return DialogState(
            dialogTag = DialogTag.CONFIRM_WITH_REMOVE_INCOMPATIBLE_ASSETS,
            dialogType = DialogType.TEXT_INFO_CONTENT,
            dialogTitle = text(dialogTitle),
            dialogTextContent = dialogText,
            dialogCancelTitle = if (isOnlyErInvalidAssetsSelected) {
                text(SharedRes.strings.settings_dialog_ok)
            } else {
                text(SharedRes.strings.cancel)
            },
            dialogDestructiveTitle = if (isOnlyErInvalidAssetsSelected) {
                null
            } else {
                text(SharedRes.strings.confirm_remove)
            },
            extraArgs = extraArgs
        )
    }


    /**
     * Filter features based on domain item type compatibility.
     * Uses the cached domain item type map layer records to determine which asset layers
     * are compatible with the given domain item type.
     *
     * @param domainItemTypeId The domain item type ID to filter by
     * @param childGisAssetModel List of GIS assets to filter
     * @param invalidFeatures Mutable list to collect invalid features
     * @return List of valid GIS asset models compatible with the domain item type
     */
    override fun filterFeaturesByDomainItemType(
        domainItemTypeId: String,
        childGisAssetModel: List<GisAssetModel>,
        invalidFeatures: MutableList<GisAssetModel>
    ): List<GisAssetModel> {
        // Create a mutable list for valid features
        val validFeatures: MutableList<GisAssetModel> = childGisAssetModel.toMutableList()

        // Types sourced as Pelnetix cases or work orders are exempt from layer filtering, so all
        // their assets stay valid.
        val isAlternateEntitySupportedDomainItemType = configCacheInterface.pelnetixDomainItemTypeSourceCache
            .get(domainItemTypeId) == PelnetixDomainItemSource.PELNETIX_CASE ||
            configCacheInterface.pelnetixDomainItemTypeSourceCache
                .get(domainItemTypeId) == PelnetixDomainItemSource.PELNETIX_WORKORDER

        // Get the list of compatible asset layers from the cache
        val compatibleAssetLayers: List<DomainItemTypeMapLayer>? = configCacheInterface
            .domainItemTypeMapLayerByDomainItemTypeCache
            .get(domainItemTypeId)

        // Without compatibility records, every asset is kept and invalidFeatures is left
        // untouched.
        if (!compatibleAssetLayers.isNullOrEmpty()) {
            // Domain item type has compatibility records - filter based on those
            val compatibleLayerIds = compatibleAssetLayers.map { it.compatibleMapLayerId }

            // Filter features that match compatible layer IDs, EXCEPT for Cases and WorkOrders
            if (!isAlternateEntitySupportedDomainItemType) {
                // An asset is compared by its entityType against the compatible map layer ids.
                // Example: ids ["L1"] with assets of entityType "L1" and "L2" keeps the first and
                // moves the second to invalidFeatures. invalidFeatures is appended to, not
                // cleared, so it keeps whatever the caller put in it before.
                val invalid = childGisAssetModel.filterNot { feature ->
                    compatibleLayerIds.contains(feature.entityType)
                }

                invalidFeatures.addAll(invalid)

                // Remove invalid features from valid list
                validFeatures.removeAll(invalid)
            }
        }
        return validFeatures
    }

    /**
     * Discards the domain item tree based on the provided domain item internal ID.
     *
     * @param domainItemInternalId The internal ID of the domain item whose tree should be discarded.
     */
    override fun discardDomainItemTree(domainItemInternalId: Long) {
        // Attachments for the id are discarded before its child domain items.
        attachmentRepository.discardAttachments(domainItemInternalId)
        domainItemRepository.discardChildDomainItems(domainItemInternalId)
    }

    override fun getRelatedActivityAttributeColumnName(classificationId: String?): String {
        var columnName = ""
        // A null or empty id, or one missing from the cache, gives an empty column name.
        if (!classificationId.isNullOrEmpty()) {
            val classification = configCacheInterface.domainItemClassificationCache.get(classificationId)
            if (classification != null) {
                // Only the four Pelnetix kinds map to a column. Any other classification gives an
                // empty string, which getCreatableRelatedClassifications uses to exclude it.
                columnName = when {
                    isPelnetixCaseClassification(classification) -> "cw_cases"
                    isPelnetixInspectionClassification(classification) -> "cw_inspections"
                    isPelnetixWorkorderClassification(classification) -> "cw_workorders"
                    isPelnetixServiceRequestClassification(classification) -> "cw_servicerequests"
                    else -> ""
                }
            }
        }
        return columnName
    }

    /**
     * The cache key pairs the type id with requiresUserAction, so the same type can have different
     * definitions for each flag. The result is null when nothing is cached for that key.
     */
    override fun getDomainItemFormAttributeDefinitions(domainItemData: DomainItemData): LinkedHashMap<String, AttributeDefinitionData>? {
        val attrDefinitions = domainItemData.let { domainItem ->
                configCacheInterface.attributeDefinitionsByDomainItemTypeCache.get(
                    Pair(domainItem.domainitemtype_id, domainItem.requiresUserAction)
                )
            }
        return attrDefinitions
    }
    /**
     * Converts FeatureItem objects to GisAssetModel objects.
     * This method processes only GIS_FEATURE and CHILD_DOMAIN_ITEM type features and converts them
     * to GisAssetModel objects that can be used in the domain item creation process.
     * For other feature types, null is returned.
     *
     * @param selectedFeatures List of FeatureItem objects to convert
     * @return List of GisAssetModel objects containing the converted feature data
     */
    override fun convertFeatureItemsToGisModels(selectedFeatures: List<FeatureItem>): List<GisAssetModel> {
        // Each kept feature is resolved to a map layer and entity data. When the layer has
        // subtypes, the data is swapped for the matching subtype's data. The entity UID value and
        // entity type code are then read from the feature's attributes. Example: a subtype field
        // value 3 with ASSETTYPE 12 matches a subtype row with subtypeId "3" whose assetTypeId is
        // "NULL" or "12".
        val gisAssetModels = selectedFeatures.mapNotNull { selectedFeature ->
            when (selectedFeature.featureType in listOf(FeatureType.GISFEATURE, FeatureType.CHILDDOMAINITEM)) {
                false -> null
                else -> {
                    val selectedMapLayer = getMapLayer(selectedFeature)
                    // Stays null when the feature resolves to no layer or the layer has no GIS
                    // name. The value extraction below then gets an empty map.
                    var layerNameToCWEntityData = selectedMapLayer?.gisLayerName?.let { getLayerNameToEntityUidFieldName(listOf(it)) }
                    if (selectedMapLayer?.hasSubtypes == true) {
                        val subTypeField = selectedMapLayer.typeIdField
                        val mapLayerSubtypes = configDatabase.mapLayerSubTypeQueries.selectByMapLayerId(selectedMapLayer._id).executeAsList()
                       if (subTypeField != null) {
                            // The subtype value must be an Int, since any other type casts to null
                            // and matches no subtype.
                            val featureTypeId = mapRepository.mapHelperInterface.getNativeValueForNativeObject(selectedFeature.attributes, subTypeField) as? Int
                            val assetTypeId = mapRepository.mapHelperInterface.getNativeValueForNativeObject(selectedFeature.attributes, "ASSETTYPE")
                            val mapLayerSubtype = mapLayerSubtypes.firstOrNull { it.subtypeId == featureTypeId?.toString() && (it.assetTypeId == "NULL" || it.assetTypeId == assetTypeId?.toString()) }
                            if (mapLayerSubtype?.subtypeName != null && mapLayerSubtype.entityType != null) {
                                // The subtype's entity data replaces the layer's only when the
                                // lookup for the subtype name returns an entry.
                                val subTypeCWEntydata = getLayerNameToEntityUidFieldName(listOf(mapLayerSubtype.subtypeName!!)).filter { it.key != null && it.value != null }
                                if (subTypeCWEntydata.isNotEmpty()) {
                                    layerNameToCWEntityData = subTypeCWEntydata
                                }
                            }
                        }
                    }
                    // The map holds the entry for the single name that was looked up, so its first
                    // key selects that entry.
                    val uiFieldValueEntityTypeCodeFeatureLayerTypeCodePair = getUiFieldValueEntityTypeCode(layerNameToCWEntityData ?: emptyMap(), layerNameToCWEntityData?.keys?.firstOrNull(), selectedFeature.attributes)
                    val uiFieldValue = uiFieldValueEntityTypeCodeFeatureLayerTypeCodePair.first
                    val entityTypeCode = uiFieldValueEntityTypeCodeFeatureLayerTypeCodePair.second

                    val featureId = selectedFeature.featureId
                    // Features without a geometry keep a null geometry.
                    val featureGeometry = selectedFeature.mapGeometry?.formatJsonGeometry()
                    createGisAssetModel(
                        featureId,
                        selectedFeature.displayValue,
                        featureGeometry,
                        selectedFeature.layerName,
                        entityTypeCode,
                        selectedFeature.assetTypeValue,
                        uiFieldValue,
                        selectedFeature.description,
                        selectedFeature.facilityId,
                        selectedFeature.levelId,
                        selectedFeature.featureType)
                }
            }
        }


        return gisAssetModels
    }

    /**
     * Retrieves map layers based on the provided feature items.
     */
    private fun getMapLayers(selectedFeatures: List<FeatureItem>): List<MapLayer> {
        // Keeps only the features that resolve to a layer, in input order.
        val selectedMapLayers: MutableList<MapLayer> = mutableListOf()
        selectedFeatures.forEach { feature ->
            getMapLayer(feature)?.let { selectedMapLayers.add(it) }
        }
        return selectedMapLayers
    }

    /**
     * Retrieves the map layer for the given feature item.
     */
    private fun getMapLayer(selectedFeature: FeatureItem): MapLayer? {
        // Both lookups always run. A layer found by description takes priority over one found by
        // layer name.
        val selectedMapLayer = selectedFeature.description?.let { mapRepository.getMapLayer(it) }
        val selectedMapLayerName = selectedFeature.layerName?.let { mapRepository.getMapLayer(it) }
        if (selectedMapLayer != null) {
            return selectedMapLayer
        } else if (selectedMapLayerName != null) {
            return selectedMapLayerName
        }
        return null
    }

    /**
     * Creates a GisAssetModel object.
     */
    private fun createGisAssetModel(
        featureId: String?,
        displayValue: String?,
        featureGeometry: String?,
        featureLayerName: String?,
        entityTypeCode: String?,
        assetTypeValue: String?,
        uiFieldValue: Any?,
        featureDescription: String?,
        facilityId: String?,
        levelId: String?,
        featureType: FeatureType?
    ): GisAssetModel {
        // assetId is null when featureId is not numeric. externalId and locationReference both use
        // the entity UID value as a string when there is one, otherwise the feature id. The entity
        // type code fills both domainitemtype_id and entityType. Example: featureId "42" with no
        // UID value gives assetId 42 and externalId "42".
        return GisAssetModel(
            assetId = featureId?.toLongOrNull(),
            domainitemtype_id = entityTypeCode,
            externalId = uiFieldValue?.toString() ?: featureId,
            featureId = featureId,
            featureType = featureType,
            locationReference = uiFieldValue?.toString() ?: featureId,
            geometry = featureGeometry,
            displayAsset = displayValue,
            entityType = entityTypeCode,
            assetTypeValue = assetTypeValue,
            featureLayerName = featureLayerName,
            featureDescription = featureDescription,
            facilityId = facilityId,
            levelId = levelId
        )
    }

    /**
     * A layer missing from the map gives (null, ""), so the entity type code is an empty string
     * rather than null. Otherwise it reads the entity UID field's value from the attributes and
     * returns the entity code.
     */
    override fun getUiFieldValueEntityTypeCode(layerNameToCWEntityData: Map<String, CWEntityData>, layerName: String?,  attributes: Map<String, Any?>?):Pair<Any?, String?> {
        var uiFieldValue: Any? = null
        var entityTypeCode = ""
        layerNameToCWEntityData[layerName]?.let { cwEntityData ->
            uiFieldValue = mapRepository.mapHelperInterface.getNativeValueForNativeObject(
                attributes,
                cwEntityData.entityUidField
            )
            entityTypeCode = cwEntityData.code
        }
        return Pair(uiFieldValue, entityTypeCode)
    }

    /**
     * Generates the [DialogState] and a list of [GisAssetModel] objects based on the provided feature items and classification ID.
     * This function retrieves the details for a given feature to be used in the domain item creation process.
     * @param classificationId The classification ID of the selected domain item.
     * @return A [DialogState] object containing the dialog to create a domain item, and a list of [GisAssetModel] containing the details of the selected features.
     */
    override fun getDialogStateAndGisAssetModels(createDomainItemHelper: CreateDomainItemHelperInterface, classificationId : String, featureItem: FeatureItem?, featureAttributes: Map<String, Any?>?, selectedFeatureItems: List<FeatureItem>, isCreateRelatedActivity: Boolean): Pair<DialogState, List<GisAssetModel>> {

        // Return early if classificationId is empty
        if (classificationId.isEmpty()) {
            // An empty classification returns a default DialogState and no assets.
            info("ClassificationId is null")
            return Pair(DialogState(), listOf())
        }
        // The single featureItem is used only when no multi-selection was passed.
        val selectedFeatureItemList = if (selectedFeatureItems.isEmpty() && featureItem != null) {
            listOf(featureItem)
        } else {
            selectedFeatureItems
        }
        val selectedLayerNames: MutableList<String> = mutableListOf()
        // Layer names and subtype names from all features are merged, and distinct removes
        // repeats. Example: two features on the same layer add that name once.
        val layerNames = getLayerAndSubTypeNamesForFeatureItems(selectedFeatureItemList)
        selectedLayerNames.addAll(layerNames.distinct())

        // Converts the same list of features that supplied the layer names, so the dialog's assets
        // and the layer filter agree.
        val selectedGisAssetModels = convertFeatureItemsToGisModels(selectedFeatureItemList)

        val dialogState = getDomainItemTypeDialogStateByLayerNames(createDomainItemHelper, classificationId,
            selectedLayerNames,
            selectedGisAssetModels, isCreateRelatedActivity)
        return Pair(dialogState, selectedGisAssetModels)
    }

    /**
     * For each asset, tries its layer name, then its description, then its entity type to find a
     * map layer. Assets without layer info are skipped. Unlike the FeatureItem version, it adds
     * only subtype names, read from queried attributes.
     */
    override suspend fun getLayerAndSubTypeNamesForGisAssetModels(selectedGisAssetModels: List<GisAssetModel>): List<String> {
        val layerNames = mutableListOf<String>()
        selectedGisAssetModels.forEach { gisAssetModels ->
            val mapLayer = mapRepository.getMapLayer(gisAssetModels.featureLayerName ?: "")
                ?: mapRepository.getMapLayer(gisAssetModels.featureDescription ?: "")
                ?: mapRepository.getMapLayer(gisAssetModels.entityType ?: "")

            // return@forEach skips only this asset and keeps the loop going.
            val mapLayerInfo = mapRepository.getMapLayerInfo(mapLayer?.gisLayerName ?: "") ?: return@forEach
            val cwEntityAttributes = getAttributesForGISAssetModel(mapLayerInfo, gisAssetModels)
            cwEntityAttributes?.let {
                layerNames.addAll(getSubTypeNamesForFeature(mapLayer = mapLayer, selectedFeatureAttributes = cwEntityAttributes))
            }
        }

        return layerNames
    }

    /**
     * Uses the first entity whose code equals the layer's entity type to name the UID field. No
     * match passes a null field to queryFeatureAttributes.
     */
    suspend fun getAttributesForGISAssetModel(mapLayerInfo: MapLayerInfo, gisAssetModel: GisAssetModel): Map<String, Any?>? {
        val entities = configDatabase.cWEntityQueries.findByCodes(listOf(mapLayerInfo.mapLayer?.entitytype ?: "")).executeAsList()
        val cwEntity: CWEntity? = if (entities.isNotEmpty()) { entities[0] } else { null }
        return mapRepository.mapHelperInterface.queryFeatureAttributes(mapFeatureLayerInfo = mapLayerInfo.aliasNames,
            featureLayerUrl = mapLayerInfo.featureLayerUrl,
            featureId = gisAssetModel.featureId,
            entityUidField = cwEntity?.entityUidField)
    }

    /**
     * Retrieves the layer names and sub-type names for the given feature items.
     */
    override fun getLayerAndSubTypeNamesForFeatureItems(selectedFeatureItems: List<FeatureItem>): List<String> {
        // Only GISFEATURE items count here, while convertFeatureItemsToGisModels also accepts
        // CHILDDOMAINITEM. Each layer name is added before its subtypes, so repeats are possible
        // and the caller removes them.
        val layerNames: MutableList<String> = mutableListOf()
        // Add the layer names and sub-type names of the selected feature item
        selectedFeatureItems.forEach { selectedFeature ->
            if (selectedFeature.featureType == FeatureType.GISFEATURE) {
                selectedFeature.layerName?.let { layerNames.add(it) }
                layerNames.addAll(getSubTypeNamesForFeature(getMapLayer(selectedFeature), selectedFeature.attributes))
            }
        }
        return layerNames
    }

    /**
     * Retrieves the sub-type names for the given feature item.
     */
    fun getSubTypeNamesForFeature(mapLayer: MapLayer?, selectedFeatureAttributes: Map<String, Any?>?): List<String> {
        val layerNames: MutableList<String> = mutableListOf()
        if (mapLayer?.hasSubtypes == true) {
            val subTypeField = mapLayer.typeIdField
            val mapLayerSubtypes = configDatabase.mapLayerSubTypeQueries
                .selectByMapLayerId(mapLayer._id).executeAsList()
            if (subTypeField != null) {
                val featureTypeId = mapRepository.mapHelperInterface.getNativeValueForNativeObject(selectedFeatureAttributes, subTypeField)
                val assetTypeId = mapRepository.mapHelperInterface.getNativeValueForNativeObject(selectedFeatureAttributes,
                    "ASSETTYPE")
                val mapLayerSubtype = mapLayerSubtypes.firstOrNull { it.subtypeId == featureTypeId?.toString() && (it.assetTypeId == "NULL" || it.assetTypeId == assetTypeId?.toString()) }
                if (mapLayerSubtype != null && mapLayerSubtype.subtypeName != null) {
                    layerNames.add(mapLayerSubtype.subtypeName!!)
                }
            }
        }
        return layerNames
    }

    /**
     * super<DbClient> picks DbClient's implementation explicitly, and injectDB resolves
     * configDatabase through this container.
     */
    override fun getKoin(): Koin {
        return super<DbClient>.getKoin()
    }
}
