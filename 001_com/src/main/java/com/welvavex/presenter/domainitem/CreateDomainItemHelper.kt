/*
 * Builds the dialog states and navigation payloads that drive creation of domain items. A
 * classification either gets a flat list of creatable types or, for Pelnetix classifications, a
 * category drill-down. A flow starts with getCreateDomainItemModel or with a map-driven entry such
 * as getDialogStateAndGisAssetModels. Each user pick then goes back through
 * getUpdatedCreateDomainItemModel, which moves from category to sub-category to template and
 * finally returns the JSON string from getCreateDomainItemParams. Context passes between steps
 * only in the extraArgs map carried by each DialogState: classification id, grouped hierarchy,
 * selected assets, parent ids and the chosen entity type. Config comes from ConfigCacheInterface
 * and configDatabase queries, and map features become GisAssetModel values through MapRepository.
 */
package com.welvavex.presenter.domainitem

import com.welvavex.data.DomainItemTypeHierarchyNodeType
import com.welvavex.config.ConfigDatabase
import com.welvavex.data.DatabaseUtil
import com.welvavex.data.FeatureItem
import com.welvavex.data.FeatureType
import com.welvavex.data.GlobalState
import com.welvavex.data.cache.ConfigCacheInterface
import com.welvavex.data.repository.attachments.AttachmentRepositoryInterface
import com.welvavex.data.repository.attributedefinition.AttributeDefinitionData
import com.welvavex.data.repository.pelnetix.CWEntityData
import com.welvavex.data.repository.pelnetix.toCwEntityData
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
import com.welvavex.di.DbClient
import com.welvavex.di.injectDB
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.presenter.map.MapRepository
import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import dev.icerock.moko.resources.desc.PluralFormatted
import dev.icerock.moko.resources.desc.StringDesc
import kotlinx.serialization.encodeToString
import tables.pelnetix.DomainItemTypeHierarchy
import tables.forms.DomainValue
import tables.map.MapLayer

/**
 * Implements the creation helper over the config caches, the config database and the map
 * repository. Every field is a val and no flow state is kept on the instance, so each dialog's
 * context lives only in the extraArgs it carries.
 */
class CreateDomainItemHelper(
    val configCacheInterface: ConfigCacheInterface,
    val domainItemRepository: DomainItemRepositoryInterface,
    val domainItemDataHelper: DomainItemDataHelperInterface,
    private val workflowRepository: WorkflowRepositoryInterface,
    private val attachmentRepository: AttachmentRepositoryInterface,
    val mapRepository: MapRepository
) : CreateDomainItemHelperInterface, DbClient {

    /**
     * Config database used for lookups the caches don't cover: hierarchy rows, Pelnetix entities,
     * inspection and work order templates, case labels, violation types and service request
     * templates.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Returns the first dialog of a creation flow. Returns null when there is no classification
     * id. On the non-Pelnetix path it also returns null when no application is current or that
     * application's type list isn't cached.
     */
    override suspend fun getCreateDomainItemModel(
        currentClassificationId: String?,
        parentDomainItemId: Long?,
        childDomainItems: List<DomainItemDisplayItem>?,
        childGisAssetModels: List<GisAssetModel>?
    ): CreateDomainItemModel? {
        if (currentClassificationId == null) {
            return null
        }
        // A classification missing from the cache is handled like a non-Pelnetix one and falls
        // through to the flat list below.
        val currentClassification =
            configCacheInterface.domainItemClassificationCache.get(currentClassificationId)

        // Pelnetix classifications start the hierarchy drill-down. Others show a flat list of the
        // current application's creatable types.
        if (currentClassification != null && currentClassification.isPelnetixClassification()) {
            // Everything later steps need is put into extraArgs, because the dialog state is all
            // that comes back to getUpdatedCreateDomainItemModel. Each optional key is set only
            // when its value is known, so readers there use safe casts.
            val extraArgs = mutableMapOf<ExtraArgKey, Any>()
            if (parentDomainItemId != null) {
                extraArgs[ExtraArgKey.PARENT_DOMAIN_ITEM_INTERNAL_ID] = parentDomainItemId
            }
            if (childDomainItems != null) {
                extraArgs[ExtraArgKey.CHILD_DOMAIN_ITEMS] = childDomainItems
            }

            if (childGisAssetModels != null) {
                extraArgs[ExtraArgKey.CHILD_GIS_ASSET_MODEL] = childGisAssetModels
                // This tag skips the compatible asset check for the first batch of selected assets.
                extraArgs[ExtraArgKey.HIERARCHY_CHILD_GIS_ASSET_MODEL] = "true"
            }
            // CLASSIFICATION_ID and CREATE_DOMAIN_ITEM_HIERARCHY are read with hard casts in
            // createDomainItemHierarchyDialogState, so both must be present before it is called.
            extraArgs[ExtraArgKey.CLASSIFICATION_ID] = currentClassification.id
            // The whole grouped hierarchy is built once here and reused by every drill-down step
            // of this flow instead of being queried again.
            extraArgs[ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY] =
                getGroupDomainItemHierarchy(currentClassificationId)

            // Called with only extraArgs, so parentSid takes the default declared for this method.
            // If no hierarchy rows sit under that parent, the dialog is null and the model carries
            // neither a dialog nor params.
            val createDomainItemHierarchyDialogState =
                createDomainItemHierarchyDialogState(extraArgs = extraArgs)
            // The params slot stays null here; it is only filled once a template has been chosen.
            return CreateDomainItemModel(createDomainItemHierarchyDialogState, null)
        } else {
            // Get the current application
            val application = GlobalState.currentApplicationId ?: return null
            // Get the domain item types list by application
            val currentClassDomainItemTypes =
                configCacheInterface.domainItemTypesByApplicationCache.get(application)
                    ?: return null

            // canCreateNew is nullable, and only an explicit true keeps a type, so null counts as
            // not creatable.
            val creatableData = currentClassDomainItemTypes.filter {
                it.canCreateNew == true
            }
            // Each item carries the type description, empty if null, and the type id. That id
            // comes back as selectedItemId under the FILTERED_DOMAIN_ITEM_TYPES tag.
            val createDomainItemDialogState =
                DialogState(
                    tag = DialogTag.FILTERED_DOMAIN_ITEM_TYPES,
                    dialogType = DialogType.LIST_CONTENT,
                    listContent =
                    creatableData.map { domainItemTypeData ->
                        DialogListContentItem(domainItemTypeData.description.orEmpty(), domainItemTypeData.id)
                    }
                )
            return CreateDomainItemModel(createDomainItemDialogState, null)
        }
    }

    /**
     * Advances the flow after the user picks selectedItemId in the dialog tagged dialogTag.
     * Category and sub-category picks give the next drill-down dialog. A template pick gives
     * either the result of the GIS asset check or the encoded creation params. Any other tag gives
     * null.
     */
    override suspend fun getUpdatedCreateDomainItemModel(
        dialogTag: DialogTag,
        selectedItemId: String,
        extraArgs: MutableMap<ExtraArgKey, Any>?
    ): CreateDomainItemModel? {
        when (dialogTag) {
            DialogTag.HIERARCHY_CATEGORY -> {
                // extraArgs is copied before being passed on, so the next dialog owns its own map
                // and later changes don't reach the caller's map. extraArgs must hold
                // CLASSIFICATION_ID, since a null map becomes empty and the hard cast then fails.
                val createDomainItemHierarchyDialogState =
                    createDomainItemHierarchyDialogState(
                        selectedItemId,
                        extraArgs.orEmpty().toMutableMap()
                    )
                return CreateDomainItemModel(createDomainItemHierarchyDialogState, null)
            }

            DialogTag.HIERARCHY_SUB_CATEGORY -> {
                // The picked sub-category id is written as ENTITY_TYPE into the caller's map
                // before the copy, so the template step later passes it on as the parent entity
                // type. With a null extraArgs the put is skipped.
                extraArgs?.put(ExtraArgKey.ENTITY_TYPE, selectedItemId)
                val createDomainItemHierarchyDialogState =
                    createDomainItemHierarchyDialogState(
                        selectedItemId,
                        extraArgs.orEmpty().toMutableMap()
                    )
                return CreateDomainItemModel(createDomainItemHierarchyDialogState, null)
            }

            DialogTag.FILTERED_DOMAIN_ITEM_TYPES -> {
                // The classification decides how the picked id becomes a domain item type id. Case
                // labels, violation types and service request problems are looked up by numeric
                // id, so selectedItemId must parse as a Long for those three. When no row matches,
                // the picked id itself is used. Any other classification uses the picked id
                // directly.
                val classificationId = extraArgs?.get(ExtraArgKey.CLASSIFICATION_ID) as? String
                val domainItemTypeId: String
                when (classificationId) {
                    CaseConfigurations.caseClassificationId -> {
                        val caseLabelId =
                            DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWBusinessCaseLabelQueries.findByLabelId(selectedItemId.toLong())).run {
                                this?.domainItemTypeId ?: selectedItemId
                            }
                        domainItemTypeId = caseLabelId
                    }
                    CaseViolationConfigurations.caseViolationClassificationId -> {
                        val caseLabelId =
                            DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWViolationTypeQueries.findByViolationId(selectedItemId.toLong()))
                                .run {
                                    this?.domainItemTypeId ?: selectedItemId
                                }
                        domainItemTypeId = caseLabelId
                    }
                    ServiceRequestConfigurations.serviceRequestClassificationId -> {
                        val problemId =
                            DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWServiceRequestTemplateQueries.findByProblemId(selectedItemId.toLong()))
                                .run {
                                    this?.domainItemTypeId ?: selectedItemId
                                }
                        domainItemTypeId = problemId
                    }
                    else -> domainItemTypeId = selectedItemId
                }
                // Each extra is read with a safe cast and filterIsInstance. A missing key or wrong
                // type becomes null, or an empty list for the 3D assets, instead of an error.
                val childDomainItems: List<DomainItemDisplayItem>? =
                    (extraArgs?.get(ExtraArgKey.CHILD_DOMAIN_ITEMS) as? List<*>)?.filterIsInstance<DomainItemDisplayItem>()
                val childGisAssetModel: List<GisAssetModel>? =
                    (extraArgs?.get(ExtraArgKey.CHILD_GIS_ASSET_MODEL) as? List<*>)?.filterIsInstance<GisAssetModel>()
                val parentDomainItem: Long? =
                    extraArgs?.get(ExtraArgKey.PARENT_DOMAIN_ITEM_INTERNAL_ID) as? Long
                val entityType: String? = extraArgs?.get(ExtraArgKey.ENTITY_TYPE) as? String
                val hierarchyChildGisAssetModel: String? =
                    (extraArgs?.get(ExtraArgKey.HIERARCHY_CHILD_GIS_ASSET_MODEL)) as? String
                val child3DAssetModels: List<String> =
                    (extraArgs?.get(ExtraArgKey.CHILD_3D_ASSET_MODEL) as? List<*>)?.filterIsInstance<String>().orEmpty()

                // The asset check runs only for assets that didn't arrive with the first hierarchy
                // batch, because getCreateDomainItemModel sets HIERARCHY_CHILD_GIS_ASSET_MODEL for
                // those. A non-null result from processSelectedGisAssets is returned in place of
                // the params.
                if (!childGisAssetModel.isNullOrEmpty() && hierarchyChildGisAssetModel == null) {
                    info("Selected Map Features size - ${childGisAssetModel.size}")
                    val unsupportedAssetsDialogState = processSelectedGisAssets(
                        classificationId,
                        domainItemTypeId,
                        childGisAssetModel
                    )
                    if (unsupportedAssetsDialogState != null) {
                        return unsupportedAssetsDialogState
                    }
                } else if (!childDomainItems.isNullOrEmpty()) {
                    info("Creating DomainItem with total ChildDomainItems size - ${childDomainItems.size}")
                }

                // Child assets are the GIS models when that list is present, even if empty.
                // Otherwise they are the child domain items converted with toGisAssetModel, and
                // otherwise an empty list.
                val creatableDomainItemModel = getCreateDomainItemParams(
                    domainItemTypeId,
                    parentDomainItem,
                    entityType,
                    childGisAssetModel
                        ?: childDomainItems?.map { it.domainItem.toGisAssetModel() }
                        ?: emptyList(),
                    child3DAssetModels
                )
                return CreateDomainItemModel(null, creatableDomainItemModel)
            }

            else -> {
                return null
            }
        }
    }

    /**
     * Chooses the tag of a hierarchy dialog. The top level, parentSid "0", is always
     * HIERARCHY_CATEGORY, even when its items are final templates. Below that, a final list is
     * FILTERED_DOMAIN_ITEM_TYPES and any other list is HIERARCHY_SUB_CATEGORY. For example,
     * parentSid "M1" listing final templates gives FILTERED_DOMAIN_ITEM_TYPES.
     */
    private fun getCreateDomainItemDialogTag(
        parentSid: String,
        isFinalTemplateSelection: Boolean
    ) = when {
        parentSid == "0" -> DialogTag.HIERARCHY_CATEGORY
        !isFinalTemplateSelection -> DialogTag.HIERARCHY_SUB_CATEGORY
        else -> DialogTag.FILTERED_DOMAIN_ITEM_TYPES
    }

    /**
     * Rebuilds the stack of drill-down dialogs leading to domainItemTypeId, one for each level
     * above it. Only classifications whose domainItemTypeFilter contains SOFT get dialogs. Any
     * other classification, or a null id, gives an empty list.
     */
    override fun createDomainItemHierarchyDrillDownDialogState(
        domainItemTypeId: String?,
        extraArgs: MutableMap<ExtraArgKey, Any>
    ): List<DialogState> {
        // CLASSIFICATION_ID is read with a hard cast, so it must be a String in extraArgs even
        // when the filter isn't SOFT.
        val classificationId = extraArgs[ExtraArgKey.CLASSIFICATION_ID] as String
        val currentClassification = configCacheInterface.domainItemClassificationCache.get(classificationId)
        val isSoftFilter = currentClassification?.domainItemTypeFilter?.contains("SOFT") // Domain Item Filter
        val dialogStates = mutableListOf<DialogState>()
        if (isSoftFilter == true) {
            @Suppress("UNCHECKED_CAST")
            val groupDomainItemTypeHierarchy = extraArgs[ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY] as Map<String, List<DomainItemTypeHierarchy>>
            if (domainItemTypeId != null) {
                // getParentDomainItemHierarchy returns ancestors nearest first, ending at the
                // top-level node. Each ancestor's parentId picks the level that lists it with its
                // siblings, and inserting at index 0 puts the top level first. For type T under
                // entity E under module M, the ancestors are E then M, giving dialogs for parent
                // "0" then for M.
                getParentDomainItemHierarchy(
                    domainItemTypeId,
                    groupDomainItemTypeHierarchy
                ).forEach { hierarchy ->
                    val hierarchyDialog =
                        createDomainItemHierarchyDialogState(hierarchy.parentId.toString(), extraArgs)
                    // Levels with no rows give null and are left out of the stack.
                    if (hierarchyDialog != null) {
                        dialogStates.add(0, hierarchyDialog)
                    }
                }
            }
        }
        return dialogStates
    }

    /**
     * Builds the dialog listing the hierarchy rows whose parent is parentSid. extraArgs must hold
     * a String CLASSIFICATION_ID and the grouped hierarchy map, since both are hard-cast. The same
     * map instance is stored in the returned state, so later puts by callers are visible through
     * it.
     */
    override fun createDomainItemHierarchyDialogState(
        parentSid: String,
        extraArgs: MutableMap<ExtraArgKey, Any>
    ): DialogState? {
        val classificationId = extraArgs.get(ExtraArgKey.CLASSIFICATION_ID) as String
        val dialogListItem = mutableListOf<DialogListContentItem>()
        @Suppress("UNCHECKED_CAST")
        val groupDomainItemTypeHierarchy =
            (extraArgs.get(ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY) as Map<String, List<DomainItemTypeHierarchy>>)
        if (groupDomainItemTypeHierarchy.containsKey(parentSid)) {
            // A row's child count is the size of the group keyed by its own id, so a row that is
            // nobody's parent gets 0. For example, a module with two entities gets a count of 2.
            groupDomainItemTypeHierarchy[parentSid]?.forEach { res ->
                val subCategory = groupDomainItemTypeHierarchy[res.id]
                dialogListItem.add(
                    DialogListContentItem(
                        res.description, res.id, true,
                        (subCategory?.size ?: 0).toLong()
                    )
                )
            }
        }
        // An unknown parentSid or an empty group returns null rather than an empty dialog;
        // createDomainItemHierarchyDrillDownDialogState skips such nulls.
        if (dialogListItem.size == 0) {
            return null
        }
        // hierarchyHasChildNode only matters for classifications without an ASSET_TYPE filter; see
        // isFinalTemplateSelection.
        val hierarchyHasChildNode = dialogListItem.any { it.childCounts > 0 }
        // The first item decides whether this is the final template selection
        val domainItemTypeId = dialogListItem[0].itemId
        val isFinalTemplateSlection =
            isFinalTemplateSelection(classificationId, domainItemTypeId, hierarchyHasChildNode)

        // Titles depend on both the tag and the classification, so the tag has to be settled
        // first.
        val dialogTag = getCreateDomainItemDialogTag(parentSid, isFinalTemplateSlection)
        val titles = getCreateDomainItemDialogTitle(dialogTag, classificationId = classificationId)
        val dialogTitle = titles.first
        val backButtonTitle = titles.second
        // Final template lists are shown with isItemSelected off.
        val listContentItems = if (dialogTag == DialogTag.FILTERED_DOMAIN_ITEM_TYPES) {
            dialogListItem.map {
                it.copy(isItemSelected = false)
            }.toMutableList()
        } else dialogListItem
        // Every hierarchy level is LIST_WITH_DRILL_DOWN and carries extraArgs, so the next pick
        // returns through getUpdatedCreateDomainItemModel with the same context.
        val createDomainItemHierarchyDialogState =
            DialogState(
                tag = dialogTag,
                dialogType = DialogType.LIST_WITH_DRILL_DOWN,
                dialogTitle = dialogTitle,
                dialogBackButtonTitle = backButtonTitle,
                listContent = listContentItems,
                negativeButtonText = SharedRes.strings.cancel.text(),
                extraArgs = extraArgs,
            )
        return createDomainItemHierarchyDialogState
    }

    /**
     * Returns the dialog title and back-button title for a tag. Classifications whose
     * domainItemTypeFilter contains ASSET_TYPE get asset group and asset type wording. Others get
     * category wording, with a violation-type title for case violations. Tags with no entry, such
     * as DEFAULT, fall back to the select-template title with a plain back button. The top level
     * has an empty back title in both branches.
     */
    private fun getCreateDomainItemDialogTitle(dialogTag: DialogTag, classificationId: String): Pair<String, String> {
        val currentClassification = configCacheInterface.domainItemClassificationCache.get(classificationId)
        val titles = if (currentClassification?.domainItemTypeFilter?.contains("ASSET_TYPE") == true) {
            // In this branch, any classification other than case or work order, service requests
            // included, gets the inspection template title.
            mapOf(
                DialogTag.HIERARCHY_CATEGORY to Pair(SharedRes.strings.select_asset_group.text(), ""),
                DialogTag.HIERARCHY_SUB_CATEGORY to Pair(SharedRes.strings.select_asset_type.text(), SharedRes.strings.back_to_asset_group.text()),
                DialogTag.FILTERED_DOMAIN_ITEM_TYPES to Pair(
                    // Case, work order and inspection classifications each get their own title.
                    when (classificationId) {
                        CaseConfigurations.caseClassificationId -> SharedRes.strings.select_case_template.text()
                        WorkOrderConfigurations.workorderClassificationId -> SharedRes.strings.select_workorder_template.text()
                        else -> SharedRes.strings.select_inspection_template.text()
                    },
                    SharedRes.strings.back_to_asset_type.text()
                )
            )
        } else {
            mapOf(
                DialogTag.HIERARCHY_CATEGORY to Pair(SharedRes.strings.select_category.text(), ""),
                DialogTag.HIERARCHY_SUB_CATEGORY to Pair(SharedRes.strings.select_category.text(), SharedRes.strings.back_to_category.text()),
                DialogTag.FILTERED_DOMAIN_ITEM_TYPES to if (classificationId == CaseViolationConfigurations.caseViolationClassificationId) {
                    Pair(SharedRes.strings.case_violation_select_violation_type.text(), SharedRes.strings.back.text())
                } else {
                    Pair(SharedRes.strings.select_a_template.text(), SharedRes.strings.back_to_category.text())
                }
            )
        }
        return titles[dialogTag] ?: Pair(SharedRes.strings.select_a_template.text(), SharedRes.strings.back.text())
    }

    /**
     * Decides whether a hierarchy level lists final templates. With an ASSET_TYPE filter, only the
     * first item's id is checked, and the level is final when domainItemTypeCache has a type with
     * a non-null _id for it. Otherwise the level is final when none of its items has children.
     */
    private fun isFinalTemplateSelection(
        classificationId: String,
        domainItemTypeId: String,
        hierarchyHasChildNode: Boolean
    ): Boolean {
        val currentClassification = configCacheInterface.domainItemClassificationCache.get(classificationId)
        val isFinalTemplateSelection = if (currentClassification?.domainItemTypeFilter?.contains("ASSET_TYPE") == true) {
            configCacheInterface.domainItemTypeCache.get(domainItemTypeId)?._id != null
        } else {
            !hierarchyHasChildNode
        }
        return isFinalTemplateSelection
    }

    /**
     * Builds the first type list for a classification reached from the map. Service requests list
     * the templates of the given types, keyed by problemSid. Cases ignore domainItemTypes and list
     * every top-level business case label, keyed by labelId. Other classifications list the types
     * themselves. A null classificationId gives an empty list.
     */
    override fun createDomainItemTypeDialogState(
        domainItemTypes: List<DomainItemTypeData>,
        classificationId: String?
    ): DialogState {
        var domainItemTypeDialogListItem: MutableList<DialogListContentItem> = mutableListOf()
        if (classificationId != null) {
            domainItemTypeDialogListItem = when (classificationId) {
                ServiceRequestConfigurations.serviceRequestClassificationId -> {
                    val srIds = domainItemTypes.map { it.id }
                    val srTemplates = configDatabase.cWServiceRequestTemplateQueries
                        .findServiceRequestTemplateByDomainItemTypeId(srIds).executeAsList()
                    srTemplates.map { srProblem ->
                        DialogListContentItem(
                            srProblem.description.orEmpty(),
                            srProblem.problemSid.toString()
                        )
                    }.toMutableList()
                }

                CaseConfigurations.caseClassificationId -> {
                    // parentId 0 marks top-level labels. The case list is tagged
                    // HIERARCHY_CATEGORY below, so a pick continues into the hierarchy drill-down.
                    val caseLabels = configDatabase.cWBusinessCaseLabelQueries.selectAll().executeAsList().filter {
                        it.parentId == 0L
                    }
                    caseLabels.map {
                        DialogListContentItem(it.labelText.orEmpty(), it.labelId.toString())
                    }.toMutableList()
                }

                else -> {
                    domainItemTypes.map { data ->
                        DialogListContentItem(data.description.orEmpty(), data.id)
                    }.toMutableList()
                }
            }
        }
        // Case picks are tagged as a category so they continue into the drill-down. All others are
        // tagged as final types and go straight to the type lookup in
        // getUpdatedCreateDomainItemModel.
        val dialogTag = when (classificationId) {
            CaseConfigurations.caseClassificationId -> {
                DialogTag.HIERARCHY_CATEGORY
            }

            else -> {
                DialogTag.FILTERED_DOMAIN_ITEM_TYPES
            }
        }
        val titles = getCreateDomainItemDialogTitle(dialogTag, classificationId = classificationId ?: "")
        val dialogTitle = titles.first
        val backButtonTitle = titles.second

        // When the classification isn't cached, isSoftTypeFilter is null and the dialog is a plain
        // LIST_CONTENT.
        val currentClassification = configCacheInterface.domainItemClassificationCache.get(classificationId ?: "")
        val isSoftTypeFilter = currentClassification?.domainItemTypeFilter?.contains("SOFT")

        // No extraArgs are set here; getDomainItemTypeDialogStateByLayerNames copies them in
        // afterwards.
        return DialogState(
            tag = dialogTag,
            dialogType = when (isSoftTypeFilter == true) {
                true -> DialogType.LIST_WITH_DRILL_DOWN
                else -> DialogType.LIST_CONTENT
            },
            dialogTitle = dialogTitle,
            dialogBackButtonTitle = backButtonTitle,
            listContent = domainItemTypeDialogListItem,
            negativeButtonText = SharedRes.strings.cancel.text()
        )
    }

    /**
     * Info dialog returned when more assets are selected than the assetToInspect limit allows; see
     * getDomainItemTypeDialogStateByLayerNames.
     */
    override fun createExceedMaxCountDialogState() = DialogState(
        tag = DialogTag.DEFAULT,
        dialogType = DialogType.TEXT_INFO_CONTENT,
        textContent = SharedRes.strings.add_asset_max_limit_exceeded_warning.text(),
        negativeButtonText = SharedRes.strings.settings_dialog_ok.text()
    )

    /**
     * Groups a classification's hierarchy rows by parent id, the shape every drill-down step reads
     * from extraArgs. Service requests and cases use stored hierarchy rows, and the !! on parentId
     * makes a stored row with a null parent throw. Any other classification builds the tree from
     * Pelnetix entities and templates.
     */
    override fun getGroupDomainItemHierarchy(classificationId: String): Map<String, List<DomainItemTypeHierarchy>> {
        when (classificationId) {
            ServiceRequestConfigurations.serviceRequestClassificationId -> {
                val srCategory = configDatabase.domainItemTypeHierarchyQueries
                    .findByDomainItemClassificationId(ServiceRequestConfigurations.serviceRequestClassificationId)
                    .executeAsList()
                return srCategory.groupBy { it.parentId!! }
            }

            CaseConfigurations.caseClassificationId -> {
                val caseBusinessLabelCategory = configDatabase.domainItemTypeHierarchyQueries
                    .findByDomainItemClassificationId(CaseConfigurations.caseClassificationId)
                    .executeAsList()
                return caseBusinessLabelCategory.groupBy { it.parentId!! }
            }

            else -> {
                val cwEntity = configDatabase.cWEntityQueries.findEntityWithModuleName().executeAsList()
                // Three levels are built: modules keyed by moduleName under "0", Pelnetix
                // entities under the module id, and templates under the entity code. For example,
                // module "Water" with id "M1", entity "HYD" and template ("12", "Flush") give "0"
                // -> [Water], "M1" -> [HYD], "HYD" -> [Flush]. A null moduleName makes !! throw.
                val entitiesByModule = cwEntity.groupBy { it.moduleName!! }

                // Only inspection and work order classifications have templates. For any other,
                // the map is empty and every entity becomes a leaf.
                val workActivityTemplateMap = getWorkActivityTemplateMap(classificationId)

                val groupedHierarchy = mutableListOf<DomainItemTypeHierarchy>()
                entitiesByModule.forEach { (moduleName, entities) ->
                    val moduleId = entities.first().module
                    val module = DomainItemTypeHierarchy(classificationId, moduleName, moduleId, "0", DomainItemTypeHierarchyNodeType.Root.value)
                    groupedHierarchy.add(module)
                    entities.forEach { entity ->
                        val templates = workActivityTemplateMap[entity.code]
                        // An entity is a Node when it has templates and a Leaf otherwise.
                        val subCategory = DomainItemTypeHierarchy(classificationId, entity.description ?: "", entity.code, moduleId, (if (templates == null) DomainItemTypeHierarchyNodeType.Leaf else DomainItemTypeHierarchyNodeType.Node).value)
                        groupedHierarchy.add(subCategory)
                        templates?.forEach { template ->
                            val subCategoryData = DomainItemTypeHierarchy(classificationId, template.second, template.first, entity.code, DomainItemTypeHierarchyNodeType.Leaf.value)
                            groupedHierarchy.add(subCategoryData)
                        }
                    }
                }
                // parentId is turned into a String so the keys match parentSid values such as "0"
                // and the ids passed back from dialog picks.
                return groupedHierarchy.groupBy { it.parentId.toString() }
            }
        }
    }

    /**
     * Lists violation type domain values as final types with no extraArgs attached. Titles come
     * from the case violation branch of getCreateDomainItemDialogTitle when
     * caseViolationClassificationId matches that classification.
     */
    override fun createViolationTypeDialogState(
        violationTypeDomainValues: List<DomainValue>,
        caseViolationClassificationId: String
    ): DialogState {
        val violationTypeDialogListItem =
            violationTypeDomainValues.map { domainValue ->
                DialogListContentItem(domainValue.description, domainValue.id)
            }
        val dialogTag = DialogTag.FILTERED_DOMAIN_ITEM_TYPES
        val titles = getCreateDomainItemDialogTitle(dialogTag, caseViolationClassificationId)
        val dialogTitle = titles.first
        val backButtonTitle = titles.second
        return DialogState(
            tag = dialogTag,
            dialogType = DialogType.LIST_CONTENT,
            dialogTitle = dialogTitle,
            dialogBackButtonTitle = backButtonTitle,
            listContent = violationTypeDialogListItem,
            negativeButtonText = SharedRes.strings.cancel.text()
        )
    }

    /**
     * Walks up from childId through parent links and returns its ancestors, nearest first, ending
     * with the first one whose parentId is "0". childId itself is not included. An unknown
     * childId, or one whose parent isn't found, gives an empty list. If a parent id along the way
     * isn't in the map, the walk stops there and the chain ends without a top-level node.
     */
    private fun getParentDomainItemHierarchy(
        childId: String,
        hierarchy: Map<String, List<DomainItemTypeHierarchy>>
    ): List<DomainItemTypeHierarchy> {
        // Rows are indexed by id across all groups; for duplicate ids the last one seen wins.
        val idToItemMap = hierarchy.values.flatten().associateBy { it.id }
        val chain = mutableListOf<DomainItemTypeHierarchy>()
        var currentItem = idToItemMap[childId]?.let { idToItemMap[it.parentId] }
        while (currentItem != null && currentItem.parentId != "0") {
            chain.add(currentItem)
            currentItem = idToItemMap[currentItem.parentId]
        }
        currentItem?.let { chain.add(it) }
        return chain
    }

    /**
     * Maps a Pelnetix entity type code to its templates as (type id, description) pairs, which
     * become the third hierarchy level. A null entityType or applyToEntity makes !! throw. Other
     * classifications get an empty map.
     */
    private fun getWorkActivityTemplateMap(classificationId: String): Map<String, List<Pair<String, String>>> {
        when (classificationId) {
            InspectionConfigurations.inspectionClassificationId -> {
                return configDatabase.cWInspectionTemplateEntityTypeQueries
                    .findAllWithInspectionTemplateName()
                    .executeAsList()
                    .groupBy { it.entityType!! }
                    .mapValues { entry ->
                        entry.value.map { Pair(it.domainItemTypeId.toString(), it.description) }
                    }
            }

            WorkOrderConfigurations.workorderClassificationId -> {
                return configDatabase.cW_WOTemplateBaseQueries.selectAll()
                    .executeAsList()
                    .groupBy { it.applyToEntity!! }
                    .mapValues { entry ->
                        entry.value.map { Pair(it.workOrderTypeId.toString(), it.description.toString()) }
                    }
            }

            else -> return emptyMap()
        }
    }

    /**
     * Builds the yes/no prompt offering to create a related activity for domainItemInternalId. The
     * text is a plural form chosen by the number of child domain items and filled with the
     * activity wording. The inputs go into extraArgs on a CONFIRM_WITH_OR_WITHOUT_ASSET dialog, so
     * whoever handles that tag can read them back.
     */
    override fun createRelatedDomainItemDialogState(
        attributeColumnName: String,
        domainItemInternalId: Long,
        childDomainItems: List<DomainItemDisplayItem>
    ): DialogState {
        // The child count is the plural quantity. With no children it is 0 and CHILD_DOMAIN_ITEMS
        // is left out below.
        val noOfWO = childDomainItems.count()
        val extraArgs = mutableMapOf<ExtraArgKey, Any>()

        // An unknown column name leaves the activity text empty and sets no CLASSIFICATION_ID. A
        // classification that matches none of the Pelnetix kinds falls back to the work order
        // text.
        val relatedActivityInString = getClassificationIdByColumnName(attributeColumnName)?.run {
            val currentClassification = configCacheInterface.domainItemClassificationCache.get(this)
            val relatedActivityTitle = if (currentClassification != null && currentClassification.isPelnetixCaseClassification()) {
                SharedRes.strings.create_related_case.text()
            } else if (currentClassification != null && currentClassification.isPelnetixInspectionClassification()) {
                SharedRes.strings.create_related_inspection.text()
            } else if (currentClassification != null && currentClassification.isPelnetixWorkorderClassification()) {
                SharedRes.strings.create_related_work_order.text()
            } else if (currentClassification != null && currentClassification.isPelnetixServiceRequestClassification()) {
                SharedRes.strings.create_related_sr.text()
            } else {
                SharedRes.strings.create_related_work_order.text()
            }
            extraArgs.put(ExtraArgKey.CLASSIFICATION_ID, this)
            relatedActivityTitle
        }.orEmpty()

        // The internal id and the column name are stored whatever the column name is.
        extraArgs.put(ExtraArgKey.DOMAIN_ITEM_INTERNAL_ID, domainItemInternalId)
        if (childDomainItems.isNotEmpty()) {
            extraArgs.put(ExtraArgKey.CHILD_DOMAIN_ITEMS, childDomainItems)
        }
        extraArgs.put(ExtraArgKey.ATTRIBUTE_COLUMN_NAME, attributeColumnName)
        return DialogState(
            tag = DialogTag.CONFIRM_WITH_OR_WITHOUT_ASSET,
            dialogType = DialogType.TEXT_INFO_CONTENT,
            textContent = StringDesc.PluralFormatted(
                SharedRes.plurals.create_work_activity_plural,
                noOfWO,
                relatedActivityInString
            ).text(),
            negativeButtonText = SharedRes.strings.no.text(),
            positiveButtonText = SharedRes.strings.yes.text(),
            extraArgs = extraArgs
        )
    }

    /**
     * This is the inverse of getRelatedActivityAttributeColumnName for the four Pelnetix kinds.
     * Any other name gives null.
     */
    override fun getClassificationIdByColumnName(columnName: String): String? {
        return when (columnName) {
            "cw_inspections" -> {
                InspectionConfigurations.inspectionClassificationId
            }

            "cw_workorders" -> {
                WorkOrderConfigurations.workorderClassificationId
            }

            "cw_servicerequests" -> {
                ServiceRequestConfigurations.serviceRequestClassificationId
            }

            "cw_cases" -> {
                CaseConfigurations.caseClassificationId
            }

            else -> {
                null
            }
        }
    }

    /**
     * Lists the domain item types of a classification that match the selected layers and attaches
     * the asset selection and hierarchy as extras. For a related activity, the asset count is
     * first checked against the limit of the first matching type only. Exceeding it returns the
     * max-count dialog instead. With no matching types, the check is skipped.
     */
    override fun getDomainItemTypeDialogStateByLayerNames(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String,
        layerNames: List<String>,
        selectedGisAssetModels: List<GisAssetModel>,
        isCreateRelatedActivity: Boolean
    ): DialogState {
        val domainItemTypes = workflowRepository.getDomainItemTypesByClassificationAndFeatures(
            classificationId,
            layerNames
        )
        if (isCreateRelatedActivity) {
            val anyDomainItemTypeId = domainItemTypes.firstOrNull()?.id
            anyDomainItemTypeId?.also {
                val maxSupportedChildDomainItems =
                    getAnyMaxNumberOfSupportedChildDomainItems(anyDomainItemTypeId)
                // A null limit means no cap. For example, a limit of 5 with 6 selected assets
                // returns the warning, while 5 assets pass.
                if (maxSupportedChildDomainItems != null && selectedGisAssetModels.size > maxSupportedChildDomainItems) {
                    return createExceedMaxCountDialogState()
                }
            }
        }

        // Extras that are common to single create and create related work activity
        val extraArgs = mutableMapOf<ExtraArgKey, Any>().also {
            it.putAll(
                mapOf(
                    ExtraArgKey.CLASSIFICATION_ID to classificationId,
                    ExtraArgKey.CHILD_GIS_ASSET_MODEL to selectedGisAssetModels,
                    ExtraArgKey.CREATE_DOMAIN_ITEM_HIERARCHY to createDomainItemHelper.getGroupDomainItemHierarchy(
                        classificationId
                    )
                )
            )
        }

        // copy replaces the extras wholesale; createDomainItemTypeDialogState sets none, so
        // nothing is lost.
        return createDomainItemTypeDialogState(domainItemTypes, classificationId = classificationId).copy(
            extraArgs = extraArgs
        )
    }

    /**
     * Creation is allowed when no classification is current. Otherwise asset classifications are
     * never creatable. Others are creatable unless manualCreationAllowed is false, and a null flag
     * counts as allowed.
     */
    override fun canAddDomainItem(): Boolean {
        val currentClassificationId = GlobalState.currentClassificationId
        return if (currentClassificationId != null) {
            val currentClassification =
                configCacheInterface.domainItemClassificationCache.get(currentClassificationId)
            currentClassification?.shortCode != ShortCodes.ASSET.shortCode && (currentClassification?.manualCreationAllowed ?: true)
        } else {
            true
        }
    }

    /**
     * Only classifications with manualCreationAllowed exactly true are kept. No current
     * application, or no cached entry for it, gives an empty list.
     */
    override fun getCreatableClassifications(): List<DomainItemClassificationData> {
        val currentApplicationId = GlobalState.currentApplicationId
        return currentApplicationId?.let {
            configCacheInterface.moduleDomainItemClassificationsByModuleId.get(it)
                ?.filter { data -> data.manualCreationAllowed == true }
                ?: emptyList()
        } ?: emptyList()
    }

    /**
     * Runs one type query per creatable classification and checks each type's cached map-layer
     * links. A classification is kept when any of its types links to a non-null
     * compatibleMapLayerId. Types with no cached links, or an empty list, don't count.
     */
    override fun getCreatableClassificationsFromGISAssetContext(): List<DomainItemClassificationData> {
        val createableClassifications = getCreatableClassifications()

        // Keep classifications having a domain item type with at least one compatible map layer
        return createableClassifications.filter {
            val domainItemTypes = configDatabase.domainItemTypeQueries
                .getDomainItemTypeByClassificationId(it.id)
                .executeAsList()
            domainItemTypes.any {
                configCacheInterface.domainItemTypeMapLayerByDomainItemTypeCache.get(it._id)
                    ?.takeIf { it.isNotEmpty() }
                    ?.any {
                        it.compatibleMapLayerId != null
                    } ?: false
            }
        }
    }

    /**
     * A classification also needs a related-activity column name, which only the four Pelnetix
     * kinds get. So this keeps only manually creatable Pelnetix case, inspection, work order and
     * service request classifications.
     */
    override fun getCreatableRelatedClassifications(): List<DomainItemClassificationData> {
        val currentApplicationId = GlobalState.currentApplicationId
        return currentApplicationId?.let {
            configCacheInterface.moduleDomainItemClassificationsByModuleId.get(it)
                ?.filter { data ->
                    data.manualCreationAllowed == true && getRelatedActivityAttributeColumnName(data.id).isNotEmpty()
                }
                ?: emptyList()
        } ?: emptyList()
    }

    /**
     * Maps each layer name to its Pelnetix entity. Layers with no entity are left out. A failing
     * lookup is logged and skipped, so one bad layer doesn't stop the rest. A repeated name keeps
     * a single entry.
     */
    override fun getLayerNameToEntityUidFieldName(layerNames: List<String>): Map<String, CWEntityData> {
        val cwEntityListMap = mutableMapOf<String, CWEntityData>()
        layerNames.forEach {
            try {
                val cwEntity =
                    DatabaseUtil.safeExecuteAsOneOrNull(configDatabase.cWEntityQueries.findEntityByLayerName(it))
                if (cwEntity != null) {
                    cwEntityListMap[it] = cwEntity.toCwEntityData()
                }
            } catch (e: Exception) {
                errorLog("could not find entity for layername $it", e)
            }
        }
        return cwEntityListMap
    }

    /**
     * Packs the chosen type, parent entity type, child assets, related parent id and encoded 3D
     * assets into a NavDomainItemModel. It returns that model as JSON, which fills the params slot
     * of CreateDomainItemModel.
     */
    override fun getCreateDomainItemParams(
        domainItemTypeId: String,
        parentDomainItemId: Long?,
        parentEntityType: String?,
        gisAssetModels: List<GisAssetModel>,
        encodedChild3DAssetModels: List<String>,
    ): String {
        val workActivityNavModel =
            NavDomainItemModel(
                selectedDomainItemTypeId = domainItemTypeId,
                entityType = parentEntityType,
                childGisAssetModels = gisAssetModels,
                relatedDomainItemInternalId = parentDomainItemId,
                encodedChild3DAssetModels = encodedChild3DAssetModels,
            )
        return json.encodeToString(workActivityNavModel)
    }

    /**
     * Reads the limit from the config of the type's assetToInspect attribute. The definitions are
     * cached under the key (type id, true), the same key getDomainItemFormAttributeDefinitions
     * uses when requiresUserAction is true. Returns null when the type, the attribute or the limit
     * is missing.
     */
    override fun getAnyMaxNumberOfSupportedChildDomainItems(domainItemTypeId: String): Int? {
        @Suppress("UNCHECKED_CAST")
        val attributesDefinitionsMap =
            configCacheInterface.attributeDefinitionsByDomainItemTypeCache
                .get(Pair(domainItemTypeId, true))
                as LinkedHashMap<String, AttributeDefinitionData>?
        return attributesDefinitionsMap?.get("assetToInspect")?.config?.maxNumberOfRelatedDomainItems
    }

    /**
     * Same lookup as getAnyMaxNumberOfSupportedChildDomainItems; a missing attribute or flag gives
     * false.
     */
    override fun shouldShowEachOrAllAssetPrompt(domainItemTypeId: String): Boolean {
        @Suppress("UNCHECKED_CAST")
        val attributesDefinitionsMap =
            configCacheInterface.attributeDefinitionsByDomainItemTypeCache
                .get(Pair(domainItemTypeId, true))
                as LinkedHashMap<String, AttributeDefinitionData>?
        return attributesDefinitionsMap?.get("assetToInspect")?.config?.showEachAndAllAssetPrompt
            ?: false
    }

    /**
     * Builds the dialog for assets whose layers the type doesn't support. When every selected
     * asset is invalid, it is a warning with an OK text. Otherwise it offers cancel and
     * confirm-remove texts. The valid assets and type id go into extraArgs for whoever handles
     * CONFIRM_WITH_REMOVE_INCOMPATIBLE_ASSETS.
     */
    override fun createIncompatibleAssetsDialogState(
        domainItemTypeId: String,
        invalidFeatures: List<GisAssetModel>,
        validFeatures: List<GisAssetModel>,
    ): DialogState {
        // An uncached type leaves the type text in the message empty.
        val domainItemTypeText = configCacheInterface.domainItemTypeCache.get(domainItemTypeId)?.description.orEmpty()
        // Layer names are de-duplicated and comma-joined. For example, two assets on Pipes and one
        // on Valves give "Pipes, Valves".
        val invalidAssetLayerNames = invalidFeatures.map { it.featureLayerName }.toSet().joinToString()

        val extraArgs = mutableMapOf<ExtraArgKey, Any>(
            ExtraArgKey.CHILD_GIS_ASSET_MODEL to validFeatures,
            ExtraArgKey.COMPATIBLE_DOMAIN_ITEM_TYPE_ID to domainItemTypeId,
        )

        // With no assets at all, both lists are empty, this is false and the non-warning wording
        // is used.
        val isWarningDialog = validFeatures.isEmpty() && invalidFeatures.isNotEmpty()
        val title = if (isWarningDialog) {
            SharedRes.strings.er_only_invalid_assets_selected_title
        } else {
            SharedRes.strings.invalid_assets_dialog_title
        }

        val dialogTex = if (isWarningDialog) {
            SharedRes.strings.er_only_invalid_assets_selected.text(domainItemTypeText, invalidAssetLayerNames)
        } else {
            SharedRes.strings.invalid_assets_dialog_text.text(domainItemTypeText, invalidAssetLayerNames, domainItemTypeText)
        }

        val positiveButton = if (isWarningDialog) {
            SharedRes.strings.settings_dialog_ok.text()
        } else {
            SharedRes.strings.cancel.text()
        }

        val negativeButton = if (isWarningDialog) {
            null
        } else {
            SharedRes.strings.confirm_remove.text()
        }

        // The OK or cancel text fills negativeButtonText, and the remove text fills
        // neutralButtonText, which is null for the warning.
        return DialogState(
            tag = DialogTag.CONFIRM_WITH_REMOVE_INCOMPATIBLE_ASSETS,
            dialogType = DialogType.TEXT_INFO_CONTENT,
            dialogTitle = title.text(),
            textContent = dialogTex,
            negativeButtonText = positiveButton,
            neutralButtonText = negativeButton,
            extraArgs = extraArgs
        )
    }

    /**
     * Splits assets into those the type accepts and those it doesn't. The accepted list is
     * returned, and the rejected assets are appended to the caller's invalidFeatures, which acts
     * as a second result. An asset is rejected when its entityType is not among the type's
     * compatibleMapLayerId values. For example, with compatible layers [L1] and assets on L1 and
     * L2, the L2 asset moves to invalidFeatures.
     */
    override fun filterFeaturesByDomainItemType(
        domainItemTypeId: String,
        childGisAssetModel: List<GisAssetModel>,
        invalidFeatures: MutableList<GisAssetModel>,
    ): List<GisAssetModel> {
        // validFeatures starts as a copy, so the caller's childGisAssetModel list is not changed.
        val validFeatures = childGisAssetModel.toMutableList()
        // Pelnetix case and work order types accept assets from any layer, as do types with no
        // configured map layers.
        val isCaseTypeSource =
            configCacheInterface.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId) == PelnetixDomainItemSource.PELNETIX_CASE
        val isWorkOrderTypeSource =
            configCacheInterface.pelnetixDomainItemTypeSourceCache.get(domainItemTypeId) == PelnetixDomainItemSource.PELNETIX_WORKORDER
        val supportedDomainItemMapLayers =
            configCacheInterface.domainItemTypeMapLayerByDomainItemTypeCache.get(domainItemTypeId)
        if (supportedDomainItemMapLayers != null && supportedDomainItemMapLayers.isNotEmpty() && !isCaseTypeSource && !isWorkOrderTypeSource) {
            val supportedMapLayers = supportedDomainItemMapLayers.map { it.compatibleMapLayerId }
            childGisAssetModel.filter { !supportedMapLayers.contains(it.entityType) }.let { invalidAssets ->
                invalidFeatures.addAll(invalidAssets)
                // removeAll drops every asset equal to a rejected one, so duplicates of a rejected
                // asset go too.
                validFeatures.removeAll(invalidAssets)
            }
        }
        return validFeatures
    }

    /**
     * Attachments of the internal id are discarded before its child domain items.
     */
    override fun discardDomainItemTree(domainItemInternalId: Long) {
        attachmentRepository.discardAttachments(domainItemInternalId)
        domainItemRepository.discardChildDomainItems(domainItemInternalId)
    }

    /**
     * A null requiresUserAction is treated as true when building the cache key.
     */
    override fun getDomainItemFormAttributeDefinitions(domainItemData: DomainItemData): LinkedHashMap<String, AttributeDefinitionData>? {
        @Suppress("UNCHECKED_CAST")
        return configCacheInterface
            .attributeDefinitionsByDomainItemTypeCache
            .get(Pair(domainItemData.domainitemtype_id, domainItemData.requiresUserAction ?: true))
            as LinkedHashMap<String, AttributeDefinitionData>?
    }

    /**
     * Maps a classification to the column name that holds its related activities. Null, empty or
     * uncached ids give an empty string, as do non-Pelnetix classifications. Checks run in the
     * order case, inspection, work order, service request, so the first matching kind wins.
     */
    override fun getRelatedActivityAttributeColumnName(classificationId: String?): String {
        return if (classificationId.isNullOrEmpty()) {
            ""
        } else {
            val configDomainItemClassification =
                configCacheInterface.domainItemClassificationCache.get(classificationId)
            configDomainItemClassification?.let {
                when {
                    configDomainItemClassification.isPelnetixCaseClassification() -> "cw_cases"
                    configDomainItemClassification.isPelnetixInspectionClassification() -> "cw_inspections"
                    configDomainItemClassification.isPelnetixWorkorderClassification() -> "cw_workorders"
                    configDomainItemClassification.isPelnetixServiceRequestClassification() -> "cw_servicerequests"
                    else -> ""
                }
            }.orEmpty()
        }
    }

    /**
     * Turns selected map features into GIS asset models. Layers are resolved for all features
     * first so the Pelnetix entity map is built in one pass. Each GIS feature is then mapped using
     * its own layer, and features of any other type are dropped.
     */
    override fun convertFeatureItemsToGisModels(selectedFeatures: List<FeatureItem>): List<GisAssetModel> {
        val selectedMapLayers = getMapLayers(selectedFeatures)
        val selectedLayerNames = if (selectedMapLayers.isEmpty()) {
            emptyList<String>()
        } else {
            // A layer's entitytype is the name used to look up the Pelnetix entity; layers without
            // one are skipped.
            selectedMapLayers.mapNotNull { it.entitytype }
        }

        val layerNameToEntityUidFieldNameMap = getLayerNameToEntityUidFieldName(selectedLayerNames)

        // mapNotNull drops the null returned for non-GIS features, so the result can be shorter
        // than selectedFeatures.
        return selectedFeatures.mapNotNull {
            if (it.featureType == FeatureType.GISFEATURE) {
                val currentMapLayer = getMapLayer(it)
                val layerName = currentMapLayer?.entitytype
                // A feature whose layer has no entity gets a null uid value, so
                // createGisAssetModel falls back to the feature id.
                val (uiFieldValue, entityTypeCode) = getUiFieldValueEntityTypeCode(layerNameToEntityUidFieldNameMap, layerName, it.attributes)
                createGisAssetModel(it.featureId, it.displayValue, it.mapGeometry?.formatJsonGeometry(), layerName, entityTypeCode, uiFieldValue, it.description)
            } else {
                null
            }
        }
    }

    private fun getMapLayers(selectedFeatures: List<FeatureItem>): List<MapLayer> {
        val selectedMapLayers = mutableListOf<MapLayer>()
        selectedFeatures.forEach {
            getMapLayer(it)?.run {
                selectedMapLayers.add(this)
            }
        }
        return selectedMapLayers
    }

    /**
     * Looks the layer up by the feature's description and by its layer name, preferring the
     * description match. Returns null when neither is found.
     */
    private fun getMapLayer(selectedFeature: FeatureItem): MapLayer? {
        val mapLayerByDescription = selectedFeature.description?.let {
            mapRepository.getMapLayer(it)
        }
        val mapLayerByLayerName = selectedFeature.layerName?.let {
            mapRepository.getMapLayer(it)
        }
        return mapLayerByDescription ?: mapLayerByLayerName
    }

    /**
     * featureId is parsed into a Long for the id positions, or null when it isn't numeric. The uid
     * text is uiFieldValue as a string, falling back to the raw featureId. entityTypeCode fills
     * three positions. For example, featureId "42" with no uid value gives 42 and "42".
     */
    override fun createGisAssetModel(featureId: String?, displayValue: String?, mapGeometry: String?, layerName: String?, entityTypeCode: String?, uiFieldValue: Any?, description: String?): GisAssetModel {
        return GisAssetModel(
            featureId?.toLongOrNull(),
            entityTypeCode,
            uiFieldValue?.toString() ?: featureId,
            featureId?.toLongOrNull(),
            entityTypeCode,
            uiFieldValue?.toString() ?: featureId,
            mapGeometry,
            displayValue,
            entityTypeCode,
            layerName,
            description
        )
    }

    /**
     * Reads the entity's uid field from the feature attributes through the map helper and returns
     * it together with the entity code.
     */
    override fun getUiFieldValueEntityTypeCode(layerNameToCWEntityData: Map<String, CWEntityData>, layerName: String?, attributes: Map<String, Any?>?): Pair<Any?, String?> {
        var uiFieldValue: Any? = null
        // A layer with no Pelnetix entity gives a null value and an empty entity code.
        var entityTypeCode: String? = ""
        layerNameToCWEntityData[layerName]?.let {
            uiFieldValue = mapRepository.mapHelperInterface.getNativeValueForNativeObject(attributes, it.entityUidField)
            entityTypeCode = it.code
        }
        return Pair(uiFieldValue, entityTypeCode)
    }

    /**
     * Returns the type selection dialog for a classification together with the asset models it was
     * built from. With no multi-selection, one model is built from featureItem and
     * featureAttributes. Otherwise the selected features are converted and their distinct layer
     * names are used. An empty classificationId returns a blank DialogState and no assets.
     */
    override fun getDialogStateAndGisAssetModels(
        createDomainItemHelper: CreateDomainItemHelperInterface,
        classificationId: String,
        featureItem: FeatureItem?,
        featureAttributes: Map<String, Any?>?,
        selectedFeatureItems: List<FeatureItem>,
        isCreateRelatedActivity: Boolean
    ): Pair<DialogState, List<GisAssetModel>> {
        if (classificationId.isEmpty()) {
            info("ClassificationId is null")
            return Pair(DialogState(), emptyList())
        }
        var selectedGisAssetModels: List<GisAssetModel>
        return if (selectedFeatureItems.isEmpty()) {
            // The single feature's layer is found by its layerName, and its gisLayerName is used
            // from then on. A missing feature or layer gives an empty name.
            val selectedLayerName =
                mapRepository.getMapLayer(featureItem?.layerName ?: "")?.gisLayerName ?: ""
            val layerNameToEntityUidFieldNameMap =
                getLayerNameToEntityUidFieldName(listOf(selectedLayerName))
            val (uiFieldValue, entityTypeCode) = getUiFieldValueEntityTypeCode(
                layerNameToEntityUidFieldNameMap,
                selectedLayerName,
                featureAttributes
            )

            selectedGisAssetModels =
                listOf(
                    createGisAssetModel(
                        featureId = featureItem?.featureId,
                        displayValue = featureItem?.displayValue
                            ?: ("Feature " + featureItem?.featureId),
                        mapGeometry = featureItem?.mapGeometry?.formatJsonGeometry(),
                        layerName = selectedLayerName,
                        entityTypeCode = entityTypeCode,
                        uiFieldValue = uiFieldValue,
                        description = featureItem?.description
                    )
                )
            Pair(
                getDomainItemTypeDialogStateByLayerNames(
                    createDomainItemHelper = createDomainItemHelper,
                    classificationId = classificationId,
                    layerNames = listOf(selectedLayerName),
                    selectedGisAssetModels = selectedGisAssetModels,
                    isCreateRelatedActivity = isCreateRelatedActivity
                ),
                selectedGisAssetModels
            )
        } else {
            // This path uses each feature's raw layerName for the type lookup, while the asset
            // models take their layer from the map layer's entitytype in
            // convertFeatureItemsToGisModels.
            val selectedLayers = selectedFeatureItems.mapNotNull { it.layerName }.distinct()
            selectedGisAssetModels = convertFeatureItemsToGisModels(selectedFeatureItems)
            Pair(
                getDomainItemTypeDialogStateByLayerNames(
                    createDomainItemHelper = createDomainItemHelper,
                    classificationId = classificationId,
                    layerNames = selectedLayers,
                    selectedGisAssetModels = selectedGisAssetModels,
                    isCreateRelatedActivity = isCreateRelatedActivity
                ),
                selectedGisAssetModels
            )
        }
    }
}
