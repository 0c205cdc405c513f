/*
 * Declares the suspending contract that the sync layer uses to pull reference data, activity
 * records, costs, attachments, comments, links and case records from the remote service, and to
 * create, update, move or delete them there. Many lookups chain by id: one call returns ids or
 * keys whose types match the parameters of the next, such as crew ids feeding the employee,
 * equipment and material lookups. Failures are reported in several ways. Some members return bare
 * values, some wrap results in ApiResponse, some add a Result layer, and some are nullable. Id
 * types differ by record kind: Int for inspections and requests, String ids or Long sids for work
 * orders, and Long for case records.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.JobCode
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.RemoveServiceRequestEntityPayload
import com.welvavex.kmp.pelnetix.api.models.workorder.RemoveWorkOrderEntityPayload
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.CustFieldCategoryBase
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.InspTempEntityBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.LoginLinksResponse
import com.welvavex.kmp.pelnetix.api.models.PostWorkorderTask
import com.welvavex.kmp.pelnetix.api.models.Preference
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.authentication.User
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.AddRequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.entity.AssetAlias
import com.welvavex.kmp.pelnetix.api.models.entity.Configuration
import com.welvavex.kmp.pelnetix.api.models.entity.EntityConfiguration
import com.welvavex.kmp.pelnetix.api.models.entity.PWEntity
import com.welvavex.kmp.pelnetix.api.models.entity.PWModule
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationConfiguration
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.inspection.InspectionCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.MoveInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.UpdateInspection
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.pelnetix.api.models.pll.CaseStatusItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.SubTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.UserItem
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateChildApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateFromWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsAddCaCorrCommentApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectCreateCaseFromServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.query.SavedQuery
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import com.welvavex.kmp.pelnetix.api.models.relates.RelEmpToField
import com.welvavex.kmp.pelnetix.api.models.servicerequest.MoveServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.pelnetix.api.models.tasks.AddTasksApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.contract.ContractBase
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.WorkOrderCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.storeroom.StorermStock
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateName

import io.ktor.utils.io.ByteReadChannel

import kotlin.Result
import kotlin.Triple

/**
 * All members except logout are suspend functions, so they must be called from a coroutine; logout
 * is the only one that can be called from plain code.
 */
interface PelnetixServiceInterface {
    /**
     * Both license checks return a plain Boolean with no error payload, and they are separate
     * calls, so a caller that needs both results must await each one.
     */
    suspend fun performLicenseFeatureCheck(): Boolean
    suspend fun performLicenseServicesCheck(): Boolean

    /**
     * The token comes back as a bare String, with no wrapper or nullable type to carry an error
     * alongside it.
     */
    suspend fun getToken(): String
    suspend fun fetchEmployees(employeeIds: List<Int>): List<EmployeeBase>
    /**
     * Unlike most lookups in this contract, the user is wrapped in ApiResponse rather than
     * returned directly, so callers unwrap it before use.
     */
    suspend fun fetchUser(): ApiResponse<User>
    /**
     * The groups come back as PWModule records, but fetchEntityTypes below takes its groups as
     * strings, so callers convert modules to strings between the two calls.
     */
    suspend fun fetchEntityGroups(): List<PWModule>
    suspend fun fetchEntityTypes(entityGroups: List<String>) : List<PWEntity>
    suspend fun fetchConfiguration(configuration: Configuration): List<EntityConfiguration>
    /**
     * Maps in one direction, from entity type names to templates; the next member goes the other
     * way, from template ids to their entity-type records.
     */
    suspend fun fetchInspectionTemplatesByEntityTypes(entityTypes: List<String>): List<InspTemplateBase>
    suspend fun fetchInspectionTemplatesEntityTypes(inspectionTemplateIds: List<Int>): List<InspTempEntityBase>
    suspend fun fetchDesignerPreferences(): List<PreferenceDomain>
    suspend fun fetchGlobalPreferences(): List<Preference>
    /**
     * These lookups take no arguments and each returns a flat CodeDesc list; fetchCodes further
     * down covers several code types in one call and keys the result by type.
     */
    suspend fun fetchInspectionStatuses(): List<CodeDesc>
    suspend fun fetchInspectionPriorities(): List<CodeDesc>
    suspend fun fetchWorkOrderStatuses(): List<CodeDesc>
    suspend fun fetchWorkOrderPriorities(): List<CodeDesc>
    suspend fun fetchServiceRequestStatuses(): List<CodeDesc>
    suspend fun fetchServiceRequestCallerTypes(): List<CodeDesc>
    suspend fun fetchServiceRequestCallerTitles(): List<CodeDesc>
    suspend fun fetchDistricts(): List<CodeDesc>
    /**
     * Project overviews are filtered by a list of domain ids rather than a single domain.
     */
    suspend fun fetchProjectsOverView(domainIds: List<Int>): List<ProjectNameDescription>
    suspend fun fetchEmployeeRelatesByTableName(byTableName: ByTableName): List<RelEmpToField>
    /**
     * The result is grouped by the string codes passed in, each code mapping to a list of PWEntity
     * records rather than to a single entity.
     */
    suspend fun fetchPwEntities(codes: List<String>): Map<String, List<PWEntity>>
    /**
     * Takes two independent filter lists, domain ids and table types, both given as Int lists.
     */
    suspend fun fetchUniversalCustomFieldsByType(
        domainIds: List<Int>,
        tableTypes: List<Int>,
    ): List<CWFieldBase>

    /**
     * Templates can be fetched by problem sid or all at once, and the tree nodes are fetched
     * separately, so a caller that needs both must make two calls.
     */
    suspend fun fetchServiceRequestTemplateByIds(problemSids: List<Int>): List<ProblemLeafBase>
    suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase>
    suspend fun fetchServiceRequestProblemNodes(): List<ProblemNode>
    /**
     * Crew lookup is scoped to one employee sid within one domain, and returns only ids; the crew
     * records themselves come from fetchCrewByIds.
     */
    suspend fun fetchCrewIds(employeeSid: Int, domainId: Int): List<Int>
    suspend fun fetchCrewByIds(crewIds: List<Int>): List<CrewBase>
    /**
     * Employee, equipment and material ids are each keyed by the Int crew id passed in. The
     * flattened id lists then feed fetchEquipment, fetchMaterial or fetchEmployees, which return
     * the full records.
     */
    suspend fun fetchEmployeeIds(crewIds: List<Int>): Map<Int, List<Int>>
    suspend fun fetchEquipmentIds(crewIds: List<Int>): Map<Int, List<Int>>
    suspend fun fetchEquipment(equipmentIds: List<Int>): List<EquipmentBase>
    suspend fun fetchMaterialIds(crewIds: List<Int>): Map<Int, List<Int>>
    suspend fun fetchMaterial(materialIds: List<Int>): List<MaterialBase>
    /**
     * Accepts any Collection of code type names and returns a map keyed by String type, each entry
     * holding that type's CodeDesc list.
     */
    suspend fun fetchCodes(codeTypes: Collection<String>): Map<String, List<CodeDesc>>
    suspend fun fetchInspectionTemplatesQA(inspectionTemplateIds: List<Int>): List<InspTemplateQA>
    suspend fun fetchWoTemplateNamesByEntityTypes(entityTypes: List<String>): List<WOTemplateName>
    suspend fun fetchWoTemplateNames(): List<WOTemplateName>
    suspend fun fetchWoTemplateByIds(woTemplateIds: List<String>): List<WOTemplateBase>
    /**
     * The includeInactive flag controls whether inactive categories are included. The fields
     * inside the categories come from fetchCustomFields, which takes category field ids as Ints.
     */
    suspend fun fetchWorkOrderCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase>
    suspend fun fetchServiceRequestCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase>
    suspend fun fetchCustomFields(categoryCustomFieldIds: List<Int>): List<CategoryCustField>
    /**
     * Each validation map is keyed by Int template id. Note that work order template ids are Ints
     * here, while fetchWoTemplateByIds and fetchWorkOrderTemplateTasks take them as Strings.
     */
    suspend fun fetchFieldValidationsForInspectionTemplates(inspectionTemplateIds: List<Int>): Map<Int, List<ActivityFieldValidationConfiguration>>
    suspend fun fetchFieldValidationsForWorkOrderTemplates(workOrderTemplateIds: List<Int>): Map<Int, List<ActivityFieldValidationConfiguration>>
    suspend fun fetchFieldValidationsForServiceRequestTemplates(serviceRequestTemplateIds: List<Int>): Map<Int, List<ActivityFieldValidationConfiguration>>
    /**
     * The default query is built from a submit-to id and a list of status codes, and its result is
     * non-null, while the saved user query below can return null.
     */
    suspend fun fetchDefaultInspectionQueryResponse(submitToId: Int, statusList: List<String>): QueryResult<InspectionQueryResult>
    suspend fun fetchInspectionUserQueryResponse(queryId: Int): QueryResult<InspectionUserQueryResult>?
    suspend fun fetchInspections(inspectionIds: List<Int>): List<InspectionBase>
    suspend fun fetchInspectionTemplates(inspectionTemplateIds: List<Int>): List<InspTemplateBase>
    /**
     * Returns every alias in one list, with no filter parameter.
     */
    suspend fun fetchEntityAliases(): List<AssetAlias>
    /**
     * Inspection, request and work order costs follow one pattern. Fetch by parent ids, add from a
     * request object and get back the resulting cost list, and delete by cost ids with a Map<Int,
     * Boolean> keyed by those ids.
     */
    suspend fun fetchInspectionLaborCosts(inspectionIds: List<Int>): List<InspectionLaborCost>
    suspend fun addInspectionLaborCosts(addInspectionLaborCost: AddInspectionLaborCost): List<InspectionLaborCost>
    suspend fun deleteInspectionLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean>
    suspend fun fetchInspectionEquipmentCosts(inspectionIds: List<Int>): List<InspectionEquipmentCost>
    suspend fun addInspectionEquipmentCosts(addInspectionEquipmentCost: AddInspectionEquipmentCost): List<InspectionEquipmentCost>
    suspend fun deleteInspectionEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean>
    suspend fun fetchRequestLaborCosts(requestIds: List<Int>): List<RequestLaborCost>
    suspend fun addRequestLaborCosts(addRequestLaborCost: AddRequestLaborCost): List<RequestLaborCost>
    suspend fun deleteRequestLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean>
    /**
     * Answers and questions are fetched in separate calls over the same inspection id list.
     */
    suspend fun fetchInspectionAnswers(inspectionIds: List<Int>): List<InspectionAnswer>
    suspend fun fetchInspectionQuestions(inspectionIds: List<Int>): List<InspQuestion>
    /**
     * Ids, activity type and the public flag are all nullable, and isPublic defaults to null. The
     * result is keyed by String activity id, even for activities whose ids are numeric elsewhere.
     */
    suspend fun fetchCommentsByIds(
        activityIds: List<String>?,
        activityType: CommentActivityType?,
        isPublic: Boolean? = null,
    ): Map<String, List<CommentRecord>>

    /**
     * Takes both a String activity id and an Int activity sid, both nullable, plus a nullable
     * comment text, and returns a non-null CommentRecord.
     */
    suspend fun addComments(
        activityId: String?,
        activitySid: Int?,
        activityType: CommentActivityType?,
        comments: String?,
        isPublic: Boolean? = null,
    ): CommentRecord

    /**
     * Adding a link can yield null, so callers must handle a missing link. The fetch below takes
     * String activity sids together with a single activity type.
     */
    suspend fun addActivityLinks(activityLink: ActivityLink): ActivityLink?
    suspend fun fetchActivityLinks(
        activitySids: List<String>,
        activityType: ActivityLinkActivityType,
    ): List<ActivityLink>
    /**
     * The three flags and the query type list narrow the saved queries; isGisQuery defaults to
     * false, so GIS queries are only included when asked for.
     */
    suspend fun savedQueries(
        createdOnly: Boolean,
        includeQuery: Boolean,
        queryTypes: List<String>,
        isGisQuery: Boolean = false,
    ): List<SavedQuery>

    /**
     * Work orders are addressed by String id here, and instructions come back as a map keyed by
     * those String ids.
     */
    suspend fun fetchWorkOrderByIds(workOrderIds: List<String>): List<WorkOrderBase>
    suspend fun fetchWorkOrderInstructions(workOrderIds: List<String>): Map<String, String>
    /**
     * These cost lookups take String work order ids, but the delete methods take Int cost ids,
     * which are the keys of the returned Map<Int, Boolean>.
     */
    suspend fun fetchWorkOrderLaborCosts(workOrderIds: List<String>): List<WorkOrderLaborCost>
    suspend fun addWorkOrderLaborCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): List<WorkOrderLaborCost>
    suspend fun deleteWorkOrderLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean>
    suspend fun fetchWorkOrderEquipmentCost(workOrderIds: List<String>): List<WorkOrderEquipmentCost>
    suspend fun addWorkOrderEquipmentCosts(addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost): List<WorkOrderEquipmentCost>
    suspend fun deleteWorkOrderEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean>
    suspend fun fetchWorkOrderMaterialCost(workOrderIds: List<String>): List<WorkOrderMaterialCost>
    suspend fun addWorkOrderMaterialCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): List<WorkOrderMaterialCost>
    suspend fun deleteWorkOrderMaterialCosts(materialCostIds: List<Int>): Map<Int, Boolean>
    /**
     * Custom fields and entities take Long work order sids rather than String ids; the custom
     * field map is still keyed by String.
     */
    suspend fun fetchWorkOrderCustomFields(workOrderSids: List<Long>): Map<String, List<WOCustField>>
    suspend fun fetchWorkOrderEntitiesByWorkOrderIds(workOrderSids: List<Long>, getGisData: Boolean): List<WorkOrderEntity>
    /**
     * Adding tasks returns the resulting WOTask list, and fetching tasks uses String work order
     * ids.
     */
    suspend fun addWorkOrderTask(addTasksRequest: AddTasksApiRequest): List<WOTask>
    suspend fun fetchWorkOrderTasks(workOrderIds: List<String>): List<WOTask>
    /**
     * Returns three values at once: task codes, task templates, and a map of the same type as the
     * nullable sid-to-task-code parameter. The map part can be null.
     */
    suspend fun fetchWorkOrderTasksResponseCodeAndLabel(
        workorderTaskSidList: List<Int>,
        workorderTaskSidTaskCodeMap: Map<Int, String>?,
    ): Triple<List<WorkOrderTaskCodes>, List<WorkOrderTaskTemplate>, Map<Int, String>?>


    /**
     * Template tasks take String template ids, while task templates and task codes take Int task
     * sids.
     */
    suspend fun fetchWorkOrderTemplateTasks(workOrderTemplateIds: List<String>): List<WorkOrderTemplateTask>
    suspend fun fetchWorkOrderTasksTemplates(taskSids: List<Int>): List<WorkOrderTaskTemplate>
    suspend fun fetchWorkOrderTaskCodes(taskSids: List<Int>): List<WorkOrderTaskCodes>
    /**
     * Unlike the inspection default query, this one is nullable, and so is the user query that
     * follows. updateWorkOrderTasks reports its outcome only as a String.
     */
    suspend fun fetchDefaultWorkOrderQueryResponse(submitToId: Int, statusList: List<String>): QueryResult<WorkOrderQueryResult>?
    suspend fun fetchWorkOrderUserQueryResponse(queryId: Int): QueryResult<WorkOrderUserQueryResult>?
    suspend fun updateWorkOrderTasks(postWorkorderTask:PostWorkorderTask):String

    /**
     * Map configuration is two-step: the user's services come first, then each service's layers
     * are fetched by its String name.
     */
    suspend fun fetchMapConfigForUser(): List<SimpleGisServiceInfo>
    suspend fun fetchAllLayersForService(service: String): List<GISLayer>

    /**
     * Downloads stream through a Ktor ByteReadChannel that is read incrementally and may be null,
     * while uploads below take the whole file as a ByteArray. The storeroom lookups that follow
     * are also nullable.
     */
    suspend fun downloadPelnetixAttachmentFile(
        attachmentId: Int,
        attachmentPath: String,
    ): ByteReadChannel?

    suspend fun downloadStoreroomDetails(): List<CodeDesc>?
    suspend fun downloadStockForStoreroom(storeroom: String): List<StorermStock>?

    suspend fun createInspection(inspection: CreateInspection): ApiResponse<InspectionBase>
    /**
     * Only the create-from-case variant has a nullable result; creating from scratch, from a
     * parent inspection, from a work order or from a service request returns a non-null
     * ApiResponse.
     */
    suspend fun createInspectionFromCase(request: InspectionCreateFromCaseApiRequest): ApiResponse<InspectionBase>?
    suspend fun createInspectionFromParent(inspection: CreateInspectionFromInspection): ApiResponse<InspectionBase>
    suspend fun createInspectionFromWorkOrder(inspection: CreateInspectionFromWorkOrder): ApiResponse<InspectionBase>
    suspend fun createInspectionFromServiceRequest(inspection: CreateInspectionFromServiceRequest): ApiResponse<InspectionBase>
    /**
     * The update wraps ApiResponse in Result, so there are two failure layers to check: a failed
     * Result and an unsuccessful response inside a successful one.
     */
    suspend fun updateInspection(inspection: UpdateInspection): Result<ApiResponse<InspectionBase>>

    /**
     * Moving an inspection returns the new GISPoint inside the same Result and ApiResponse
     * layering.
     */
    suspend fun updateInspectionCoordinates(request: MoveInspectionApiRequest): Result<ApiResponse<GISPoint>>
    /**
     * Attaches an entity by inspection id, entity type and entity uid, and returns a bare Int.
     */
    suspend fun addEntityByPayload(inspectionId: Int, entityType: String, entityUid: String): Int

    /**
     * Work order creation returns a list of WorkOrderBase, so one request can yield several
     * records. As with inspections, only the from-case variant is nullable.
     */
    suspend fun createWorkOrder(request: CreateWorkOrder): ApiResponse<List<WorkOrderBase>>
    suspend fun createWorkOrderFromCase(request: WorkOrderCreateFromCaseApiRequest): ApiResponse<List<WorkOrderBase>>?
    suspend fun createWorkOrderFromInspection(request: CreateWOFromInspection): ApiResponse<List<WorkOrderBase>>
    suspend fun createWorkOrderFromParent(request: CreateWOFromWorkOrder): ApiResponse<List<WorkOrderBase>>
    suspend fun createWorkOrderFromServiceRequest(request: CreateWOFromServiceRequest): ApiResponse<List<WorkOrderBase>>
    /**
     * The update uses the same Result around ApiResponse layering as inspections. Adding entities
     * returns a nullable response, and moving coordinates returns a GISPoint.
     */
    suspend fun updateWorkOrder(workOrder: UpdateWorkOrder): Result<ApiResponse<WorkOrderBase>>
    suspend fun addWorkOrderEntities(addEntitiesApiRequest: AddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>>?
    suspend fun updateWorkOrderCoordinates(request: MoveWorkOrderApiRequest): Result<ApiResponse<GISPoint>>

    /**
     * Updating one entity returns the WorkOrderEntity directly, while removal returns a nullable
     * response carrying a String list. Contracts are fetched with no filter.
     */
    suspend fun updateWorkOrderEntity(updateWorkOrderEntity: UpdateWorkOrderEntity): WorkOrderEntity
    suspend fun removeWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): ApiResponse<List<String>>?
    suspend fun fetchWorkOrderContracts(): List<ContractBase>

    /**
     * Returns all contractors in one list, with no filter parameter.
     */
    suspend fun fetchAllContractors(): List<ContractorBase>

    /**
     * Both creation paths take the same CreateServiceRequest type and return the created
     * RequestBase wrapped in ApiResponse.
     */
    suspend fun createServiceRequest(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase>
    suspend fun createServiceRequestFromEntities(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase>
    /**
     * Custom fields come back keyed by Int request id.
     */
    suspend fun fetchServiceRequestCustomFields(requestIds: List<Int>): Map<Int, List<ReqCustField>>
    /**
     * Elements of the returned list are nullable, so each entry must be null-checked before use.
     */
    suspend fun fetchServiceRequestByIds(requestIds: List<Int>): List<RequestBase?>
    /**
     * The user query result is nullable, while the default query below, built from a submit-to id
     * and a status list, is not.
     */
    suspend fun fetchServiceRequestUserQueryResponse(queryId: Int): QueryResult<ServiceRequestUserQueryResult>?
    suspend fun fetchDefaultServiceRequestQueryResponse(submitToId: Int, statusList: List<String>): QueryResult<ServiceRequestQueryResult>
    /**
     * Uses the Result around ApiResponse layering shared by the other update methods.
     */
    suspend fun updateServiceRequest(serviceRequest: UpdateServiceRequest): Result<ApiResponse<RequestBase>>
    /**
     * The parameter type is fully qualified because a class with the same simple name from the
     * work order package is already imported. Entities are then fetched by Int request ids with a
     * GIS data flag.
     */
    suspend fun addServiceRequestEntities(addEntitiesApiRequest: com.welvavex.kmp.pelnetix.api.models.servicerequest.AddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>>?
    
    suspend fun fetchServiceRequestEntitiesByRequestIds(requestIds: List<Int>, getGisData: Boolean): List<ServiceRequestEntity>
    /**
     * Attachment uploads take the whole document as a ByteArray plus a content type and name. For
     * inspections, the attributeId is nullable and may be omitted.
     */
    suspend fun fetchInspectionAttachments(inspectionIds: List<Int>): List<InspAttachment>
    suspend fun addInspectionAttachment(
        inspectionId: Int,
        attributeId: Int?,
        documentBytes: ByteArray,
        contentType: String,
        attachmentName: String,
    ): ApiResponse<InspAttachment>

    /**
     * Updates change only the title and description of an existing attachment, which is identified
     * by its id together with the owning inspection.
     */
    suspend fun updateInspectionAttachment(
        id: Int,
        inspectionId: Int,
        title: String,
        description: String,
    ): ApiResponse<InspAttachment>
    /**
     * Deletes every listed attachment id in one call and returns a String payload inside
     * ApiResponse.
     */
    suspend fun deleteInspectionAttachment(attachmentIds: List<Int>): ApiResponse<String>
    suspend fun fetchServiceRequestAttachments(requestIds: List<Int>): List<ServiceRequestAttachment>
    /**
     * Caller info is fetched per request id list, while updates send and return one
     * ServiceRequestCallerInfo at a time.
     */
    suspend fun fetchServiceRequestCallerInfo(requestIds: List<Int>): List<ServiceRequestCallerInfo>
    suspend fun updateServiceRequestCallerInfo(callerInfo: ServiceRequestCallerInfo): ServiceRequestCallerInfo
    /**
     * Same upload shape as for inspections, but with no attribute id.
     */
    suspend fun addServiceRequestAttachments(
        requestId: Int,
        documentBytes: ByteArray,
        contentType: String,
        attachmentName: String,
    ): ApiResponse<ServiceRequestAttachment>
    /**
     * Changes only the title and description, addressed by attachment id and Int request id.
     */
    suspend fun updateServiceRequestAttachment(
        id: Int,
        requestId: Int,
        title: String,
        description: String,
    ): ApiResponse<ServiceRequestAttachment>
    /**
     * Batch delete by attachment id, returning a String payload.
     */
    suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): ApiResponse<String>
    /**
     * Work order attachments are fetched by String ids.
     */
    suspend fun fetchWorkOrderAttachments(workOrderIds: List<String>): List<WOAttachment>
    /**
     * The upload takes a Long work order id, while the update below takes the work order id as a
     * String.
     */
    suspend fun addWorkOrderAttachment(
        workOrderId: Long,
        documentBytes: ByteArray,
        contentType: String,
        attachmentName: String,
    ): ApiResponse<WOAttachment>
    suspend fun updateWorkOrderAttachment(
        id: Int,
        workOrderId: String,
        title: String,
        description: String,
    ): ApiResponse<WOAttachment>
    /**
     * Batch delete by attachment id, returning a String payload.
     */
    suspend fun deleteWorkOrderAttachments(attachmentIds: List<Int>): ApiResponse<String>
    /**
     * Login links are returned directly, with no wrapper. logout is the only non-suspending member
     * of this contract.
     */
    suspend fun getLoginLinks(): LoginLinksResponse
    fun logout()
    /**
     * Moving a service request uses the same Result and GISPoint shape as the other move methods.
     * Equipment costs follow the same fetch, add and delete pattern as the other cost kinds.
     */
    suspend fun updateServiceRequestCoordinates(request: MoveServiceRequestApiRequest): Result<ApiResponse<GISPoint>>
    suspend fun deleteRequestEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean>
    suspend fun addRequestEquipmentCosts(addRequestEquipmentCost: AddRequestEquipmentCost): List<RequestEquipmentCost>
    suspend fun fetchRequestEquipmentCosts(requestIds: List<Int>): List<RequestEquipmentCost>

    // Case APIs
    suspend fun addCaseAddress(addAddress: CaseAddressAddApiRequest): ApiResponse<CaAddressItemBase>
    /**
     * Case uploads return a list of upload results rather than a single attachment. The task
     * variant below takes both a case id and a case object id.
     */
    suspend fun addCaseAttachment(
        caseId: Int,
        documentBytes: ByteArray,
        contentType: String,
        attachmentName: String,
    ): ApiResponse<List<ViewDataUploadFilesResult>>

    /**
     * Case and case task comments are addressed by Long ids and return the single created comment
     * item.
     */
    suspend fun addCaseComments(caObjectId: Long, commentText: String): ApiResponse<CaObjectCommentsItemBase>
    /**
     * Correction comments go through a request object rather than separate id and text arguments.
     */
    suspend fun addCaseCorrectionComment(
        request: CaseCorrectionsAddCaCorrCommentApiRequest,
    ): ApiResponse<CaCorrCommentsItem>

    suspend fun addCaseTaskAttachment(
        caseId: Int,
        caObjectId: Int,
        documentBytes: ByteArray,
        contentType: String,
        attachmentName: String,
    ): ApiResponse<List<ViewDataUploadFilesResult>>

    suspend fun addCaseTaskComments(
        caTaskId: Long, commentText: String
    ): ApiResponse<CaTaskCommentsItemBase>

    /**
     * Each case mutation returns its created or updated item wrapped in ApiResponse.
     */
    suspend fun addCaseViolation(caseViolation: CaseViolationsAddApiRequest): ApiResponse<CaViolationsItem>
    /**
     * Cases can be created from scratch, as a child case, or from a service request or work order;
     * every path returns a CaObjectItemBase.
     */
    suspend fun createCase(request: CaseCreateApiRequest): ApiResponse<CaObjectItemBase>
    suspend fun createCaseChild(request: CaseCreateChildApiRequest): ApiResponse<CaObjectItemBase>
    suspend fun createCaseFromServiceRequest(request: CaseObjectCreateCaseFromServiceRequestApiRequest): ApiResponse<CaObjectItemBase>
    suspend fun createCaseFromWorkOrder(request: CaseCreateFromWorkOrderApiRequest): ApiResponse<CaObjectItemBase>
    /**
     * The delete returns only a BaseApiResponse with no payload, and the download yields a
     * nullable Ktor channel keyed by a Long related-document id.
     */
    suspend fun deleteCaseAttachment(caRelDocId: Long): BaseApiResponse
    suspend fun downloadCaseAttachmentFile(caRelDocsId: Long): ByteReadChannel?
    suspend fun fetchBusinessCaseLabels(): ApiResponse<List<BusinessCaseLabelItemBase>>
    /**
     * Case lookups take Long id lists and keep the ApiResponse wrapper, unlike most non-case
     * lookups, which return bare lists.
     */
    suspend fun fetchCaseAddress(caObjectIds: List<Long>): ApiResponse<List<CaAddressItemBase>>
    suspend fun fetchCaseAttachments(caObjectIds: List<Long>): ApiResponse<List<ViewDataUploadFilesResult>>
    suspend fun fetchCaseComments(caObjectIds: List<Long>): ApiResponse<List<CaseCommentRecord>>
    suspend fun fetchCaseCorrections(caTaskIds: List<Long>): ApiResponse<List<CaCorrectionsItemBase>>
    /**
     * Unlike its neighbours, this lookup takes a single Long correction id rather than a list.
     */
    suspend fun fetchCaseCorrectionComments(caCorrectionId: Long): ApiResponse<List<CaCorrCommentsItem>>
    suspend fun fetchCaseCorrStatus(caCorrectionsIds: List<Long>): ApiResponse<List<CaCorrStatusItemBase>>
    /**
     * The three default case queries take no parameters and share the CaseQueryResult row type.
     * The saved user query below is addressed by an Int query id.
     */
    suspend fun fetchCaseDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>>
    suspend fun fetchCaseTaskDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>>
    suspend fun fetchCaseViolationDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>>
    suspend fun fetchCaseObjects(caObjectIds: List<Long>): ApiResponse<List<CaObjectItemBase>>
    suspend fun fetchCaseStatus(): ApiResponse<List<CaseStatusItem>>
    suspend fun fetchCaseTaskComments(caTaskIds: List<Long>): ApiResponse<List<CaTaskCommentsItemBase>>
    suspend fun fetchCaseType(): ApiResponse<List<CaseTypeItemBase>>
    suspend fun fetchCaseUserQueryResponse(queryId: Int): ApiResponse<QueryResult<CaseUserQueryResult>>
    suspend fun fetchCaseViolations(caViolationIds: List<Long>): ApiResponse<List<CaViolationsItem>>
    /**
     * Violation types reuse the CaViolationsItem type that is also used for violations themselves.
     */
    suspend fun fetchViolationTypes(): ApiResponse<List<CaViolationsItem>>
    /**
     * Takes Long business case ids and returns CaseData wrapped in ApiResponse.
     */
    suspend fun fetchDefaultItemList(busCaseIds: List<Long>): ApiResponse<List<CaseData>>
    suspend fun fetchSubType(): ApiResponse<List<SubTypeItemBase>>
    /**
     * Tasks and task results are fetched in separate calls over the same Long task id list.
     */
    suspend fun fetchCaseTasks(caTaskIds: List<Long>): ApiResponse<List<CaTaskItem>>
    suspend fun fetchCaseTaskResults(caTaskIds: List<Long>): ApiResponse<List<CaTaskResultsItem>>
    suspend fun fetchCaseInspectionRequest(caObjectIds: List<Long>): ApiResponse<List<CaInspectionRequestItemBase>>
    suspend fun fetchUserItem(): ApiResponse<List<UserItem>>
    /**
     * Each update returns the changed item wrapped in ApiResponse. Task updates and task result
     * updates both return CaTaskItem.
     */
    suspend fun updateCase(caObject: CaseObjectUpdateApiRequest): ApiResponse<CaObjectItemBase>
    /**
     * Unlike the other move methods, this one has no Result layer, only ApiResponse.
     */
    suspend fun updateCaseCoordinates(request: CaseObjectMoveApiRequest): ApiResponse<GISPoint>
    suspend fun updateCaseCorrection(request: CaseCorrectionsUpdateApiRequest): ApiResponse<CaCorrectionsItemBase>
    suspend fun updateCaseTask(caseTask: CaseTaskUpdateApiRequest): ApiResponse<CaTaskItem>
    suspend fun updateCaseTaskResult(updateRequest: CaseTaskSetResultApiRequest): ApiResponse<CaTaskItem>
    suspend fun updateCaseViolation(updateRequest: CaseViolationsUpdateApiRequest): ApiResponse<CaViolationsItem>
    /**
     * Takes String activity ids together with one activity type and returns matching links.
     */
    suspend fun fetchActivityLinksByIds(activityIds: List<String>, activityType: ActivityLinkActivityType): List<ActivityLink>
    /**
     * Unlinking is addressed by a Long link id and returns a bare Int.
     */
    suspend fun unlinkActivities(activityLinkId: Long): Int
    /**
     * Entity removal returns a bare Int. Inspections are addressed by an id list, while work
     * orders and service requests are addressed by payload objects.
     */
    suspend fun removeInspectionEntity(inspectionIds: List<Int>): Int
    suspend fun removeWorkOrderEntity(payload: RemoveWorkOrderEntityPayload): Int
    suspend fun removeServiceRequestEntity(payload: RemoveServiceRequestEntityPayload): Int
    /**
     * Cost codes are fetched from a request object. The batch variant returns a map keyed by Int
     * employee sid, and job codes take no parameters.
     */
    suspend fun fetchCostCodes(request: CostCodesApiRequest): List<CostCode>
    suspend fun fetchCostCodesForEmployeeBatchWithTemporaryClient(employeeSids: List<Int>): Map<Int, List<CostCode>>
    suspend fun fetchJobCodes(): List<JobCode>
}
