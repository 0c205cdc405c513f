/*
 * Declares the contract for a repository that logs in, checks licences, downloads configuration,
 * templates and records, persists them, and uploads activities and attachments. Most members are
 * suspend functions, and most take a tempDb flag that defaults to false. Several results are
 * inputs to later calls, so those calls must come after them. The business case label, inspection
 * template, service request template and universal custom field lists feed
 * fetchAndPersistCrewCostAndActivityTemplates. The template maps feed
 * persistDomainItemTypeMapLayer, and custom field attributes feed
 * fetchAndPersistCustomFieldsCodeTypes.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase

interface PelnetixDataRepositoryInterface {

    fun initPelnetixConfig()
    /**
     * Declared suspend, so callers must run it from a coroutine, and its Boolean carries the
     * outcome back to them.
     */
    suspend fun performIntegrationLogin(): Boolean
    suspend fun checkPelnetixLicenses(): Boolean
    fun checkOfflineMapAreas()
    suspend fun downloadPelnetixUserDetails()
    /**
     * Not suspend, unlike the download calls around it, so it can be called outside a coroutine.
     * It takes the user id as a plain String.
     */
    fun persistPelnetixApplication(userId: String, tempDb: Boolean = false)
    suspend fun downloadAssetGroupsAndEntityTypes(tempDb: Boolean = false)
    suspend fun downloadPelnetixConfig(tempDb: Boolean = false)
    suspend fun downloadPelnetixGlobalPreference(tempDb: Boolean = false)
    suspend fun fetchBusinessCaseLabels(): List<BusinessCaseLabelItemBase>
    suspend fun downloadStoreroomDomains(tempDb: Boolean = false)
    suspend fun downloadStockValuesForStoreroom(tempDb: Boolean = false)
    suspend fun fetchAndPersistCaseUsers(tempDb: Boolean = false)
    suspend fun fetchAndPersistEmployeePermissions(tempDb: Boolean = false)
    /**
     * The returned map has the same type as the entityToInspectionTemplates argument of
     * persistDomainItemTypeMapLayer, so it can be passed straight there. entityTypes has no
     * default and must always be given.
     */
    suspend fun fetchTemplates(tempDb: Boolean = false, entityTypes: List<String>): Map<String, List<InspTemplateBase>>
    /**
     * The list feeds the parameters taking universal fields elsewhere.
     */
    suspend fun fetchUniversalCustomFields(): List<CWFieldBase>
    suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase>
    suspend fun fetchAndPersistServiceRequestProblemNodes()
    /**
     * Of the four lists, only universalCustomFieldList has no default, so callers must supply it.
     * fetchUniversalCustomFields returns a list of the matching type.
     */
    suspend fun fetchAndPersistCrewCostAndActivityTemplates(
        businessCaseLabelList: List<BusinessCaseLabelItemBase> = emptyList(),
        inspectionTemplateList: List<InspTemplateBase> = emptyList(),
        srTemplateList: List<ProblemLeafBase> = emptyList(),
        universalCustomFieldList: List<CWFieldBase>,
        tempDb: Boolean = false
    )

    /**
     * The returned map matches the entityToWoTemplateList argument of
     * persistDomainItemTypeMapLayer.
     */
    suspend fun fetchAndPersistWorkorderTemplateBases(tempDb: Boolean = false): Map<String, List<WOTemplateBase>>
    /**
     * Returns a CategoryCustField list whose type is what fetchAndPersistCustomFieldsCodeTypes
     * expects as customFields.
     */
    suspend fun fetchAndPersistCustomFieldAttributes(tempDb: Boolean = false): List<CategoryCustField>
    suspend fun fetchAndPersistCustomFieldsCodeTypes(
        tempDb: Boolean = false,
        customFields: List<CategoryCustField>,
        universalCustomFields: List<CWFieldBase>
    )

    fun persistWorkorderUniversalCustomFields(tempDb: Boolean = false, universalCustomFields: List<CWFieldBase>)
    suspend fun fetchAndPersistFieldValidationConfiguration(tempDb: Boolean = false)
    /**
     * The business case labels are grouped by parent label id; the template maps need a non-null
     * list for each string key.
     */
    fun persistDomainItemTypeMapLayer(
        tempDb: Boolean = false,
        clearExisting: Boolean = false,
        businessCaseLabelItemsByParent: Map<Long, List<BusinessCaseLabelItemBase>>,
        entityToInspectionTemplates: Map<String, List<InspTemplateBase>>,
        entityToWoTemplateList: Map<String, List<WOTemplateBase>>,
        entityToSrTemplateList: Map<String, List<ProblemLeafBase>>
    )

    suspend fun fetchAndPersistSavedQueries(tempDb: Boolean = false)
    suspend fun fetchAndPersistCases(tempDb: Boolean = false)
    suspend fun fetchAndPersistInspections(tempDb: Boolean = false)
    suspend fun fetchAndPersistWorkorders(tempDb: Boolean = false)
    suspend fun fetchAndPersistServiceRequests(tempDb: Boolean = false)
    suspend fun fetchAndPersistRelatedActivities(tempDb: Boolean = false)
    suspend fun insertCaseDomainItemClassification(tempDb: Boolean = false)
    suspend fun insertInspectionDomainItemClassification(tempDb: Boolean = false)
    suspend fun insertClassificationAndRelatedConfigs(tempDb: Boolean = false)
    suspend fun insertServiceRequestDomainItemClassification(tempDb: Boolean = false)
    suspend fun insertAssetDomainItemClassification(tempDb: Boolean = false)
    suspend fun insertMapConfig(tempDb: Boolean = false)
    suspend fun downloadMapConfigForUser(tempDb: Boolean = false)
    /**
     * updateProgress takes an Int and is a plain function, not suspend, so the callback itself
     * cannot suspend.
     */
    suspend fun downloadOfflineMapsForUser(tempDb: Boolean = false, updateProgress: (Int) -> Unit)
    suspend fun uploadPelnetixActivities(tempDb: Boolean = false)
    suspend fun uploadPelnetixAttachments(tempDb: Boolean = false)
    fun deletePelnetixConfigsReceivedFromUnityServer(tempDb: Boolean = false)

    fun clearTempCache()

    suspend fun getTokenPayload(): Boolean
}
