/*
 * Implements the client-side service that the sync layer uses to talk to a remote work-management
 * API. It covers licence checks, lookup and reference data, inspections, work orders, service
 * requests, their costs, tasks, comments, links and attachments, and the case records in the PLL
 * region. Every call goes through pelnetixApi, whose delegate is keyed on the current base URL,
 * tenant, username and session id; configDatabase receives licence rows, and
 * pelnetixTokenRepository supplies the token placed in multipart uploads. A response status of 0
 * counts as success, and any other status is logged and usually raised as ApiError with text from
 * getErrorOrWarningMessages. Each method then settles failure in its own way (rethrowing, an empty
 * collection, null, Result.failure, a blank model or a response with status 1), so callers must
 * follow each method's contract rather than assume one shared rule.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.MappingOf
import com.welvavex.data.sync.unitysync.UnityApiConfiguration
import com.welvavex.di.DbClient
import com.welvavex.di.ServiceMappingKey
import com.welvavex.di.injectDB
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeature
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedFeatureCheckApiRequest
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.ValueUtils
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.info
import com.welvavex.unity.api.util.LoginPayload
import tables.user.UserAccount_LicensedFeature
import androidx.compose.runtime.internal.StabilityInferred
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.authentication.User
import com.welvavex.kmp.pelnetix.api.models.authentication.UserApiRequest
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedService
import com.welvavex.kmp.pelnetix.api.models.authorization.LicensedServicesCheckApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.employee.ByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.entity.PWEntity
import com.welvavex.kmp.pelnetix.api.models.entity.PWModule
import com.welvavex.kmp.pelnetix.api.models.entity.TypesApiRequest
import com.welvavex.kmp.util.warn
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.InspTempEntityBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.Preference
import com.welvavex.kmp.pelnetix.api.models.PreferenceDomain
import com.welvavex.kmp.pelnetix.api.models.entity.Configuration
import com.welvavex.kmp.pelnetix.api.models.entity.EntityConfiguration
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.EntityTypesApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.TemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.preferences.GlobalPreferencesApiRequest
import com.welvavex.kmp.pelnetix.api.models.codedescription.CodeDescriptionType
import com.welvavex.kmp.pelnetix.api.models.codedescription.toCodeDescriptionPayload
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.entity.PwEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.projects.QuickViewApiRequest
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import com.welvavex.kmp.pelnetix.api.models.relates.RelEmpToField
import com.welvavex.kmp.pelnetix.api.models.universalcustomfield.ByTypeApiRequest
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.crew.ByEmployeeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeesApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.ProblemNodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.codes.ByCodeTypeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.QAApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateName
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.TemplateNamesApiRequest
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.CustFieldCategoryBase
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldCategoriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.entity.AssetAlias
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.InspectionUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.QueryResult
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteInspectionCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.InspectionCostsByInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.inspection.AnswersApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.QuestionsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteRequestCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.RequestCostsByRequestsApiRequest
import com.welvavex.kmp.pelnetix.api.models.ActivityLink
import com.welvavex.kmp.pelnetix.api.models.ActivityLinkActivityType
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivitySidsApiRequest
import com.welvavex.kmp.pelnetix.api.models.comments.AddCommentsRequest
import com.welvavex.kmp.pelnetix.api.models.comments.CommentActivityType
import com.welvavex.kmp.pelnetix.api.models.comments.CommentRecord
import com.welvavex.kmp.pelnetix.api.models.comments.CommentsByIdsRequest
import com.welvavex.kmp.pelnetix.api.models.query.SavedQueriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.SavedQuery
import com.welvavex.kmp.pelnetix.api.models.AllLayersRequest
import com.welvavex.kmp.pelnetix.api.models.GISLayer
import com.welvavex.kmp.pelnetix.api.models.SimpleGisServiceInfo
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.laborcost.WorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.InstructionsByWorkOrderIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntities
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import com.welvavex.kmp.pelnetix.api.models.tasks.AddTasksApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.ByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.ByWorkOrderTemplateApiRequest
import com.welvavex.kmp.pelnetix.api.models.PostWorkorderTask
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkOrderUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.WorkorderUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TaskCodesApiRequest
import io.ktor.client.call.body
import io.ktor.http.contentLength
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.ByteReadChannel
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.storeroom.StockApiRequest
import com.welvavex.kmp.pelnetix.api.models.storeroom.StoreroomsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.storeroom.StorermStock
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.inspection.AddEntityApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.MoveInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.UpdateInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromInspection
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.CreateWOFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.create.UpdateWorkOrder
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.PostWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.UpdateWorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.contract.ContractBase
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryByIdRequest
import com.welvavex.kmp.pelnetix.api.models.query.ServiceRequestUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.servicerequest.MoveServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.WOAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.WorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.costs.request.AddRequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.RequestCostsByRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.LoginLinksResponse
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteWorkOrderAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateWorkOrderAttachmentApiRequest
import com.welvavex.kmp.util.sanitizeFileName
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteInspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.InspAttachment
import com.welvavex.kmp.pelnetix.api.models.attachment.InspectionAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateInspectionAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.RequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.ServiceRequestAttachment
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.attachment.DeleteRequestAttachmentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.attachment.UpdateServiceRequestAttachmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaAddressItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.ViewDataUploadFilesResult
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.util.StringUtils
import com.welvavex.kmp.pelnetix.api.BaseApiResponse
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaObjectItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskCommentsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDeleteApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsDownloadApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrStatusItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrectionsItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaseCommentRecord
import com.welvavex.kmp.pelnetix.api.models.pll.caseaddress.CaseAddressByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrstatus.CaseCorrStatusByCaCorrectionsIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casereldocs.CaseRelDocsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseObjectCommentsByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseQueryResult
import com.welvavex.kmp.pelnetix.api.models.query.CaseTaskQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseViolationQueryApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.CaInspectionRequestItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaTaskResultsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaViolationsItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseStatusItem
import com.welvavex.kmp.pelnetix.api.models.pll.CaseTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.caseinspectionrequest.CaseInspectionRequestByCaObjectIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskcomments.CaseTaskCommentsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetaskresults.CaseTaskResultsByCaTaskIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryByIdApiRequest
import com.welvavex.kmp.pelnetix.api.models.query.CaseUserQueryResult
import com.welvavex.kmp.pelnetix.api.models.pll.CaseData
import com.welvavex.kmp.pelnetix.api.models.pll.SubTypeItemBase
import com.welvavex.kmp.pelnetix.api.models.pll.UserItem
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseGetDefaultItemsListApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectMoveApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskSetResultApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.casetask.CaseTaskUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsUpdateApiRequest
import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import io.ktor.client.request.forms.FormBuilder
import com.welvavex.kmp.pelnetix.api.models.pll.CaCorrCommentsItem
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsAddCaCorrCommentApiRequest
import io.ktor.client.request.forms.ChannelProvider
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateChildApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.case_.CaseCreateFromWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseobject.CaseObjectCreateCaseFromServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.caseviolations.CaseViolationsAddApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.InspectionCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.create.WorkOrderCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.pll.BusCaseMapLogicAll
import com.welvavex.kmp.pelnetix.api.models.pll.FilterCondition
import com.welvavex.kmp.pelnetix.api.models.pll.FilterOperator
import com.welvavex.kmp.pelnetix.api.models.pll.GetAllCaseMapLogic
import com.welvavex.kmp.pelnetix.api.models.pll.casecorrections.CaseCorrectionsGetCaCorrCommentsApiRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationConfiguration
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.InspectionFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ServiceRequestFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.WorkOrderFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.activitylink.ByActivityIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.activitylink.LinkToRemove
import com.welvavex.kmp.pelnetix.api.models.comments.AddCommentsResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.welvavex.kmp.pelnetix.api.models.inspection.RemoveInspectionEntityPayload
import com.welvavex.kmp.pelnetix.api.models.servicerequest.RemoveServiceRequestEntityPayload
import com.welvavex.kmp.pelnetix.api.models.workorder.RemoveWorkOrderEntityPayload
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.JobCode
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.JobCodesApiRequest

/**
 * credentialsService is optional. When it is null, licence rows are stored under user id 0, the
 * mapping key uses an empty session id, and the Permit check reads null for both the org id and
 * the user id.
 */
class PelnetixService(
    private val pelnetixTokenRepository: PelnetixTokenRepository,
    private val credentialsService: CredentialsServiceInterface? = null
) : PelnetixServiceInterface, DbClient {
    /**
     * Resolved lazily through injectDB. In this class it is read only by insertLicencedDetail, so
     * database access happens only during the two licence checks.
     */
    private val configDatabase: ConfigDatabase by injectDB()

    /**
     * Read from UnityApiConfiguration on every access rather than captured once, so a changed base
     * URL feeds both the mapping key and the client that createPelnetixApi builds next.
     */
    val baseUrl: String
        get() = UnityApiConfiguration.pelnetixBaseURL

    /**
     * Also re-read on every access. Only its tenant and username reach the mapping key below; the
     * rest of the login payload is not used in this class.
     */
    private val credentials: LoginPayload
        get() = UnityApiConfiguration.loginPayload

    /**
     * The delegate gets two lambdas: getKey builds a ServiceMappingKey from base URL, tenant,
     * username and session id, and map builds a client from it. A change in any of those four
     * values produces a different key. A missing service or session id both collapse to the empty
     * string, so they cannot be told apart in the key.
     */
    val pelnetixApi: PelnetixApiUtil by MappingOf(
        getKey = {
            ServiceMappingKey(baseUrl, credentials.tenant, credentials.username, credentialsService?.sessionId ?:"")
        },
        map = {
            createPelnetixApi(it)
        }
    )

    /**
     * Returns true only when View Inspections, Edit Inspections, View WorkOrder, Edit WorkOrders
     * and Welvavex Unity Mobile all come back true. Storeroom and Permit are recorded but never
     * affect the result. Any exception, including one from a database insert, yields false, and
     * rows already written stay written.
     */
    override suspend fun performLicenseFeatureCheck(): Boolean {
        // The five required checks run one after another in a fixed order, and each one returns
        // false as soon as it fails. Example: if Edit Inspections comes back false, the View
        // Inspections row is already stored, but no rows are written for the work order, mobile,
        // Storeroom or Permit checks.
        try {
            // Fetch if the view inspections licence is available
            var result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.ViewInspections.value
                    )
                )
            // The initial false is never read on the success path, because the else branch
            // overwrites it before use.
            var viewInspectionsLicenced = false
            // A null value and an explicit false are both treated as failure. A false answer is
            // therefore only logged, and no row recording false is written for this feature.
            if (result.value == null || result.value == false) {
                // This first message interpolates the whole response object, while the later
                // required checks log only errorMessages.
                errorLog("LicensedFeatureCheck Request for View Inspections has failed. Error Message = $result")
                return false
            } else {
                // Reaching this branch means the value is exactly true, so the flag and the stored
                // row are always true here.
                viewInspectionsLicenced = result.value == true
                // Feature rows use the feature's numeric value as a string id and the fixed type
                // "FEATURE". Service rows written by performLicenseServicesCheck use "SERVICE"
                // instead.
                insertLicencedDetail(
                    LicensedFeature.ViewInspections.value.toString(),
                    "FEATURE",
                    viewInspectionsLicenced
                )
                // The info line is written only after the insert succeeds. If the insert throws,
                // the outer catch logs it instead and the method returns false.
                info("Pelnetix user licenced for 'View Inspections': $viewInspectionsLicenced")
            }

            // Fetch if the edit inspections licence is available
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.EditInspections.value
                    )
                )
            // Same shape as the previous check. Only the log text and the LicensedFeature value
            // differ.
            var editInspectionsLicenced = false
            // As before, null or false stops the whole check. The ViewInspections row written just
            // above stays in the table.
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Edit Inspections has failed. Error Message = " + result.errorMessages)
                // Returning here skips every later request, so later features keep whatever rows
                // an earlier run left behind.
                return false
            } else {
                // A true value is stored as licensed. The failure branch above has already ruled
                // out every other value.
                editInspectionsLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.EditInspections.value.toString(),
                    "FEATURE",
                    editInspectionsLicenced
                )
                info("Pelnetix user licenced for 'Edit Inspections': $editInspectionsLicenced")
            }
            // Requests the view work order feature. There is no preceding comment, but it follows
            // the same stop-on-failure rule as the two checks above.
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.ViewWorkOrder.value
                    )
                )
            var viewWorkOrdersLicenced = false
            // Null or false ends the method with false. The two inspection rows are already stored
            // at this point.
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for View WorkOrder has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                // The flag can only become true here, and that value is what the combined return
                // at the end reads.
                viewWorkOrdersLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.ViewWorkOrder.value.toString(),
                    "FEATURE",
                    viewWorkOrdersLicenced
                )
                info("Pelnetix user licenced for 'View WorkOrder': $viewWorkOrdersLicenced")
            }

            // Fetch if the edit work orders licence is available
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.EditWorkOrder.value
                    )
                )
            // Fourth required feature. Its failure leaves three rows written and returns false.
            var editWorkOrdersLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Edit WorkOrders has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                // Stored and logged only after the three earlier checks have succeeded.
                editWorkOrdersLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.EditWorkOrder.value.toString(),
                    "FEATURE",
                    editWorkOrdersLicenced
                )
                info("Pelnetix user licenced for 'Edit WorkOrders': $editWorkOrdersLicenced")
            }

            // Fetch Welvavex Unity Mobile licence
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.WelvavexUnityMobile.value
                    )
                )

          // The last required feature. After this block all five required flags are known to be
          // true.
          var welvavexUnityMobileLicenced = false
            // A failure here still returns false, even though four feature rows have already been
            // inserted.
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Welvavex Unity Mobile has failed. Error Message = " + result.errorMessages)
                return false
            } else {
                // The value passed to insertLicencedDetail on this path is always true.
                welvavexUnityMobileLicenced = result.value == true
                insertLicencedDetail(
                    LicensedFeature.WelvavexUnityMobile.value.toString(),
                    "FEATURE",
                    welvavexUnityMobileLicenced
                )
                info("Pelnetix user licenced for 'Welvavex Unity Mobile': $welvavexUnityMobileLicenced")
            }

            // From here on the checks are optional: neither Storeroom nor Permit can cause an
            // early return.
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.Storeroom.value
                    )
                )

            // A failed Storeroom check is only logged and does not stop the remaining checks
            var storeroomLicenced = false
            if (result.value == null || result.value == false) {
                errorLog("LicensedFeatureCheck Request for Storeroom has failed. Error Message = " + result.errorMessages)
            }
            // This assignment runs whether or not the error was logged. A null or false value
            // becomes false, so a Storeroom row is written in every case.
            storeroomLicenced = result.value == true
            // Unlike the required features, a negative Storeroom result is persisted, so readers
            // of the table can find an explicit false row for it.
            insertLicencedDetail(
                LicensedFeature.Storeroom.value.toString(),
                "FEATURE",
                storeroomLicenced
            )
            // Logs the final Storeroom flag, true or false.
            info("Pelnetix user licenced for 'Storeroom': $storeroomLicenced")


            // Permit uses a different failure test from every check above: it looks at the
            // response status, not the value.
            result =
                pelnetixApi.authorization.licensedFeatureCheck(
                    LicensedFeatureCheckApiRequest(
                        LicensedFeature.PLL.value
                    )
                )

            var pllLicenced = false
            // A non-zero status is logged with text from getErrorOrWarningMessages, but the value
            // is still read on the next line. A failed status therefore does not force false by
            // itself.
            if (result.status != 0) {
                errorLog("LicensedFeatureCheck Request for Permit has failed. Error Message = " + getErrorOrWarningMessages(result))
            }
             // ValueUtils.getBooleanOrDefault supplies the helper's default when the value is
             // null, so no null can reach the stored row.
             pllLicenced = ValueUtils.getBooleanOrDefault(result.value)

            // Permit needs both a Pelnetix org id and a Pelnetix user id
            if (ValueUtils.getLongOrDefault(credentialsService?.pelnetixOrgId) != 0L) {
                // Example: org id 42 with user id 0 sets the flag to false, and so does org id 0
                // whatever the user id. Only two non-zero ids leave the server's answer untouched.
                if (ValueUtils.getLongOrDefault(credentialsService?.pelnetixUserId) == 0L) {
                    pllLicenced = false
                }
            } else {
                // The org id is checked first. A zero or defaulted org id alone is enough to clear
                // the flag.
                pllLicenced = false
            }
            // The Permit row is always written once execution reaches this line, whatever the
            // server said.
            insertLicencedDetail(LicensedFeature.PLL.value.toString(), "FEATURE", pllLicenced)
            info("Pelnetix user licenced for 'Permit': $pllLicenced")
            // Each of these five flags returns early when false, so reaching this line gives true.
            // Storeroom and Permit never influence the result.
            return viewInspectionsLicenced && editInspectionsLicenced && viewWorkOrdersLicenced 
                    && editWorkOrdersLicenced && welvavexUnityMobileLicenced
        } catch (exception: Exception) {
            // Covers network errors, insert failures and NumberFormatException from
            // insertLicencedDetail. Rows written before the exception are not rolled back.
            errorLog("Exception fetching license from pelnetix", exception)
            return false
        }

    }

    /**
     * Writes one licence row for the current user through configDatabase. It is called by both
     * licence checks.
     */
    private fun insertLicencedDetail(
        licensedFeatureId: String,
        licensedType: String,
        isLicensed: Boolean
    ) {

        // The id falls back to the string "0" when there is no credentials service or the id is
        // null.
        val userId: String = credentialsService?.userId ?: "0"
        // userId.toLong throws NumberFormatException for a non-numeric id. Both calling checks
        // catch it and return false.
        val userAccountLicensedFeature = UserAccount_LicensedFeature(
            userId.toLong(), licensedFeatureId, licensedType, isLicensed
        )
        // One insertInto call per feature or service. Whether a repeated id replaces an older row
        // is decided by that query, not here.
        configDatabase.userAccount_LicensedFeatureQueries.insertInto(userAccountLicensedFeature)
    }


    /**
     * Asks about 20 services in one request and turns the reply into a single Boolean. Every
     * returned service is stored as a "SERVICE" row before the decision is made.
     */
    override suspend fun performLicenseServicesCheck(): Boolean {
        try {
            // The names are sent as the enum constants' toString values, and the filter below
            // compares keys against the same form for Storeroom.
            val licensedServicesCheck =
                pelnetixApi.authorization.licensedServicesCheck(
                    LicensedServicesCheckApiRequest(
                        listOf(
                            LicensedService.Designer.toString(),
                            LicensedService.Entity.toString(),
                            LicensedService.Code.toString(),
                            LicensedService.Inspection.toString(),
                            LicensedService.InspectionTemplate.toString(),
                            LicensedService.Attachments.toString(),
                            LicensedService.Crew.toString(),
                            LicensedService.Employee.toString(),
                            LicensedService.Equipment.toString(),
                            LicensedService.LaborCost.toString(),
                            LicensedService.EquipmentCost.toString(),
                            LicensedService.Material.toString(),
                            LicensedService.MaterialCost.toString(),
                            LicensedService.UniversalCustomField.toString(),
                            LicensedService.WorkOrder.toString(),
                            LicensedService.WorkOrderEntity.toString(),
                            LicensedService.WorkOrderTemplate.toString(),
                            LicensedService.Tasks.toString(),
                            LicensedService.MapService.toString(),
                            LicensedService.Storeroom.toString()
                        )
                    )
                )
            // The whole response is logged before any check, including its error and warning
            // lists.
            info("Pelnetix service result $licensedServicesCheck")
            // Both a non-null value and status 0 are required. A status-0 reply with a null value
            // takes the else branch and returns false.
            return if (licensedServicesCheck.value != null && licensedServicesCheck.status == 0) {
                (licensedServicesCheck.value ?: emptyMap()).let {
                    // check if pelnetix service exist and are licenced
                    if (it.isEmpty()) {
                        // An empty map counts as failure, since no service can be confirmed as
                        // licensed.
                        errorLog("LicensedServicesCheck Response is empty.")
                        return false
                    } else {
                        // Record the licence state of each service
                        it.forEach { (k, v) ->
                            insertLicencedDetail(
                                k,
                                "SERVICE",
                                v
                            )
                            // Rows and logs cover every key in the response, not just the 20
                            // requested, because iteration is over the returned map.
                            info("Pelnetix user licenced for service '$k': $v")
                        }
                        // Storeroom is optional; every other service must be licensed
                        val unlicensedServices = it.filter { s ->
                            !s.value && s.key != LicensedService.Storeroom.toString()
                        }
                        // Example: {Crew=false, Storeroom=false} leaves {Crew} unlicensed and
                        // returns false, while {Crew=true, Storeroom=false} leaves nothing and
                        // returns true. Rows for all keys are already written either way.
                        return unlicensedServices.isEmpty()
                    }
                }
            } else {
                // The log calls the message list an error code, but what it prints is
                // errorMessages.
                errorLog("LicensedServicesCheck Request has failed. Error Code = ${licensedServicesCheck.errorMessages}")
                false
            }
        } catch (e: Exception) {
            // Any exception, including NumberFormatException from an insert partway through the
            // loop, returns false. Rows inserted before it remain.
            errorLog("Exception fetching services from pelnetix", e)
            return false
        }
    }


    /**
     * Reads the token from the repository and never throws. Both a missing token and an exception
     * yield the empty string, so callers only need to test for emptiness.
     */
    override suspend fun getToken(): String {
        try {
            val token = pelnetixTokenRepository.getPelnetixToken()
            // Null and "" are treated the same way: both log a failure and return "".
            return if (token.isNullOrEmpty()) {
                errorLog("Pelnetix Token Request has failed.")
                ""
            } else {
                token
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Pelnetix Token from pelnetix", e)
            return ""
        }
    }

    /**
     * Expression-bodied: the try block's value is the result. A non-zero status becomes ApiError,
     * which the catch below logs again and rethrows.
     */
    override suspend fun fetchEmployees(employeeIds: List<Int>): List<EmployeeBase> =
        try {
            val employeesResponse =
                pelnetixApi.employee.byIds(ByIdsApiRequest(employeeIds))
            // SUCCESS_STATUS_CODE is 0. ApiError carries the status and the joined error texts, or
            // the warning texts when there are no errors.
            if (employeesResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetch Employees Request has failed. Error Code = ${employeesResponse.errorMessages}")
                throw ApiError(employeesResponse.status, getErrorOrWarningMessages(employeesResponse))
            } else if (employeesResponse.value == null) {
                // A null value is not an error: the method logs the warnings and returns an empty
                // list.
                warn("Fetch Employees Request returned null value. Warning: ${employeesResponse.warningMessages}")
                emptyList()
            } else {
                // The null case was handled in the branch above, so the value is non-null here.
                employeesResponse.value!!
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Employees services from pelnetix", e)
            // Every exception reaches the caller after logging, including the ApiError thrown in
            // this same try.
            throw e
        }

    /**
     * Goes through executeApiCall, so it never throws. An exception comes back as a response with
     * status 1, and a non-zero server status is returned as received, after logging.
     */
    override suspend fun fetchUser(): ApiResponse<User> = executeApiCall("Fetch the user") {
        pelnetixApi.authentication.user(UserApiRequest())
    }

    /**
     * Takes no request arguments. Same rethrowing contract as fetchEmployees.
     */
    override suspend fun fetchEntityGroups(): List<PWModule> =
        try {
            val entityGroupsResponse = pelnetixApi.entity.groups()
            if (entityGroupsResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("EntityGroups Request has failed. Error Code = ${entityGroupsResponse.errorMessages}")
                // The ApiError is caught by this method's own catch, so its failure is logged
                // twice before propagating.
                throw ApiError(entityGroupsResponse.status, getErrorOrWarningMessages(entityGroupsResponse))
            } else if (entityGroupsResponse.value == null) {
                warn("EntityGroups Request returned null value. Warning: ${entityGroupsResponse.warningMessages}")
                emptyList()
            } else {
                entityGroupsResponse.value!!
            }
        } catch (e: Exception) {
            errorLog("Exception fetching EntityGroups services from pelnetix", e)
            throw e
        }

    /**
     * The group names are passed through the named entityGroups field of TypesApiRequest.
     */
    override suspend fun fetchEntityTypes(entityGroups: List<String>): List<PWEntity> =
        try {
            val entityTypesResponse =
                pelnetixApi.entity.types(TypesApiRequest(entityGroups = entityGroups))
            if (entityTypesResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("EntityTypes Request has failed. Error Code = ${entityTypesResponse.errorMessages}")
                throw ApiError(entityTypesResponse.status, getErrorOrWarningMessages(entityTypesResponse))
            } else if (entityTypesResponse.value == null) {
                warn("EntityTypes Request returned null value. Warning: ${entityTypesResponse.warningMessages}")
                emptyList()
            } else {
                entityTypesResponse.value!!
            }
        } catch (e: Exception) {
            errorLog("Exception fetching EntityTypes services from pelnetix", e)
            throw e
        }

    /**
     * Suspend calls that fetch configuration, inspection template, preference and status
     * data from Pelnetix, and turn each API response into its result or an error.
     */

    override suspend fun fetchConfiguration(configuration: Configuration): List<EntityConfiguration> {
        // The first try covers only the network call. Its catch logs and rethrows, so the status
        // checks below never see an exception from the call.
        val result = try {
            val entityService = pelnetixApi.entity
            // The Configuration argument is used as the request body without changes.
            entityService.configuration(configuration)
        } catch (e: Exception) {
            errorLog("Exception fetching Entity Configuration services from pelnetix", e)
            throw e
        }
        // The second try exists so that the ApiError thrown inside it gets the same log line
        // before being rethrown.
        return try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Entity Configuration Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Entity Configuration Request returned null value. Warning: ${result.warningMessages}")
            }
            // Both warnings and an empty list come from a null value. A non-zero status never
            // reaches this line.
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Entity Configuration services from pelnetix", e)
            throw e
        }
    }

    /**
     * Requests templates filtered by entity type, with entity properties included in each
     * template.
     */
    override suspend fun fetchInspectionTemplatesByEntityTypes(entityTypes: List<String>): List<InspTemplateBase> {
        val result = try {
            val inspectionTemplateService = pelnetixApi.inspectionTemplate
            // withEntityProperties is fixed to true, so every caller gets the entity property
            // data.
            val templatesApiRequest = TemplatesApiRequest(
                withEntityProperties = true,
                entityTypes = entityTypes
            )
            inspectionTemplateService.templates(templatesApiRequest)
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates By EntityTypes services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Inspection Templates By EntityTypes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates By EntityTypes Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Inspection Templates By EntityTypes services from pelnetix",
                e
            )
            throw e
        }
    }

    /**
     * Looks up the entity types attached to the given template ids. The ids go into the tempIds
     * field.
     */
    override suspend fun fetchInspectionTemplatesEntityTypes(inspectionTemplateIds: List<Int>): List<InspTempEntityBase> {
        val result = try {
            val inspectionTemplateService = pelnetixApi.inspectionTemplate
            val entityTypesApiRequest = EntityTypesApiRequest(tempIds = inspectionTemplateIds)
            inspectionTemplateService.entityTypes(entityTypesApiRequest)
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates EntityTypes services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Inspection Templates EntityTypes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates EntityTypes Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(
                "Exception fetching Inspection Templates EntityTypes services from pelnetix",
                e
            )
            throw e
        }
    }

    /**
     * No request payload. Returns the designer preference domains, or an empty list when the value
     * is null.
     */
    override suspend fun fetchDesignerPreferences(): List<PreferenceDomain> {
        val result = try {
            val designerService = pelnetixApi.designer
            designerService.preferences()
        } catch (e: Exception) {
            errorLog("Exception fetching Designer Preferences services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Designer Preferences Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Designer Preferences Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()

        } catch (e: Exception) {
            errorLog("Exception fetching Designer Preferences services from pelnetix", e)
            throw e
        }
    }

    /**
     * Sends a default GlobalPreferencesApiRequest built with no arguments.
     */
    override suspend fun fetchGlobalPreferences(): List<Preference> {
        val result = try {
            val preferencesService = pelnetixApi.preferences
            val globalPreferencesApiRequest = GlobalPreferencesApiRequest()
            preferencesService.global(globalPreferencesApiRequest)
        } catch (e: Exception) {
            errorLog("Exception fetching Global Preferences services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Global Preferences Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Global Preferences Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()

        } catch (e: Exception) {
            errorLog("Exception fetching Global Preferences services from pelnetix", e)
            throw e
        }
    }

    /**
     * Lists inspection statuses as code-description pairs. Failure propagates after two log lines.
     */
    override suspend fun fetchInspectionStatuses(): List<CodeDesc> {
        val result = try {
            val inspectionService = pelnetixApi.inspection
            inspectionService.statuses()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Statuses services from pelnetix", e)
            throw e
        }
        return try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Inspection Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Statuses Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Statuses services from pelnetix", e)
            throw e
        }
    }

    /**
     * Each fetch follows the same pattern: call one Pelnetix endpoint, throw ApiError on a non-zero
     * status, and map a null value to an empty list.
     */

    override suspend fun fetchInspectionPriorities(): List<CodeDesc> {
        // A single try wraps both the call and the checks, unlike the split tries just above. The
        // effect is the same: log, then rethrow.
        return try {
            val result = pelnetixApi.inspection.priorities()

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Inspection Priorities Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Inspection Priorities Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Priorities services from pelnetix", e)
            throw e
        }
    }

    /**
     * Work order statuses. Same single-try shape as the priorities fetch above.
     */
    override suspend fun fetchWorkOrderStatuses(): List<CodeDesc> {
        return try {
            val result = pelnetixApi.workOrder.statuses()

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("WorkOrder Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("WorkOrder Statuses Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder Statuses services from pelnetix", e)
            throw e
        }
    }

    /**
     * Work order priorities. The value is returned unchanged when present.
     */
    override suspend fun fetchWorkOrderPriorities(): List<CodeDesc> {
        return try {
            val result = pelnetixApi.workOrder.priorities()

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("WorkOrder Priorities Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("WorkOrder Priorities Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrderPriorities services from pelnetix", e)
            throw e
        }
    }

    /**
     * Service request statuses come from the serviceRequest API rather than the designer code
     * descriptions.
     */
    override suspend fun fetchServiceRequestStatuses(): List<CodeDesc> {
        return try {
            val result = pelnetixApi.serviceRequest.statuses()

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Service Request Statuses Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Service Request Statuses Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Statuses services from pelnetix", e)
            throw e
        }
    }

    /**
     * Caller types come from the generic designer codeDescriptions endpoint. CALLER_TYPE is turned
     * into the request payload by toCodeDescriptionPayload.
     */
    override suspend fun fetchServiceRequestCallerTypes(): List<CodeDesc> {
        return try {
            val result =
                pelnetixApi.designer.codeDescriptions(CodeDescriptionType.CALLER_TYPE.toCodeDescriptionPayload())

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Service Request Caller Types Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Service Request Caller Types Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            throw e
        }
    }

    /**
     * Same endpoint as the caller types fetch, but with the CALLER_TITLE payload. The log text is
     * shared with that method.
     */
    override suspend fun fetchServiceRequestCallerTitles(): List<CodeDesc> {
        return try {
            val result =
                pelnetixApi.designer.codeDescriptions(CodeDescriptionType.CALLER_TITLE.toCodeDescriptionPayload())

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Service Request Caller Types Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Service Request Caller Types Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            throw e
        }
    }


    /**
     * Districts are served by the inspection API and are returned as code-description pairs.
     */
    override suspend fun fetchDistricts(): List<CodeDesc> {
        return try{
            val userAllDomainsResponse = pelnetixApi.inspection.districts()
            if (userAllDomainsResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Service Request Statuses Request has failed. Error Code = ${userAllDomainsResponse.errorMessages}")
                throw ApiError(
                    userAllDomainsResponse.status,
                    getErrorOrWarningMessages(userAllDomainsResponse)
                )
            } else if (userAllDomainsResponse.value == null) {
                warn("Service Request Statuses Request returned null value. Warning: ${userAllDomainsResponse.warningMessages}")
            }
            userAllDomainsResponse.value?:emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Service Request Caller types from pelnetix", e)
            throw e
        }
    }

    /**
     * The domain ids are wrapped positionally in QuickViewApiRequest. The result is each project's
     * name and description.
     */
    override suspend fun fetchProjectsOverView(domainIds: List<Int>): List<ProjectNameDescription> {
        return try{
            val projectOverViewResponse = pelnetixApi.projects.quickView(QuickViewApiRequest(domainIds))
            if (projectOverViewResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Projects OverView Request has failed. Error Code = ${projectOverViewResponse.errorMessages}")
                throw ApiError(projectOverViewResponse.status, getErrorOrWarningMessages(projectOverViewResponse))
            } else if (projectOverViewResponse.value == null) {
                warn("Projects OverView Request returned null value. Warning: ${projectOverViewResponse.warningMessages}")
            }
            projectOverViewResponse.value?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Projects OverView services from pelnetix", e)
            throw e
        }
    }

    /**
     * The ByTableName request is supplied by the caller and sent as is.
     */
    override suspend fun fetchEmployeeRelatesByTableName(byTableName: ByTableName): List<RelEmpToField> {
        return try{
            val employeeRelatesByTableName = pelnetixApi.relates.byTableName(byTableName)
            if (employeeRelatesByTableName.status != SUCCESS_STATUS_CODE) {
                errorLog("Employee Relates ByTableName Request has failed. Error Code = ${employeeRelatesByTableName.errorMessages}")
                throw ApiError(employeeRelatesByTableName.status, getErrorOrWarningMessages(employeeRelatesByTableName))
            } else if (employeeRelatesByTableName.value==null) {
                warn("Employee Relates ByTableName Request returned null value. Warning: ${employeeRelatesByTableName.warningMessages}")
            }
            employeeRelatesByTableName.value?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Employee Relates ByTableName services from pelnetix", e)
            throw e
        }
    }

    // Failures, including a non-zero status, are logged and yield an empty map instead of propagating.
    override suspend fun fetchPwEntities(codes: List<String>): Map<String, List<PWEntity>> {
        // A non-zero status is thrown and then caught just below, so the only outcomes callers see
        // are the server's map or an empty map.
        return try {
            val pwEntities = pelnetixApi.entity.pwEntities(PwEntitiesApiRequest(codes))
            if (pwEntities.status != SUCCESS_STATUS_CODE) {
                errorLog("Pw Entities Request has failed. Error Code = ${pwEntities.errorMessages}")
                throw ApiError(
                    pwEntities.status,
                    getErrorOrWarningMessages(pwEntities)
                )
            } else if (pwEntities.value == null) {
                warn("Unable to get PW Entities returned null value. Warning: ${pwEntities.warningMessages}")
            }
            pwEntities.value ?: emptyMap()
        } catch (e:Exception) {
            errorLog("Exception fetching PwEntities services from pelnetix", e)
            emptyMap()
        }
    }

    /**
     * Sends both id lists positionally: domain ids first, then table types.
     */
    override suspend fun fetchUniversalCustomFieldsByType(domainIds: List<Int>, tableTypes: List<Int>): List<CWFieldBase> {
        return try {
            val universalCustomFieldsBYType =
                pelnetixApi.universalCustomField.byType(ByTypeApiRequest(domainIds, tableTypes))
            if (universalCustomFieldsBYType.status != SUCCESS_STATUS_CODE) {
                errorLog("Universal CustomFields By Type Request has failed. Error Code = ${universalCustomFieldsBYType.errorMessages}")
                throw ApiError(universalCustomFieldsBYType.status,
                    getErrorOrWarningMessages(universalCustomFieldsBYType)
                )
            } else if (universalCustomFieldsBYType.value == null) {
                warn("Universal CustomFields By Type Request returned null value. Warning: ${universalCustomFieldsBYType.warningMessages}")
            }
            universalCustomFieldsBYType.value ?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching Universal CustomFields By Type services from pelnetix", e)
            throw e
        }
    }

    /**
     * The simple name ByIdsApiRequest is bound to the employee import at the top of the file, so
     * the service request template variant has to be written out in full.
     */
    override suspend fun fetchServiceRequestTemplateByIds(problemSids: List<Int>): List<ProblemLeafBase> {
        return try {
            val serviceRequestTemplatesByIds =
                pelnetixApi.serviceRequestTemplate.byIds(com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.ByIdsApiRequest(problemSids))
            if (serviceRequestTemplatesByIds.status != SUCCESS_STATUS_CODE) {
                errorLog("ServiceRequest Template By Ids Request has failed. Error Code = ${serviceRequestTemplatesByIds.errorMessages}")
                throw ApiError(serviceRequestTemplatesByIds.status,
                    getErrorOrWarningMessages(serviceRequestTemplatesByIds)
                )
            } else if (serviceRequestTemplatesByIds.value == null) {
                warn("ServiceRequest Template By Ids Request returned null value. Warning: ${serviceRequestTemplatesByIds.warningMessages}")
            }
            serviceRequestTemplatesByIds.value ?: emptyList()
        } catch (e:Exception){
            errorLog("Exception fetching ServiceRequest Template By Ids By Type services from pelnetix", e)
            throw e
        }
    }

    /**
     * Every fetch below has the same shape: one Pelnetix API call, a status check, an empty fallback
     * for a null value, and log-and-rethrow on any exception.
     */

    // --- AMS Service methods ---

    override suspend fun fetchServiceRequestTemplates(): List<ProblemLeafBase> {
        // Fetches every service request template with a request built from its defaults.
        try {
            val result = pelnetixApi.serviceRequestTemplate.templates(
                com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.TemplatesApiRequest()
            )

            // The run block is the body of this braceless if, so it executes only for a non-zero
            // status and always throws.
            if (result.status != SUCCESS_STATUS_CODE)
                run {
                    errorLog("ServiceRequest Templates Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        status = result.status,
                        message = getErrorOrWarningMessages(result)
                    )
                }
            // A one-line if without braces. Only the warn call is conditional.
            if (result.value == null) warn(
                "ServiceRequest Templates Request returned null value. Warning: ${result.warningMessages}"
            )

            // listOf() with no elements here plays the same role as emptyList() in the other
            // methods.
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching ServiceRequest Templates services from pelnetix", e)
            throw e
        }
    }

    /**
     * Returns problem nodes from the service request API and rethrows any failure after logging.
     */
    override suspend fun fetchServiceRequestProblemNodes(): List<ProblemNode> {

        try {
            val result = pelnetixApi.serviceRequest.problemNodes(
                ProblemNodesApiRequest(
                    // Only the top level of the category hierarchy is fetched
                    nodeHierarchyLevels = 1
                )
            )

            // As in the templates fetch, run is the if body and is skipped when the status is 0.
            if (result.status != SUCCESS_STATUS_CODE)
                run {
                    errorLog("ServiceRequest Problem Nodes Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        status = result.status,
                        message = getErrorOrWarningMessages(result)
                    )
                }
            if (result.value == null) warn(
                "ServiceRequest Problem Nodes returned null value. Warning: ${result.warningMessages}"
            )

            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching ServiceRequest Problem Nodes services from pelnetix", e)
            throw e
        }
    }

    // --- Employee service methods ---

    override suspend fun fetchCrewIds(
        employeeSid: Int,
        domainId: Int
    ): List<Int> {
        // Returns the crew ids that the employee belongs to within one domain.
        try {
            // ByEmployeeApiRequest takes domainId first and employeeSid second, the reverse of
            // this method's parameter order.
            val result =
                pelnetixApi.crew.byEmployee(ByEmployeeApiRequest(domainId, employeeSid))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Crew Ids by Employee Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Crew Ids by Employee Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Crew Ids by Employee services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchCrewByIds(crewIds: List<Int>): List<CrewBase> {
        try {
            // The crew package's ByIdsApiRequest is spelled out because the short name refers to
            // the employee request type.
            val result = pelnetixApi.crew.byIds(com.welvavex.kmp.pelnetix.api.models.crew.ByIdsApiRequest(crewIds))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Crew by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Crew by Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Crew by Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * The map comes back as the server shapes it. A null value becomes an empty map, not an empty
     * list.
     */
    override suspend fun fetchEmployeeIds(crewIds: List<Int>): Map<Int, List<Int>> {
        try {
            val result = pelnetixApi.crew.employees(EmployeesApiRequest(crewIds))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Employee Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Employee Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Employee Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Same request shape as fetchEmployeeIds, but sent to the crew equipment endpoint.
     */
    override suspend fun fetchEquipmentIds(crewIds: List<Int>): Map<Int, List<Int>> {
        try {
            val result = pelnetixApi.crew.equipment(EquipmentApiRequest(crewIds))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Equipment Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result)
                )
            }
            if (result.value == null)
                warn("Equipment Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Equipment Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Each fetch calls the API, logs and rethrows failures, and returns the value or an empty result.
     */

    override suspend fun fetchEquipment(equipmentIds: List<Int>): List<EquipmentBase> {
        // Named arguments are used for both the request and the log call. Behaviour matches the
        // split-try pattern above.
        val result = try {
            pelnetixApi.equipment.byIds(
                request = com.welvavex.kmp.pelnetix.api.models.equipment.ByIdsApiRequest(equipmentIds = equipmentIds)
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Equipment by Ids services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Equipment by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Equipment by Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Equipment by Ids services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * The crew material endpoint reuses crew ids. A null value yields an empty map.
     */
    override suspend fun fetchMaterialIds(crewIds: List<Int>): Map<Int, List<Int>> {
        val result = try {
            pelnetixApi.crew.material(request = MaterialApiRequest(crewIds))
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material Ids services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Material Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Material Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material Ids services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Material details by id. The material package's ByIdsApiRequest is written out in full.
     */
    override suspend fun fetchMaterial(materialIds: List<Int>): List<MaterialBase> {
        val result = try {
            pelnetixApi.material.byIds(
                request = com.welvavex.kmp.pelnetix.api.models.material.ByIdsApiRequest(materialIds = materialIds)
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material by Ids services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Material by Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Material by Ids Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Material by Ids services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Takes any Collection of code types and returns the codes grouped by code type, or an empty
     * map.
     */
    override suspend fun fetchCodes(codeTypes: Collection<String>): Map<String, List<CodeDesc>> {
        val result = try {
            pelnetixApi.codes.byCodeType(request = ByCodeTypeApiRequest(codeTypes))
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Codes by CodeType services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != SUCCESS_STATUS_CODE) {
                // This log text names one specific code type whatever codeTypes contained, so the
                // request itself has to be checked when reading it.
                errorLog("Codes by CodeType Request has failed. Code Type GLACCOUNT does not exist or has no Codes. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Codes by CodeType Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Codes by CodeType services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Question-and-answer definitions for the listed inspection templates.
     */
    override suspend fun fetchInspectionTemplatesQA(inspectionTemplateIds: List<Int>): List<InspTemplateQA> {
        val result = try {
            pelnetixApi.inspectionTemplate.qa(
                request = QAApiRequest(inspectionTemplateIds)
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Inspection Templates QA services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Inspection Templates QA Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Inspection Templates QA Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Inspection Templates QA services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Template names filtered by entity type. An empty filter is refused before any request is
     * made.
     */
    override suspend fun fetchWoTemplateNamesByEntityTypes(
        entityTypes: List<String>
    ): List<WOTemplateName> {
        // Returns early with a warning, so an empty list never reaches the server from this
        // method.
        if (entityTypes.isEmpty()) {
            warn("Workorder Template Names By Entity Types Request can't be performed with empty entityTypes.")
            return emptyList()
        }
        val result = try {
            pelnetixApi.workOrderTemplate.templateNames(
                request = TemplateNamesApiRequest(
                    entityTypes = entityTypes
                )
            )
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Workorder Template Names By Entity Types services from pelnetix", exception = e)
            throw e
        }
        try {
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Workorder Template Names By Entity Types Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Workorder Template Names By Entity Types Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog(message = "Exception fetching Workorder Template Names By Entity Types services from pelnetix", exception = e)
            throw e
        }
    }

    /**
     * Wraps Pelnetix API calls. A response with status 0 counts as success and any other status as
     * failure. A null value on success becomes an empty list, with only a warning logged.
     */

    override suspend fun fetchWoTemplateNames(): List<WOTemplateName> {

        // Asks only for active templates with workflow data included. Unlike the other template
        // calls, any failure here yields an empty list instead of an exception.
        val response = try {
            pelnetixApi.workOrderTemplate.templateNames(
                TemplateNamesApiRequest(isActive = true, includeWorkflow = true)
            )
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template Names By " +
                    "allDomainTemplates services from pelnetix", e)
            // An exception during the call is swallowed at this point. Callers cannot tell it
            // apart from "no templates".
            return emptyList()
        }


        return try {
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Workorder Template Names By allDomainTemplates Request has failed. Error Code = ${response.errorMessages}")
                // A return inside the try leaves the method directly, so the catch below is not
                // involved for a non-zero status.
                return emptyList()
            }

            if (response.value == null) {
                warn("Workorder Template Names By allDomainTemplates Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template Names By allDomainTemplates services from pelnetix", e)
            emptyList()
        }
    }

    /**
     * The template ids are strings, unlike the Int ids used by most other fetches.
     */
    override suspend fun fetchWoTemplateByIds(woTemplateIds: List<String>): List<WOTemplateBase> {
        val response = try {
            pelnetixApi.workOrderTemplate.byIds(
                com.welvavex.kmp.pelnetix.api.models.workordertemplate.ByIdsApiRequest(
                    templateIds = woTemplateIds
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template By Ids services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Workorder Template By Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Workorder Template By Ids Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Workorder Template By Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * includeInactive is passed through, so callers choose whether inactive categories are
     * returned.
     */
    override suspend fun fetchWorkOrderCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase> {

        val response = try {
            pelnetixApi.workOrder.customFieldCategories(
                CustomFieldCategoriesApiRequest(
                    includeInactive = includeInactive
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder CustomField Categories services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("WorkOrder CustomField Categories Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("WorkOrder CustomField Categories Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder CustomField Categories services from pelnetix", e)
            throw e
        }
    }

    /**
     * Same contract as the work order variant, but built on the service request package's
     * CustomFieldCategoriesApiRequest.
     */
    override suspend fun fetchServiceRequestCustomFieldCategories(includeInactive: Boolean): List<CustFieldCategoryBase> {

        val response = try {
            pelnetixApi.serviceRequest.customFieldCategories(
                com.welvavex.kmp.pelnetix.api.models.servicerequest.CustomFieldCategoriesApiRequest(
                    includeInactive = includeInactive
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request CustomField Categories services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Service Request CustomField Categories Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("Service Request CustomField Categories Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request CustomField Categories services from pelnetix", e)
            throw e
        }
    }

    /**
     * The ids are category custom field ids, sent positionally to byCustomCategoryIds.
     */
    override suspend fun fetchCustomFields(categoryCustomFieldIds: List<Int>): List<CategoryCustField> {

        val response = try {
            pelnetixApi.categoryCustomField.byCustomCategoryIds(
                com.welvavex.kmp.pelnetix.api.models.categoryCustomField.ByIdsApiRequest(
                    categoryCustomFieldIds
                )
            )
        } catch (e: Exception) {
            errorLog("Exception fetching CustomFields services from pelnetix", e)
            throw e
        }


        return try {
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("CustomFields Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }

            if (response.value == null) {
                warn("CustomFields Request returned null value. Warning: ${response.warningMessages}")
            }

            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching CustomFields services from pelnetix", e)
            throw e
        }
    }


    /**
     * Lists inspections submitted to one user whose status is in the given list, up to
     * MAX_INSPECTIONS_TO_FETCH rows starting at 1.
     */
    override suspend fun fetchDefaultInspectionQueryResponse(
        submitToId: Int,
        statusList: List<String>
    ): QueryResult<InspectionQueryResult> {
        try {
            // Builds a quoted, comma separated list like ('A','B') for the IN clause.
            var statusCSV = "("
            // Each status has its single quotes doubled before it is wrapped. Example: ["OPEN",
            // "O'K"] gives ('OPEN','O''K'). With an empty list the string stays "(" and the
            // criteria ends in "IN (".
            statusList.forEachIndexed { index, status ->
                val quotedStatus = status.replace("'", "''")
                statusCSV += if (index == statusList.size - 1)
                    "'$quotedStatus')"
                else
                    "'$quotedStatus',"

            }

            // The criteria text is built by string interpolation. submitToId is an Int, so only
            // the status list contributes quoted text.
            val queryServiceResponse: ApiResponse<QueryResult<InspectionQueryResult>> =
                pelnetixApi.query.query(
                    InspectionQueryApiRequest(
                        queryCriteria = "Inspection(SubmitToSid = $submitToId AND Status IN $statusCSV)",
                        formName = "",
                        orderBy = "InspectionId",
                        overrideSecurity = false,
                        start = 1,
                        max = MAX_INSPECTIONS_TO_FETCH,
                    )
                )
            if (queryServiceResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Default Inspection Query Request has failed. Error Code = ${queryServiceResponse.errorMessages}")
                throw ApiError(queryServiceResponse.status, getErrorOrWarningMessages(queryServiceResponse))
            }
            if (queryServiceResponse.value == null) {
                warn("Default Inspection Query Request returned null value. Warning: ${queryServiceResponse.warningMessages}")
            }
            // A null value becomes an empty QueryResult built from its defaults.
            return queryServiceResponse.value ?: QueryResult()
        } catch (e: Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Runs a saved query by id with the same order and paging as the default query. The result
     * stays nullable: a null value is returned as null, not replaced.
     */
    override suspend fun fetchInspectionUserQueryResponse(queryId: Int): QueryResult<InspectionUserQueryResult>? {
        try {
            val queryUserQueryServiceResponse: ApiResponse<QueryResult<InspectionUserQueryResult>> =
                pelnetixApi.query.queryRunById(
                    InspectionUserQueryByIdRequest(
                        queryId = queryId, overrideSecurity = false,
                        orderBy = "InspectionId",
                        start = 1,
                        max = MAX_INSPECTIONS_TO_FETCH
                    )
                )
            if (queryUserQueryServiceResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Inspection User Query Request has failed. Failed to Download InspectionIds for QueryId $queryId. Error Code = ${queryUserQueryServiceResponse.errorMessages}")
                throw ApiError(queryUserQueryServiceResponse.status, getErrorOrWarningMessages(queryUserQueryServiceResponse))
            }
            if (queryUserQueryServiceResponse.value == null) {
                warn("Inspection User Query Request returned null value. Warning: ${queryUserQueryServiceResponse.warningMessages}")
            }
            return queryUserQueryServiceResponse.value
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection User Query services from pelnetix",e)
            throw e
        }
    }

    /**
     * The inspection package's ByIdsApiRequest is used with the named items field.
     */
    override suspend fun fetchInspections(inspectionIds: List<Int>): List<InspectionBase> {

        try {
            val inspectionsServiceResponse: ApiResponse<List<InspectionBase>> =
                pelnetixApi.inspection.byIds(com.welvavex.kmp.pelnetix.api.models.inspection.ByIdsApiRequest(items = inspectionIds))
            if (inspectionsServiceResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Inspections Request has failed. Error Code = ${inspectionsServiceResponse.errorMessages}")
                throw ApiError(inspectionsServiceResponse.status, getErrorOrWarningMessages(inspectionsServiceResponse))
            }
            if (inspectionsServiceResponse.value == null) {
                warn("Fetching Inspections Request returned null value. Warning: ${inspectionsServiceResponse.warningMessages}")
            }
            return inspectionsServiceResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspections services from pelnetix",e)
            throw e
        }
    }

    /**
     * Reuses the templates endpoint, but filtered by template ids instead of entity types, and
     * without the entity properties flag.
     */
    override suspend fun fetchInspectionTemplates(inspectionTemplateIds: List<Int>): List<InspTemplateBase> {
        try {
            val fetchInspectionTemplatesServiceResponse: ApiResponse<List<InspTemplateBase>> =
                pelnetixApi.inspectionTemplate.templates(
                    TemplatesApiRequest(ids = inspectionTemplateIds)
                )
            if (fetchInspectionTemplatesServiceResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Inspection Templates Request has failed. Error Code = ${fetchInspectionTemplatesServiceResponse.errorMessages}")
                throw ApiError(fetchInspectionTemplatesServiceResponse.status, getErrorOrWarningMessages(fetchInspectionTemplatesServiceResponse))
            }
            if (fetchInspectionTemplatesServiceResponse.value == null) {
                warn("Fetching Inspection Templates Request returned null value. Warning: ${fetchInspectionTemplatesServiceResponse.warningMessages}")
            }
            return fetchInspectionTemplatesServiceResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Templates services from pelnetix",e)
            throw e
        }
    }

    /**
     * Takes no arguments and returns every entity alias.
     */
    override suspend fun fetchEntityAliases(): List<AssetAlias> {
        try {
            val fetchEntityAliasesServiceResponse: ApiResponse<List<AssetAlias>> =
                pelnetixApi.entity.allAliases()
            if (fetchEntityAliasesServiceResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Entity Aliases Request has failed. Error Code = ${fetchEntityAliasesServiceResponse.errorMessages}")
                throw ApiError(fetchEntityAliasesServiceResponse.status, getErrorOrWarningMessages(fetchEntityAliasesServiceResponse))
            }
            if (fetchEntityAliasesServiceResponse.value == null) {
                warn("Fetching Entity Aliases Request returned null value. Warning: ${fetchEntityAliasesServiceResponse.warningMessages}")
            }
            return fetchEntityAliasesServiceResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Entity Aliases services from pelnetix",e)
            throw e
        }
    }

    /**
     * Shared limits for this class. SUCCESS_STATUS_CODE is the only value treated as success
     * everywhere below.
     */
    companion object {
        /**
         * Used by both inspection queries. The work order and service request queries write their
         * page size of 1000 inline.
         */
        private val MAX_INSPECTIONS_TO_FETCH: Int = 1000
        private const val SUCCESS_STATUS_CODE = 0
    }

    // Suspend calls that fetch, add and delete inspection labor costs and inspection
    // equipment costs against the Pelnetix API, logging and reporting failures.

    override suspend fun fetchInspectionLaborCosts(
        inspectionIds: List<Int>
    ): List<InspectionLaborCost> {
        // run makes laborCost the receiver, so inspectionCostsByInspection resolves on it. The
        // lambda's last expression becomes the return value.
        try {
            return pelnetixApi.laborCost.run {
                val result = inspectionCostsByInspection(
                    InspectionCostsByInspectionApiRequest(inspectionIds)
                )
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching Inspection Labor Costs Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Fetching Inspection Labor Costs Request returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Labor Costs services from pelnetix", exception)
            throw exception
        }
    }

    /**
     * Unlike the fetch above, every failure here turns into an empty list, so an empty result can
     * mean either nothing added or an error.
     */
    override suspend fun addInspectionLaborCosts(
        addInspectionLaborCost: AddInspectionLaborCost
    ): List<InspectionLaborCost> {
        try {
            return pelnetixApi.laborCost.run {
                val result = addInspectionCosts(addInspectionLaborCost)
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Failed to update Inspection labor costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to update Inspection labor costs returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Labor Costs to pelnetix", exception)
            return emptyList()
        }
    }

    override suspend fun deleteInspectionLaborCosts(
        laborCostIds: List<Int>
    ): Map<Int, Boolean> {
        try {
            // The return inside run is a non-local return from this function, which is allowed
            // because run is inline.
            return pelnetixApi.laborCost.run {
                val result = deleteInspectionCosts(
                    DeleteInspectionCostsApiRequest(laborCostsIds = laborCostIds)
                )

                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Failed to delete Inspection labor costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to delete Inspection labor costs returned null value. Warning: ${result.warningMessages}")
                }
                // The value map is handed back as the server built it. A missing value becomes an
                // empty map.
                return result.value ?: emptyMap()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Labor Costs to pelnetix", exception)
            return emptyMap()
        }
    }

    /**
     * Calls the equipmentCost API's own inspectionCostsByInspection, whose request takes a Boolean
     * first and the ids second.
     */
    override suspend fun fetchInspectionEquipmentCosts(inspectionIds: List<Int>): List<InspectionEquipmentCost> {
        try {
            return pelnetixApi.equipmentCost.run {
                val result = inspectionCostsByInspection(
                    com.welvavex.kmp.pelnetix.api.models.equipmentcost.InspectionCostsByInspectionApiRequest(
                        false,
                        inspectionIds
                    )
                )
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching Inspection Equipment Costs Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Fetching Inspection Equipment Costs Request returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Equipment Costs services from pelnetix", exception)
            throw exception
        }
    }

    /**
     * Same swallow-to-empty rule as addInspectionLaborCosts, on the equipment cost API.
     */
    override suspend fun addInspectionEquipmentCosts(
        addInspectionEquipmentCost: AddInspectionEquipmentCost
    ): List<InspectionEquipmentCost> {
        try {
            return pelnetixApi.equipmentCost.run {
                val result = addInspectionCosts(addInspectionEquipmentCost)
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Failed to update Inspection Equipment costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to update Inspection Equipment costs returned null value. Warning: ${result.warningMessages}")
                }
                result.value ?: emptyList()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Equipment Costs to pelnetix", exception)
            return emptyList()
        }
    }

    /**
     * Delete results come back as a map. Any failure gives an empty map instead of an exception.
     */
    override suspend fun deleteInspectionEquipmentCosts(
        equipmentCostIds: List<Int>
    ): Map<Int, Boolean> {
        try {
            return pelnetixApi.equipmentCost.run {
                val result = deleteInspectionCosts(
                    com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteInspectionCostsApiRequest(
                        equipmentCostIds
                    )
                )

                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Failed to delete Inspection Equipment costs. Error Code = ${result.errorMessages}")
                    throw ApiError(
                        result.status,
                        getErrorOrWarningMessages(result),
                    )
                }

                if (result.value == null) {
                    warn("Failed to delete Inspection Equipment costs returned null value. Warning: ${result.warningMessages}")
                }
                return result.value ?: emptyMap()
            }
        } catch (exception: Exception) {
            errorLog("Exception Updating Inspection Equipment Costs to pelnetix", exception)
            return emptyMap()
        }
    }

    /**
     * Pelnetix calls for service request labor costs and inspection answers and
     * questions.
     */

    /**
     * Fetches the labor costs of the given service requests from Pelnetix.
     * @return list of service request labor costs
     */
    override suspend fun fetchRequestLaborCosts(requestIds: List<Int>): List<RequestLaborCost> {
        // An empty input returns early without calling Pelnetix. The other methods have no such
        // guard and send whatever list they are given.
        if (requestIds.isEmpty()) {
            // The warning is the only trace of the skipped call. The caller just receives an empty
            // list.
            warn("Fetching Service Request Labor Costs Request can't be performed with empty requestIds.")
            return emptyList()
        }

        // Only the request is inside this try. Its exception is logged and rethrown before the
        // status is inspected.
        val result = try {
            pelnetixApi.laborCost.requestCostsByRequest(
                RequestCostsByRequestsApiRequest(
                    requestIds = requestIds
                )
            )
        } catch (exception: Exception) {
            errorLog("Exception Service Request Labor Costs to pelnetix", exception)
            throw exception
        }

        try {
            // Writing 0 != status here is equivalent to comparing against SUCCESS_STATUS_CODE.
            if (0 != result.status) {
                val error =
                    "Fetching Service Request Labor Costs Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            if (null == result.value) {
                val warning =
                    "Fetching Service Request Labor Costs Request returned null value. Warning: ${result.warningMessages}"
                warn(warning)
            }

            // An empty list here means either no costs or a null value. Failures have already been
            // thrown.
            return result.value ?: emptyList()
        } catch (exception: Exception) {
            errorLog("Exception Service Request Labor Costs to pelnetix", exception)
            throw exception
        }
    }

    /**
     * Any exception from the call returns an empty list at once. Status failures do the same
     * through the second catch.
     */
    override suspend fun addRequestLaborCosts(addRequestLaborCost: AddRequestLaborCost): List<RequestLaborCost> {
        val result = try {
            pelnetixApi.laborCost.addRequestCosts(
                addRequestLaborCost
            )
        } catch (exception: Exception) {
            errorLog("Exception Updating Service Request Labor costs to pelnetix", exception)
            return emptyList()
        }

        try {
            if (0 != result.status) {
                val error =
                    "Failed to update Service Request Labor costs. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            if (null == result.value) {
                val warning =
                    "Failed to update Service Request Labor costs returned null value. Warning: ${result.warningMessages}"
                warn(warning)

            }

            return result.value ?: emptyList()
        } catch (exception: Exception) {
            errorLog("Exception Updating Service Request Labor costs to pelnetix", exception)
            return emptyList()
        }
    }

    /**
     * The labor cost ids are sent in the request's requestIds field. The result map is returned as
     * Pelnetix gives it.
     */
    override suspend fun deleteRequestLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean> {
        // Both catches return an empty map, so no failure from this method reaches the caller.
        val result = try {
            pelnetixApi.laborCost.deleteRequestCosts(
                DeleteRequestCostsApiRequest(
                    requestIds = laborCostIds
                )
            )
        } catch (exception: Exception) {
            errorLog("Exception deleting Service Request Labor costs to pelnetix", exception)
            return emptyMap()
        }

        try {
            if (0 != result.status) {
                val error =
                    "Failed to delete Service Request Labor costs. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            if (null == result.value) {
                val warning =
                    "Failed to delete Service Request Labor costs returned null value. Warning: ${result.warningMessages}"
                warn(warning)
            }

            return result.value ?: emptyMap()
        } catch (exception: Exception) {
            errorLog("Exception deleting Service Request Labor costs to pelnetix", exception)
            return emptyMap()
        }
    }

    /**
     * The request field is named InspectionIds, with an upper-case first letter, and is set by
     * name.
     */
    override suspend fun fetchInspectionAnswers(inspectionIds: List<Int>): List<InspectionAnswer> {
        val result = try {
            pelnetixApi.inspection.answers(
                AnswersApiRequest(
                    InspectionIds = inspectionIds
                )
            )
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Answers services from pelnetix", exception)
            throw exception
        }

        try {
            if (0 != result.status) {
                val error =
                    "Fetching Inspection Answers Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            if (null == result.value) {
                val warning =
                    "Fetching Inspection Answers Request returned null value. Warning: ${result.warningMessages}"
                warn(warning)
            }

            return result.value ?: emptyList()
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Answers services from pelnetix", exception)
            throw exception
        }
    }

    /**
     * Same two-phase try as the answers fetch. Questions and answers are separate requests.
     */
    override suspend fun fetchInspectionQuestions(inspectionIds: List<Int>): List<InspQuestion> {
        val result = try {
            pelnetixApi.inspection.questions(
                QuestionsApiRequest(
                    InspectionIds = inspectionIds
                )
            )
        } catch (exception: Exception) {
            errorLog(
                "Exception fetching Inspection Questions services from pelnetix",
                exception
            )
            throw exception
        }

        try {
            if (0 != result.status) {
                val error =
                    "Fetching Inspection Questions Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                throw ApiError(
                    status = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            if (null == result.value) {
                val warning =
                    "Fetching Inspection Questions Request returned null value. Warning: ${result.warningMessages}"
                warn(warning)
            }
            return result.value ?: emptyList()
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Questions services from pelnetix", exception)
            throw exception
        }
    }

    /**
     * Suspending Pelnetix calls that fetch and add comments, activity links and saved queries,
     * logging failures as they occur.
     */

    override suspend fun fetchCommentsByIds(
        activityIds: List<String>?,
        activityType: CommentActivityType?,
        isPublic: Boolean?
    ): Map<String, List<CommentRecord>> {
        // Covers both a null and an empty list of ids. No request is sent for either.
        if (activityIds.isNullOrEmpty()) {
            warn("Fetching Comments By Ids Request can't be performed with empty activityIds.")
            return emptyMap()
        }

        return try {
            val result = pelnetixApi.comments.byActivityIds(
                CommentsByIdsRequest(
                    activityIds = activityIds,
                    type = activityType,
                    public = isPublic
                )
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Comments By Ids Request has failed for activityIds - $activityIds and activityType - $activityType. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // also is attached to emptyMap(), so the warning runs only when the value is null and
            // the elvis falls through to the right side.
            result.value ?: emptyMap<String, List<CommentRecord>>().also {
                warn("Fetching Comments By Ids Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Comments By Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Every argument is nullable and passed unchanged into AddCommentsRequest.
     */
    override suspend fun addComments(
        activityId: String?,
        activitySid: Int?,
        activityType: CommentActivityType?,
        comments: String?,
        isPublic: Boolean?
    ): CommentRecord {
        try {
            val result = pelnetixApi.comments.add(
                AddCommentsRequest(
                    activityId = activityId,
                    activitySid = activitySid,
                    type = activityType,
                    comment = comments,
                    public = isPublic
                )
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog(
                    "Add Comments Request has failed. Error Code = ${result.errorMessages}"
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // The same elvis-and-also pattern: the blank CommentRecord and its warning appear only
            // for a null value.
            return result.value ?: CommentRecord().also {
                warn("Add Comments Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception Adding Comments services from pelnetix", e)
            // Exceptions, including the ApiError above, become a blank CommentRecord, so callers
            // must check its fields to detect failure.
            return CommentRecord()
        }

    }

    /**
     * The failure log names sourceSid and linkType from the link being added. Exceptions are
     * rethrown.
     */
    override suspend fun addActivityLinks(activityLink: ActivityLink): ActivityLink? {
        try {

            val result = pelnetixApi.activityLink.add(
                activityLink
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog(
                    "Add  ActivityLinks Request has failed for activitySids - ${activityLink.sourceSid} and activityType - ${activityLink.linkType} . Error Code = ${result.errorMessages}"
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            // Returns a blank ActivityLink when the server gives no value. The declared return
            // type also allows null.
            return result.value ?: ActivityLink().also {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchActivityLinks(
        activitySids: List<String>,
        activityType: ActivityLinkActivityType,
    ): List<ActivityLink> {
        return try {
            // Each sid string is converted with toInt. A non-numeric sid throws
            // NumberFormatException before any request is sent, and that exception is logged and
            // rethrown.
            val result = pelnetixApi.activityLink.byActivitySids(
                ByActivitySidsApiRequest(
                    activitySids = activitySids.map { it.toInt() },
                    type = activityType
                )
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog(
                    "Fetching ActivityLinks Request has failed for activitySids - $activitySids and activityType - $activityType . Error Code = ${result.errorMessages}"
                )
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            result.value ?: listOf<ActivityLink>().also {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e
        }
    }

    /**
     * viewableInMobile is always sent as true. The other four options come from the caller.
     */
    override suspend fun savedQueries(createdOnly: Boolean, includeQuery: Boolean, queryTypes: List<String>, isGisQuery: Boolean): List<SavedQuery> {
        try {
            val result = pelnetixApi.query.savedQueries(
                SavedQueriesApiRequest(
                    includeQuery = includeQuery,
                    createdOnly = createdOnly,
                    viewableInMobile = true,
                    queryTypes = queryTypes,
                    isGisQuery = isGisQuery
                )
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                // This failure log uses result.message, while the thrown ApiError uses the error
                // and warning lists.
                errorLog("Fetching Saved Queries Request has failed. Error Code = ${result.message}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            return result.value ?: emptyList<SavedQuery>().also {
                warn("Fetching Saved Queries Request returned null value. Warning: ${result.warningMessages}")
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Saved Queries services from pelnetix", e)
            // Unlike most fetches here, failures are swallowed and an empty list is returned.
            return emptyList()
        }
    }


    /**
     * Map service information for the current user. Failures are rethrown.
     */
    override suspend fun fetchMapConfigForUser(): List<SimpleGisServiceInfo> {
        try {
            val result = pelnetixApi.mapService.user()
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Map config for user has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching Map config for user returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Map config for user from pelnetix", e)
            throw e
        }
    }

    // Failures are logged and reported as an empty layer list.
    override suspend fun fetchAllLayersForService(service: String): List<GISLayer> {
        // Keeps its own reference to gisApi before calling allLayers with the service name wrapped
        // in AllLayersRequest.
        try {
            val gisApi = pelnetixApi.gisApi
            val result = gisApi.allLayers(AllLayersRequest(service))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching AllLayers For Service has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching AllLayers For Service returned null value. Warning: ${result.warningMessages}")
                // A null value returns early, so the empty check below only applies to a non-null
                // list.
                return emptyList()
            } else if (result.value?.isEmpty() == true) {
                warn("Fetching AllLayers For Service returned zero layers.")
            } else {
                // The layer count is logged only for a non-empty result.
                info("Fetching AllLayers For Service returned ${result.value?.size} layers.")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching AllLayers For Service from pelnetix", e)
            return emptyList()
        }
    }

    /**
     * Work orders are looked up by string ids through the workorder package's ByIdsApiRequest.
     */
    override suspend fun fetchWorkOrderByIds(workOrderIds: List<String>): List<WorkOrderBase> {
        try {
            val api = pelnetixApi.workOrder
            val result = api.byIds(com.welvavex.kmp.pelnetix.api.models.workorder.ByIdsApiRequest(workOrderIds))

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching WorkOrder By Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching Workorder By Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching Workorder By Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Returns the map from the instructions endpoint, or an empty map when the value is null.
     */
    override suspend fun fetchWorkOrderInstructions(workOrderIds: List<String>): Map<String, String> {
        try {
            val api = pelnetixApi.workOrder
            val result = api.instructionsByWorkOrderIds(InstructionsByWorkOrderIdsApiRequest(workOrderIds))

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Instructions By Workorder Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching Instructions By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog("error fetching Instructions By Workorder Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Uses the laborCost API with the work order ids set by name.
     */
    override suspend fun fetchWorkOrderLaborCosts(workOrderIds: List<String>): List<WorkOrderLaborCost> {
        try {
            val api = pelnetixApi.laborCost
            val result = api.workOrderCostsByWorkOrder(
                WorkOrderCostsByWorkOrderApiRequest(
                    workOrderIds = workOrderIds
                )
            )

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching WorkOrder Labor Costs By Workorder Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Fetching WorkOrder Labor Costs By Workorder Ids Request returned null value. Warning: ${result.warningMessages}")
            }

            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Labor Costs By Workorder Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Wraps the Pelnetix labor and equipment cost endpoints. A response counts as successful only
     * when its status is 0. The add and delete methods turn every failure into an empty result, while
     * the equipment fetch rethrows.
     */

    /**
     * Add Work Order labor costs
     * @return the labor costs returned by the api, or an empty list on failure
     */
    override suspend fun addWorkOrderLaborCosts(addWorkOrderLaborCost: AddWorkOrderLaborCost): List<WorkOrderLaborCost> {
        // The try is an expression: its catch returns emptyList() from the whole function, and
        // otherwise let receives the response.
        return try {
            pelnetixApi.laborCost.addWorkOrderCosts(addWorkOrderLaborCost)
        } catch (e: Exception) {
            errorLog(message = "error updating WorkOrder Labor Costs to pelnetix", e)
            return emptyList()
        }.let { results ->
            try {
                if (results.status != SUCCESS_STATUS_CODE) {
                    errorLog(
                        "Failed to add WorkOrder" +
                            "Labor costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn("Failed to add WorkOrder Labor Costs returned null value. Warning: ${results.warningMessages}")
                }
                // The value is cast to a nullable list before the elvis, so null still falls back
                // to an empty list.
                results.value as List<WorkOrderLaborCost>? ?: listOf()
            } catch (e: Exception) {
                errorLog(message = "error updating WorkOrder Labor Costs to pelnetix", e)
                listOf()
            }
        }
    }

    /**
     * To delete work order labor costs
     * @return the delete result per labor cost id, or an empty map on failure
     */
    override suspend fun deleteWorkOrderLaborCosts(laborCostIds: List<Int>): Map<Int, Boolean> {
        // Same shape as the labor cost add. Every failure path returns an empty map.
        return try {
            pelnetixApi.laborCost.deleteWorkOrderCosts(
                DeleteWorkOrderCostsApiRequest(
                    LaborCostIds = laborCostIds,
                ),
            )
        } catch (e: Exception) {
            errorLog(message = "error deleting WorkOrder Labor Costs to pelnetix", e)
            return mapOf()
        }.let { results ->
            try {
                if (results.status != SUCCESS_STATUS_CODE) {
                    errorLog(
                        "Failed to delete WorkOrder " +
                            "labor costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn("Failed to delete WorkOrder Labor Costs returned null value. Warning: ${results.warningMessages}")
                }
                results.value ?: mapOf()
            } catch (e: Exception) {
                errorLog(message = "error deleting WorkOrder Labor Costs to pelnetix", e)
                mapOf()
            }
        }
    }

    /**
     * Get Work Order Equipment costs by work order ids
     * @return the equipment costs returned by the api
     */
    override suspend fun fetchWorkOrderEquipmentCost(workOrderIds: List<String>): List<WorkOrderEquipmentCost> =
        try {
            // The equipmentCost package's request class is written out because the labor cost
            // version has the same simple name.
            pelnetixApi.equipmentCost.workOrderCostsByWorkOrder(
                com.welvavex.kmp.pelnetix.api.models.equipmentcost.WorkOrderCostsByWorkOrderApiRequest(
                    workOrderIds = workOrderIds,
                ),
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Equipment Costs By Workorder Ids services from pelnetix", e)
            throw e
        }.let { results ->
            try {
                if (results.status != SUCCESS_STATUS_CODE) {
                    errorLog(
                        "Fetching WorkOrder Equipment " +
                            "Costs By Workorder Ids Request has failed. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn(
                        "Fetching WorkOrder Equipment Costs By Workorder Ids Request returned null value. " +
                            "Warning: ${results.warningMessages}",
                    )
                }
                // The same nullable cast and fallback as in the add method. Unlike the add,
                // failures here are rethrown.
                results.value as List<WorkOrderEquipmentCost>? ?: listOf()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Equipment Costs By Workorder Ids services from pelnetix", e)
                throw e
            }
        }

    /**
     * Add Work Order equipment costs
     * @return the equipment costs returned by the api, or an empty list on failure
     */
    override suspend fun addWorkOrderEquipmentCosts(
        addWorkOrderEquipmentCost: AddWorkOrderEquipmentCost,
    ): List<WorkOrderEquipmentCost> {
        // Errors from the call or the status check both end in an empty list.
        return try {
            pelnetixApi.equipmentCost.addWorkOrderCosts(addWorkOrderEquipmentCost)
        } catch (e: Exception) {
            errorLog(message = "error updating WorkOrder Equipment Costs to pelnetix", e)
            return emptyList()
        }.let { results ->
            try {
                if (results.status != SUCCESS_STATUS_CODE) {
                    errorLog(
                        "Failed to Add WorkOrder Equipment " +
                            "costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn(
                        "Failed to Add WorkOrder Equipment Costs returned null value." +
                            " Warning: ${results.warningMessages}",
                    )
                }
                results.value as List<WorkOrderEquipmentCost>? ?: listOf()
            } catch (e: Exception) {
                errorLog(message = "error updating WorkOrder Equipment Costs to pelnetix", e)
                listOf()
            }
        }
    }

    /**
     * To delete work order Equipment costs
     * @return the delete result per equipment cost id, or an empty map on failure
     */
    override suspend fun deleteWorkOrderEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean> {
        // The request field is EquipmentCostIds, set by name.
        return try {
            pelnetixApi.equipmentCost.deleteWorkOrderCosts(
                com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteWorkOrderCostsApiRequest(
                    EquipmentCostIds = equipmentCostIds,
                ),
            )
        } catch (e: Exception) {
            errorLog(message = "Exception Updating WorkOrder Equipment Costs to pelnetix", e)
            return mapOf()
        }.let { results ->
            try {
                if (results.status != SUCCESS_STATUS_CODE) {
                    errorLog(
                        "Failed to delete WorkOrder Equipment " +
                            "costs. Error Code = ${results.errorMessages}",
                    )
                    throw ApiError(results.status, getErrorOrWarningMessages(results))
                }
                if (results.value == null) {
                    warn(
                        "Failed to delete WorkOrder Equipment Costs returned null value." +
                            " Warning: ${results.warningMessages}",
                    )
                }
                results.value ?: mapOf()
            } catch (e: Exception) {
                errorLog(message = "Exception Updating WorkOrder Equipment Costs to pelnetix", e)
                mapOf()
            }
        }
    }


    /**
     * The try expression yields the response, which run then takes as its receiver. The return
     * statements inside run leave the function.
     */
    override suspend fun fetchWorkOrderMaterialCost(workOrderIds: List<String>): List<WorkOrderMaterialCost> {
        try {
            pelnetixApi.materialCost.workOrderCostsByWorkOrder(
                com.welvavex.kmp.pelnetix.api.models.materialcost.WorkOrderCostsByWorkOrderApiRequest(
                    workOrderIds = workOrderIds
                )
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Material Costs By Workorder Ids services from pelnetix", e)
            throw e
        }.run {
            try {
                // Status 0 only logs a missing value. Every other status throws, and the inner
                // catch logs and rethrows it.
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Fetching WorkOrder Material Costs By Workorder Ids Request returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Fetching WorkOrder Material Costs By Workorder Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyList()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Material Costs By Workorder Ids services from pelnetix", e)
                throw e
            }
        }
    }

    /**
     * A material cost add returns an empty list on any failure, like the labor and equipment adds.
     */
    override suspend fun addWorkOrderMaterialCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): List<WorkOrderMaterialCost> {
        return try {
            pelnetixApi.materialCost.addWorkOrderCosts(addWorkOrderMaterialCost)
        } catch (e: Exception) {
            errorLog("error updating WorkOrder Material Costs to pelnetix", e)
            return emptyList()
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Failed to add WorkOrder Material Costs returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Failed to add WorkOrder Material costs. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyList()
            } catch (e: Exception) {
                errorLog("error updating WorkOrder Material Costs to pelnetix", e)
                emptyList()
            }
        }
    }

    /**
     * Delete results by id. A failed call or status gives an empty map.
     */
    override suspend fun deleteWorkOrderMaterialCosts(materialCostIds: List<Int>): Map<Int, Boolean> {
        return try {
            pelnetixApi.materialCost.deleteWorkOrderCosts(
                com.welvavex.kmp.pelnetix.api.models.materialcost.DeleteWorkOrderCostsApiRequest(
                    materialCostIds = materialCostIds
                )
            )
        } catch (e: Exception) {
            errorLog("error deleting WorkOrder Material Costs to pelnetix", e)
            return emptyMap()
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Failed to delete WorkOrder Material Costs returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Failed to delete WorkOrder Material costs. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("error deleting WorkOrder Material Costs to pelnetix", e)
                emptyMap()
            }
        }
    }

    /**
     * Fetches the custom fields for a list of WorkOrder IDs from Pelnetix.
     */
    override suspend fun fetchWorkOrderCustomFields(workOrderSids: List<Long>): Map<String, List<WOCustField>> {
        // The Long sids are turned into strings, because CustomFieldsApiRequest takes them in that
        // form.
        try {
            pelnetixApi.workOrder.customFields(
                CustomFieldsApiRequest(
                    workOrderSids.map { it.toString() }
                )
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Custom Fields By Workorder Ids services from pelnetix", e)
            throw e
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Fetching WorkOrder Custom Fields By Workorder Ids Request returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Fetching WorkOrder Custom Fields By Workorder Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyMap()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Custom Fields By Workorder Ids services from pelnetix", e)
                throw e
            }
        }
    }

    /**
     * getGisData is passed through, and the sids stay Longs in WorkOrderEntities.
     */
    override suspend fun fetchWorkOrderEntitiesByWorkOrderIds(workOrderSids: List<Long>, getGisData: Boolean): List<WorkOrderEntity> {
        return try {
            pelnetixApi.workOrder.entities(
                WorkOrderEntities(
                    workOrderSids = workOrderSids,
                    getGisData = getGisData
                )
            )
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Entities By Workorder Ids services from pelnetix", e)
            throw e
        }.run {
            try {
                when (status) {
                    0 -> {
                        if (value == null) {
                            warn(message = "Fetching WorkOrder Entities By Workorder Ids Request returned null value. Warning: ${this.warningMessages}")
                        }
                    }

                    else -> {
                        errorLog(message = "Fetching WorkOrder Entities By Workorder Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(status, getErrorOrWarningMessages(this))
                    }
                }
                return value ?: emptyList()
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Entities By Workorder Ids services from pelnetix", e)
                throw e
            }
        }
    }

    //----------------------------------------------------------------Work Order Tasks----------------------------------------------------------------//

    override suspend fun addWorkOrderTask(addTasksRequest: AddTasksApiRequest): List<WOTask> {
        // Adds tasks and returns the tasks the server reports. Any failure is rethrown after
        // logging.
        return try {
            val tasksApi = pelnetixApi.tasks
            val request = tasksApi.add(addTasksRequest)
            if (request.status != SUCCESS_STATUS_CODE) {
                errorLog("Add WorkOrder Tasks By Workorder Id Request has failed. Error Code = ${request.errorMessages}")
                throw ApiError(request.status, getErrorOrWarningMessages(request))
            }
            if (request.value == null) {
                warn("Add WorkOrder Tasks By Workorder Id Request returned null value. Warning: ${request.warningMessages}")
            }
            request.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error Adding WorkOrder Task By Workorder Id services from pelnetix", e)
            throw e
        }
    }

    /**
     * Looks up tasks by string work order ids.
     */
    override suspend fun fetchWorkOrderTasks(workOrderIds: List<String>): List<WOTask> {
        return try {
            val tasksApi = pelnetixApi.tasks

            val request = ByWorkOrderApiRequest(workOrderIds)
            val response = tasksApi.byWorkOrder(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching WorkOrder Tasks By Workorder Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching WorkOrder Tasks By Workorder Ids Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Tasks By Workorder Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Runs the template and code lookups one after the other. Example: codes [{taskSid=5,
     * responseCode="A"}] with a null map gives {5="A"}. With duplicate taskSids, associate keeps
     * the last code.
     */
    override suspend fun fetchWorkOrderTasksResponseCodeAndLabel(
        workorderTaskSidList: List<Int>,
        workorderTaskSidTaskCodeMap: Map<Int, String>?
    ): Triple<List<WorkOrderTaskCodes>, List<WorkOrderTaskTemplate>, Map<Int, String>?> {
        info("-- WorkOrder Tasks Templates --")

        // Called before the codes fetch. An exception here stops the method before any code lookup
        // happens.
        val workorderTasksTemplatesResult = fetchWorkOrderTasksTemplates(
            workorderTaskSidList
        )

        info("-- WorkOrder Tasks Codes --")
        // An empty sid list returns an empty code list without a request, though the template
        // request above has still been sent.
        val workorderTasksCodesResult = fetchWorkOrderTaskCodes(
            workorderTaskSidList
        )

        // Without a caller-provided map, fall back to each task's response code
        val taskSidCodesMap = if(
            workorderTaskSidTaskCodeMap.isNullOrEmpty()
        ){
            workorderTasksCodesResult.associate { it.taskSid to it.responseCode }
        }else{
            workorderTaskSidTaskCodeMap
        }

        // The triple is ordered codes, templates, map, which is not the order the fetches were
        // made in.
        return Triple(workorderTasksCodesResult, workorderTasksTemplatesResult, taskSidCodesMap)
    }

    override suspend fun fetchWorkOrderTemplateTasks(
        workOrderTemplateIds: List<String>
    ): List<WorkOrderTemplateTask> {
        return try {
            val tasksApi = pelnetixApi.tasks

            // The first positional argument of ByWorkOrderTemplateApiRequest is null and the
            // template ids go second.
            val request = ByWorkOrderTemplateApiRequest(null, workOrderTemplateIds)
            val response = tasksApi.byWorkOrderTemplate(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching WorkOrder Template Tasks By WorkOrder Template Ids Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching WorkOrder Template Tasks By WorkOrder Template Ids Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Template Tasks By WorkOrder Template Ids services from pelnetix", e)
            throw e
        }
    }

    override suspend fun fetchWorkOrderTasksTemplates(
        taskSids: List<Int>
    ): List<WorkOrderTaskTemplate> {
        return try {
            val tasksApi =  pelnetixApi.tasks

            // The tasks package's TemplatesApiRequest is written out because the inspection
            // template TemplatesApiRequest holds the short name.
            val request = com.welvavex.kmp.pelnetix.api.models.tasks.TemplatesApiRequest(null, taskSids)
            val response = tasksApi.templates(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching WorkOrder Tasks Templates By Task SIds Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching WorkOrder Tasks Templates By Task SIds Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder Tasks Templates By Task SIds services from pelnetix", e)
            throw e
        }
    }

    /**
     * Pelnetix calls that fetch work order task codes, query results and attachments,
     * and that update work order tasks.
     */

    /**
     * Fetches the WorkOrder Tasks Codes By List of Task SIds from Pelnetix BackEnd
     */
    override suspend fun fetchWorkOrderTaskCodes(taskSids: List<Int>): List<WorkOrderTaskCodes> {
        // An empty list returns early with a warning and sends no request.
        if (taskSids.isEmpty()) {
            warn("Fetching WorkOrder Tasks Codes By Task SIds Request can't be performed with empty tasksSids.")
            return emptyList()
        } else {
            try {
                val taskCodesApiRequest =
                    TaskCodesApiRequest(
                        taskSids = taskSids
                    )
                val apiResponse = pelnetixApi
                    .tasks
                    .taskCodes(taskCodesApiRequest)
                if (apiResponse.status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching WorkOrder Tasks Codes By Task SIds Request has failed for taskSids - $taskSids. Error Code = ${apiResponse.errorMessages}")
                    val errorMessage = getErrorOrWarningMessages(apiResponse)
                    throw ApiError(apiResponse.status, errorMessage)
                }
                if (apiResponse.value == null) {
                    warn("Fetching WorkOrder Tasks Codes By Task SIds Request returned null value. Warning: ${apiResponse.warningMessages}")
                }

                // The variable name says query results, but the value is the list of task codes.
                val workOrderUserQueryResults = apiResponse.value ?: emptyList()
                return workOrderUserQueryResults
            } catch (e: Exception) {
                errorLog("error fetching WorkOrder Tasks Codes By Task SIds services from pelnetix", e)
                throw e
            }
        }
    }

    /**
     * Get Default WorkOrder Response for the given submitter id and status
     */
    override suspend fun fetchDefaultWorkOrderQueryResponse(
        submitToId: Int,
        statusList: List<String>
    ): QueryResult<WorkOrderQueryResult>? {
        try {
            // Each status is wrapped in single quotes as given. Example: ["OPEN","HOLD"] gives
            // ('OPEN','HOLD').
            var statusString = "("
            statusList.forEachIndexed { i, status ->
                if (i == statusList.size - 1) {
                    statusString += "'$status')"
                } else {
                    statusString += "'$status',"
                }
            }
            // The arguments are positional. The sort column, paging start and the 1000 page size
            // are fixed here instead of using MAX_INSPECTIONS_TO_FETCH.
            val workOrderQueryApiRequest = WorkOrderQueryApiRequest(
                    "WorkOrder(SubmitToSid = $submitToId AND Status IN $statusString)",
                    "", "WorkOrderSid", false, 1,
                    1000
                )

            val apiResponse = pelnetixApi
                .query
                .query(workOrderQueryApiRequest)
            if (apiResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Default WorkOrder Query Request has failed. Error Code = ${apiResponse.errorMessages}")
                val errorMessage = getErrorOrWarningMessages(apiResponse)
                throw ApiError(apiResponse.status, errorMessage)
            }
            if (apiResponse.value == null) {
                warn("Default WorkOrder Query Request returned null value. Warning: ${apiResponse.warningMessages}")
            }

            val defaultWorkOrderQueryResponse = apiResponse.value ?: QueryResult()
            return defaultWorkOrderQueryResponse
        } catch (e: Exception) {
            errorLog("error fetching Default WorkOrder Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Get the Query Response for the given query id
     */
    override suspend fun fetchWorkOrderUserQueryResponse(queryId: Int): QueryResult<WorkOrderUserQueryResult>? {
        // Positional arguments: the query id, a null, false, the sort column, 1 and 1000. Their
        // meaning follows WorkorderUserQueryByIdRequest's parameter order.
        try {
            val workorderUserQueryByIdRequest =
                WorkorderUserQueryByIdRequest(
                    queryId,
                    null,
                    false,
                    "WorkOrderSid",
                    1,
                    1000
                )
            val apiResponse = pelnetixApi
                .query
                .queryRunById(workorderUserQueryByIdRequest)
            if (apiResponse.status != SUCCESS_STATUS_CODE) {
                errorLog(
                    "WorkOrder User Query Request has failed. " +
                            "Failed to Download WorkOrder Ids for QueryId $queryId. Error Code = ${apiResponse.errorMessages}"
                )
                val errorMessage = getErrorOrWarningMessages(apiResponse)
                throw ApiError(apiResponse.status, errorMessage)
            }
            if (apiResponse.value == null) {
                warn("WorkOrder User Query Request returned null value. Warning: ${apiResponse.warningMessages}")
            }

            // Returned as is, so a null value reaches the caller as null.
            val workOrderUserQueryResponse = apiResponse.value
            return workOrderUserQueryResponse
        } catch (e: Exception) {
            errorLog("error fetching WorkOrder User Query services from pelnetix", e)
            throw e
        }
    }

    /**
     * Updates the given WorkOrder Tasks with Pelnetix
     * Response is the status code of the response
     */
    override suspend fun updateWorkOrderTasks(postWorkorderTask: PostWorkorderTask): String {
        // Returns the status as text on success. Example: status 0 with a value gives "0", while a
        // null value or any failure gives "".
        try {
            val apiResponse = pelnetixApi
                .tasks
                .update(postWorkorderTask)
            if (apiResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating WorkOrder Tasks has failed. Error Code = ${apiResponse.errorMessages}")
                val errorMessage = getErrorOrWarningMessages(apiResponse)
                throw ApiError(apiResponse.status, errorMessage)
            }
            if (apiResponse.value == null) {
                warn("Updating WorkOrder Tasks returned null value. Warning: ${apiResponse.warningMessages}")
                return ""
            }

            return apiResponse.status.toString()
        } catch (e: Exception) {
            errorLog("error Updating WorkOrder Tasks service from pelnetix", e)
            return ""
        }
    }

    /**
     * Download the attachment file given the attachment path and attachment id
     */
    override suspend fun downloadPelnetixAttachmentFile(
        attachmentId: Int,
        attachmentPath: String
    ): ByteReadChannel? {
        // Posts the attachment id as a small JSON body to the given path and returns the raw body
        // channel, or null on any failure.
        try {
            // The attachment is requested by its id
            val body = "{\"AttachmentId\":$attachmentId}"
            val apiResponse =
                pelnetixApi.attachments.downloadAttachmentFile(attachmentPath, body)
                    .execute()
            // This compares the HTTP status with 200 OK, not the API status field used elsewhere
            // in this class.
            if (apiResponse.status != HttpStatusCode.OK) {
                errorLog("Download Attachment File has failed. Error Code = ${apiResponse.status}")
                val errorMessage = "Downloading Attachment File has failed with status code ${apiResponse.status.value}"
                // The ApiError carries the numeric HTTP code. The catch below turns it into a null
                // return.
                throw ApiError(apiResponse.status.value, errorMessage)
            }
            println("Download Attachments - ContentLength ${apiResponse.contentLength()} ")
            // Hands back the body as a ByteReadChannel, leaving the caller to read it.
            return apiResponse.body<ByteReadChannel>()
        } catch (e: Exception) {
            errorLog("error Download Attachment File service from pelnetix", e)
            return null
        }
    }

    /**
     * Wraps Pelnetix storeroom and inspection calls. Status 0 means success; failures are logged and
     * turned into a return value rather than rethrown.
     */

    override suspend fun downloadStoreroomDetails(): List<CodeDesc>? {
        return try {
            // Positional arguments true, null, null, true. Their meaning comes from
            // StoreroomsApiRequest's parameter order.
            val result = pelnetixApi.storeroom.storerooms(StoreroomsApiRequest(true, null, null, true))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Storeroom details Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Storeroom details Request returned null value. Warning: ${result.warningMessages}")
            }
            // A null value is returned as null, the same as a failure, so callers cannot tell the
            // two apart.
            result.value
        } catch (e: Exception) {
            errorLog("Exception fetching Storeroom details from pelnetix", e)
            null
        }

    }

    /**
     * Stock for one storeroom code, set by name. Null covers both failure and a missing value.
     */
    override suspend fun downloadStockForStoreroom(storeroom: String): List<StorermStock>? {
        return try {
            val result = pelnetixApi.storeroom.stock(StockApiRequest(storeroom = storeroom))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Stock details Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Stock details Request returned null value. Warning: ${result.warningMessages}")
            }
            result.value
        } catch (e: Exception) {
            errorLog("Exception fetching Storeroom details from pelnetix", e)
            null
        }

    }

    /**
     * runCatching wraps the call, and mapCatching runs the status check so that its ApiError is
     * captured as well. getOrElse turns any failure into a response with status 1 and no value.
     */
    override suspend fun createInspection(inspection: CreateInspection): ApiResponse<InspectionBase> {
        return runCatching {
            pelnetixApi.inspection.create(inspection)
        }.mapCatching { result ->
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Creating Inspection has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Unable to create inspection returned with value null. Warning: ${result.warningMessages}")
            }
            // On success the server's response is returned unchanged, including any warnings it
            // carries.
            result
        }.getOrElse {
            errorLog("error Creating Inspection service from pelnetix", it)
            ApiResponse<InspectionBase>().apply {
                status = 1
            }
        }
    }

    /**
     * Same pipeline as createInspection, on the createFromParent endpoint.
     */
    override suspend fun createInspectionFromParent(inspection: CreateInspectionFromInspection): ApiResponse<InspectionBase> {
        return runCatching {
            pelnetixApi.inspection.createFromParent(inspection)
        }.mapCatching { result ->
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Creating Inspection from Parent has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Unable to create inspection from Parent returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.getOrElse {
            errorLog("error Creating Inspection from Parent service from pelnetix", it)
            ApiResponse<InspectionBase>().apply {
                status = 1
            }
        }
    }

    /**
     * Same pipeline again, on the createFromWorkOrder endpoint. Failure gives status 1 instead of
     * an exception.
     */
    override suspend fun createInspectionFromWorkOrder(inspection: CreateInspectionFromWorkOrder): ApiResponse<InspectionBase> {
        return runCatching {
            pelnetixApi.inspection.createFromWorkOrder(inspection)
        }.mapCatching { result ->
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Creating Inspection from WorkOrder has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            if (result.value == null) {
                warn("Unable to create inspection from WorkOrder returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.getOrElse {
            errorLog("error Creating Inspection from Workorder service from pelnetix", it)
            ApiResponse<InspectionBase>().apply {
                status = 1
            }
        }
    }


    /**
     * Here the check runs inside runCatching itself, and getOrThrow rethrows any failure after the
     * onFailure log.
     */
    override suspend fun createInspectionFromServiceRequest(inspection: CreateInspectionFromServiceRequest): ApiResponse<InspectionBase> {
        return runCatching {
            val result = pelnetixApi.inspection.createFromServiceRequest(inspection)
            when {
                0 != result.status -> {
                    errorLog("Creating Inspection from ServiceRequest has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to create inspection from ServiceRequest returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error Creating Inspection from ServiceRequest service from pelnetix", it)
            ApiResponse<InspectionBase>().apply { status = 1 }
        }.getOrThrow()
    }

    /**
     * The Result is returned as is. Callers see the ApiError or network exception through
     * Result.failure.
     */
    override suspend fun updateInspection(inspection: UpdateInspection): Result<ApiResponse<InspectionBase>> {
        return runCatching {
            val result = pelnetixApi.inspection.update(inspection)
            when {
                0 != result.status -> {
                    errorLog("Update Inspection has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to Update inspection, returned with value null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error Updating Inspection service from pelnetix ${it.message}", it)
        }
    }

    /**
     * Moves an inspection's point. The result carries the GISPoint value when the status is 0.
     */
    override suspend fun updateInspectionCoordinates(request: MoveInspectionApiRequest): Result<ApiResponse<GISPoint>> {
        return runCatching {
            val result = pelnetixApi.inspection.move(request)
            when {
                0 != result.status -> {
                    errorLog("Moving the work order has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to move the inspection, returned null. Warning: ${result.warningMessages}")
            }
            result
        }.onFailure {
            errorLog("error moving the inspection location ${it.message}", it)
        }
    }

    /**
     * Attaches an entity to an inspection by type and global id, with updateXY set to true.
     * Returns 0 on success and 1 on any failure.
     */
    override suspend fun addEntityByPayload(inspectionId: Int, entityType: String, entityUid: String): Int {
        return try {
            val request = AddEntityApiRequest(
                entityType = entityType,
                objectGlobalId = entityUid,
                PKey = inspectionId,
                updateXY = true
            )
            val result = pelnetixApi.inspection.addEntity(request)
            // when takes the first matching branch, so a status-0 reply with a null value only
            // warns even if it also carries warnings. Warnings alone cause a failure.
            when {
                0 != result.status -> {
                    errorLog("Add Entity By Payload has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to Add Entity, returned with value null. Warning: ${result.warningMessages}")
                !result.warningMessages.isNullOrEmpty() -> {
                    result.warningMessages?.forEach { warn("Add Entity to Inspection Warning: ${it.displayText}") }
                    // Warnings on an otherwise successful reply become an ApiError with status 1,
                    // which the catch turns into a return of 1.
                    throw ApiError(1, getErrorOrWarningMessages(result))
                }
            }
            result.status
        } catch (e:Exception){
            errorLog("error Adding Entity By Payload  from ServiceRequest service from pelnetix", e)
            1
        }
    }

    /**
     * Keeps only the first created work order. Example: [wo1, wo2] gives value [wo1] with the
     * server's status, while an empty or null list gives value [] with status 1.
     */
    override suspend fun createWorkOrder(workOrder: CreateWorkOrder): ApiResponse<List<WorkOrderBase>> {
        return runCatching {
            val result = pelnetixApi.workOrder.create(workOrder)
            when {
                0 != result.status -> {
                    errorLog("Creating WorkOrder has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }
                null == result.value -> warn("Unable to Create WorkOrder, returned with value null. Warning: ${result.warningMessages}")
            }
            // firstOrNull guards both a null list and an empty one.
            val value = result.value?.firstOrNull()
            ApiResponse<List<WorkOrderBase>>().apply {
                // A status-0 reply without a work order is reported as status 1, so callers can
                // test the status alone.
                status = if(null != value) result.status else 1
                this.value = listOfNotNull(value)
            }
        }.onFailure {
            errorLog("error Creating Workorder service from pelnetix", it)
            ApiResponse<List<WorkOrderBase>>().apply { status = 1 }
        }.getOrThrow()
    }

    /**
     * Same first-item rule as createWorkOrder, written with try/catch. Every failure is logged and
     * rethrown.
     */
    override suspend fun createWorkOrderFromParent(workOrder: CreateWOFromWorkOrder): ApiResponse<List<WorkOrderBase>> {
        try {
            val result = pelnetixApi.workOrder.createFromParent(workOrder)
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Creating WorkOrder from Parent has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Create WorkOrder From Parent, returned with value null. Warning: ${result.warningMessages}")
            }
            // Later work orders in the reply are dropped, as in the other create methods.
            val workOrderResponse: WorkOrderBase? = result.value?.firstOrNull()

            return ApiResponse<List<WorkOrderBase>>().apply {
                this.status = if (workOrderResponse != null) result.status else 1
                this.value = listOfNotNull(workOrderResponse)
            }
        } catch (e: Throwable) {
            // The failure is logged and then rethrown to the caller.
            errorLog("error Creating Workorder from Parent service from pelnetix", e)
            ApiResponse<List<WorkOrderBase>>().apply {
                this.status = 1
            }
            throw e
        }
    }

    /**
     * Same contract as the parent variant, for creation from a service request.
     */
    override suspend fun createWorkOrderFromServiceRequest(workOrder: CreateWOFromServiceRequest): ApiResponse<List<WorkOrderBase>> {
        try {
            val result = pelnetixApi.workOrder.createFromServiceRequest(workOrder)
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Creating WorkOrder from ServiceRequest has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Create WorkOrder From ServiceRequest, returned with value null. Warning: ${result.warningMessages}")
            }
            val workOrderResponse: WorkOrderBase? = result.value?.firstOrNull()

            return ApiResponse<List<WorkOrderBase>>().apply {
                this.status = if (workOrderResponse != null) result.status else 1
                this.value = listOfNotNull(workOrderResponse)
            }
        } catch (e: Throwable) {
            errorLog("error Creating Workorder from ServiceRequest service from pelnetix", e)
            ApiResponse<List<WorkOrderBase>>().apply {
                this.status = 1
            }
            throw e
        }
    }

    /**
     * Same contract again, for creation from an inspection.
     */
    override suspend fun createWorkOrderFromInspection(workOrder: CreateWOFromInspection): ApiResponse<List<WorkOrderBase>> {
        try {
            val result = pelnetixApi.workOrder.createFromInspection(workOrder)
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Creating WorkOrder From Inspection has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Create WorkOrder From Inspection, returned with value null. Warning: ${result.warningMessages}")
            }
            val workOrderResponse: WorkOrderBase? = result.value?.firstOrNull()

            return ApiResponse<List<WorkOrderBase>>().apply {
                this.status = if (workOrderResponse != null) result.status else 1
                this.value = listOfNotNull(workOrderResponse)
            }
        } catch (e: Throwable) {
            errorLog("error Creating WorkOrder From Inspection service from pelnetix", e)
            ApiResponse<List<WorkOrderBase>>().apply {
                this.status = 1
            }
            throw e
        }
    }

    /**
     * Wraps the outcome in a Result instead of throwing. Both status errors and exceptions become
     * Result.failure.
     */
    override suspend fun updateWorkOrder(workOrder: UpdateWorkOrder): Result<ApiResponse<WorkOrderBase>> {
        try {
            val result = pelnetixApi.workOrder.update(workOrder)
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating WorkOrder has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Unable to Update WorkOrder, returned with value null. Warning: ${result.warningMessages}")
            }

            return Result.success(result)
        } catch (e: Throwable) {
            errorLog("error Updating Workorder service from pelnetix ${e.message}", e)
            return Result.failure(e)
        }
    }

    /**
     * Wraps Pelnetix API calls: a non-zero status is logged and raised as an ApiError, and each
     * method then maps failures to its own return shape (null, Result.failure or a default entity).
     */

    override suspend fun addWorkOrderEntities(addEntitiesApiRequest: AddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>>? {
        // Returns the server's response on success and null on any failure, including warnings.
        return try {
            val result = pelnetixApi.workOrder.addEntities(addEntitiesApiRequest)
            when {
                result.status != SUCCESS_STATUS_CODE -> {
                    errorLog("Add Entities to WorkOrder has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                result.value == null -> {
                    warn("Unable to Add Entities to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
                }

                // Any warning on an otherwise successful response is treated as a failure
                !result.warningMessages.isNullOrEmpty() -> {
                    result.warningMessages?.forEach {
                        warn("Add Entities to WorkOrder Warning: ${it.displayText}")
                    }
                    throw ApiError(1, getErrorOrWarningMessages(result))
                }
            }
            result
        } catch (e: Exception) {
            errorLog("error Adding Entities to workorder service from pelnetix", e)
            null
        }
    }

    /**
     * The service request version of the add above. It returns work order entity models and also
     * turns warnings into failure.
     */
    override suspend fun addServiceRequestEntities(addEntitiesApiRequest: com.welvavex.kmp.pelnetix.api.models.servicerequest.AddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>>? {
        return try {
            val result = pelnetixApi.serviceRequest.addEntities(addEntitiesApiRequest)
            when {
                result.status != SUCCESS_STATUS_CODE -> {
                    errorLog("Add Entities to WorkOrder has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                result.value == null -> {
                    warn("Unable to Add Entities to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
                }

                // Any warning on an otherwise successful response is treated as a failure
                !result.warningMessages.isNullOrEmpty() -> {
                    result.warningMessages?.forEach {
                        warn("Add Entities to ServiceRequest Warning: ${it.displayText}")
                    }
                    throw ApiError(1, getErrorOrWarningMessages(result))
                }
            }
            result
        } catch (e: Exception) {
            errorLog("error Adding Entities to workorder service from pelnetix", e)
            null
        }
    }

    /**
     * Catches Throwable and returns it inside Result.failure, so nothing is thrown to the caller.
     */
    override suspend fun updateWorkOrderCoordinates(request: MoveWorkOrderApiRequest): Result<ApiResponse<GISPoint>> {
        return try {
            val result = pelnetixApi.workOrder.move(request)
            when {
                result.status != SUCCESS_STATUS_CODE -> {
                    errorLog("Moving the work order has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                result.value == null -> {
                    warn("Unable to the move the work order, returned null. Warning: ${result.warningMessages}")
                }
            }
            Result.success(result)
        } catch (e: Throwable) {
            errorLog("error moving the work order location ${e.message}", e)
            Result.failure(e)
        }
    }

    /**
     * Returns the updated entity. Both a null value and any failure give a blank WorkOrderEntity.
     */
    override suspend fun updateWorkOrderEntity(updateWorkOrderEntity: UpdateWorkOrderEntity): WorkOrderEntity {
        return try {
            val response = pelnetixApi.workOrder.updateEntity(updateWorkOrderEntity)
            when {
                response.status != SUCCESS_STATUS_CODE -> {
                    // This log includes the entity type of the update and the response message.
                    errorLog("Pelnetix WorkOrder Entity Update ${updateWorkOrderEntity.entityType} Entity API Failed: `${response.message}` (${response.errorMessages})")
                    throw ApiError(response.status, getErrorOrWarningMessages(response))
                }

                response.value == null -> {
                    warn("Unable to Update WorkOrder Entity, returned with value null. Warning: ${response.warningMessages}")
                }
            }
            response.value ?: WorkOrderEntity()
        } catch (e: Exception) {
            errorLog("error Updating Entities to workorder service from pelnetix", e)
            return WorkOrderEntity()
        }
    }

    /**
     * Returns the response with the list of strings, or null on failure.
     */
    override suspend fun removeWorkOrderEntities(postWorkOrderEntity: PostWorkOrderEntity): ApiResponse<List<String>>? {
        return try {
            val result = pelnetixApi.workOrder.removeEntities(postWorkOrderEntity)
            when {
                result.status != SUCCESS_STATUS_CODE -> {
                    errorLog("Remove WorkOrder Entities has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                }

                result.value == null -> {
                    warn("Unable to Remove WorkOrder Entity, returned with value null. Warning: ${result.warningMessages}")
                }
            }
            result
        } catch (e: Exception) {
            errorLog("error Removing WorkOrder Entities service from pelnetix", e)
            null
        }
    }


    /**
     * apply runs the checks with the response as receiver. The return inside it leaves the
     * function with the list.
     */
    override suspend fun fetchWorkOrderContracts(): List<ContractBase> {
        try {
            val workOrder = pelnetixApi.workOrder
            workOrder.fetchContracts().apply {
                if (status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching WorkOrder Contracts has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                // The warning runs only when the value is null, because warn is the right side of
                // the elvis.
                value ?: warn("Fetching WorkOrder Contracts returned null value. Warning: $warningMessages")
                return value ?: listOf<ContractBase>()
            }
        } catch (exception: Exception) {
            errorLog(message = "error fetching WorkOrder Contracts services from pelnetix",exception)
            throw exception
        }
    }

    /**
     * Same apply pattern as the contracts fetch, on contractorApi.
     */
    override suspend fun fetchAllContractors(): List<ContractorBase> {
        try {
            val contractorApi = pelnetixApi.contractorApi
            contractorApi.fetchAllContractor().apply {
                if (status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching All Contractors has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Fetching All Contractors returned null value. Warning: $warningMessages")
                return value ?: listOf<ContractorBase>()
            }
        } catch (exception: Exception) {
            errorLog(message = "error fetching All Contractors services from pelnetix",exception)
            throw exception
        }
    }

    /**
     * On success the response is returned after the cast. On failure the exception is logged and
     * rethrown.
     */
    override suspend fun createServiceRequest(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase> {
        try {
            val serviceRequestApi = pelnetixApi.serviceRequest
            serviceRequestApi.create(serviceRequest).apply {
                if (status != SUCCESS_STATUS_CODE) {
                    errorLog("Creating Service Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Unable to create Service Request returned with value null. Warning: $warningMessages")
                return this as ApiResponse<RequestBase>
            }
        } catch (exception: Throwable) {
            errorLog(message = "error Creating Service Request service from pelnetix",exception)
            ApiResponse<RequestBase>().apply { status = 1 }
            throw exception
        }
    }

    /**
     * Keeps only the first created request. Example: [r1, r2] gives value r1 with the server's
     * status, while an empty list gives a null value with status 1.
     */
    override suspend fun createServiceRequestFromEntities(serviceRequest: CreateServiceRequest): ApiResponse<RequestBase> {
        try {
            val serviceRequestApi = pelnetixApi.serviceRequest
            // The result label lets the inner apply read the server response through this@result
            // while its own receiver is the new response.
            serviceRequestApi.createFromEntities(serviceRequest).apply result@{
                if (status != SUCCESS_STATUS_CODE) {
                    errorLog("Creating Service Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Unable to create Service Request returned with value null. Warning: $warningMessages")
                return ApiResponse<RequestBase>().apply {
                    this@result.value?.firstOrNull().also { serviceRequestResponse ->
                        status = if (serviceRequestResponse != null) {
                            this@result.status
                        } else {
                            1
                        }
                        value = serviceRequestResponse
                    }
                }
            }
        } catch (exception: Throwable) {
            errorLog(message = "error Creating Service Request service from pelnetix",exception)
            ApiResponse<RequestBase>().apply { status = 1 }
            throw exception
        }
    }

    /**
     * Custom fields grouped by Int keys. The service request package's CustomFieldsApiRequest
     * takes the ids positionally.
     */
    override suspend fun fetchServiceRequestCustomFields(requestIds: List<Int>): Map<Int, List<ReqCustField>> {
        try {
            val serviceRequest = pelnetixApi.serviceRequest
            val request = com.welvavex.kmp.pelnetix.api.models.servicerequest.CustomFieldsApiRequest(requestIds)
            serviceRequest.customFields(request).apply {
                if (status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching Service Request Custom Fields By Service Request Ids Request has failed. Error Code = $errorMessages")
                    throw ApiError(status, getErrorOrWarningMessages(this))
                }
                value ?: warn("Fetching Service Request Custom Fields By Service Request Ids Request returned null value. Warning: $warningMessages")
                return value ?: mapOf<Int, List<ReqCustField>>()
            }
        } catch (exception: Exception) {
            errorLog(message = "error fetching Service Request Custom Fields By Service Request Ids services from pelnetix",exception)
            throw exception
        }
    }

    /**
     * Fetches service requests and query results from Pelnetix, and sends service request updates
     * and location moves to it, logging failures along the way.
     */

    override suspend fun fetchServiceRequestUserQueryResponse(queryId: Int): QueryResult<ServiceRequestUserQueryResult>? =
        try {
            // Named arguments: sorted by RequestId ascending, page 1, 1000 per page.
            pelnetixApi.query.queryRunById(
                ServiceRequestUserQueryByIdRequest(
                    id = queryId, sortBy = "RequestId", sortingDescending = false,
                    pageNumber = 1, pageSize = 1000,
                ),
            ).run {
                if (status == SUCCESS_STATUS_CODE) {
                    if (value == null) {
                        warn("Default ServiceRequest Query Request returned null value. Warning: $warningMessages")
                    }
                    // The value is returned even when null, so the nullable return type can carry
                    // null.
                    return value
                } else {
                    errorLog("Default ServiceRequest Query Request has failed. Failed to Download ServiceRequest Ids " +
                            "for QueryId " + queryId + ". Error Code = " + this.errorMessages,
                    )
                    throw ApiError(
                        this.status,
                        message = getErrorOrWarningMessages(this),
                    )
                }
            }
        } catch (e: java.lang.Exception) {
            errorLog("error fetching Default ServiceRequest Query services from pelnetix", e)
            throw e
        }

    override suspend fun fetchDefaultServiceRequestQueryResponse(
        submitToId: Int,
        statusList: List<String>,
    ): QueryResult<ServiceRequestQueryResult> =
        try {
            // queryString is the single-quote character used to wrap each status. Example:
            // ["NEW","OPEN"] gives ('NEW','OPEN').
            val queryString = "'"
            var statusString = "("
            statusList.forEachIndexed { index, it ->
                if (index == statusList.count() - 1) {
                    statusString += "$queryString$it$queryString)"
                } else {
                    statusString += "$queryString$it$queryString,"
                }
            }
            // Same sort and paging as the user query. Empty capabilities are sent as "".
            pelnetixApi.query
                .query(
                    ServiceRequestQueryApiRequest(
                        query = "ServiceRequest(SubmitToSid= $submitToId AND Status IN $statusString)",
                        requestCapabilities = "", sortBy = "RequestId",
                        sortingDescending = false, pageNumber = 1, pageSize = 1000,
                    ),
                )
                .run {
                    if (status == SUCCESS_STATUS_CODE) {
                        if (value == null) {
                            warn("Default Inspection Query Request returned null value. Warning: $warningMessages")
                        }
                        // A null value becomes an empty QueryResult here, unlike the user query
                        // above.
                        return value ?: QueryResult()
                    } else {
                        errorLog("Default Inspection Query Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(
                            this.status,
                            message = getErrorOrWarningMessages(this),
                        )
                    }
                }
        } catch (e: java.lang.Exception) {
            errorLog("Exception fetching Default Inspection Query services from pelnetix", e)
            throw e
        }

    /**
     * The list element type is nullable, so individual entries may be null.
     */
    override suspend fun fetchServiceRequestByIds(requestIds: List<Int>): List<RequestBase?> =
        try {
            pelnetixApi.serviceRequest
                .byIds(com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest(ids = requestIds)).run {
                    if (status == SUCCESS_STATUS_CODE) {
                        if (value == null) {
                            warn("Fetching ServiceRequest By Ids Request returned null value. Warning: $warningMessages")
                        }
                        return value ?: emptyList<RequestBase?>()
                    } else {
                        errorLog("Fetching ServiceRequest By Ids Request has failed. Error Code = ${this.errorMessages}")
                        throw ApiError(
                            this.status,
                            message = getErrorOrWarningMessages(this),
                        )
                    }
                }
        } catch (e: java.lang.Exception) {
            errorLog("error fetching ServiceRequest By Ids services from pelnetix", e)
            throw e
        }

    /**
     * runCatching returns the Result directly. onFailure only logs and passes the failure through.
     */
    override suspend fun updateServiceRequest(serviceRequest: UpdateServiceRequest): Result<ApiResponse<RequestBase>> =
        runCatching {
            pelnetixApi.serviceRequest.update(serviceRequest).run {
                if (status == SUCCESS_STATUS_CODE) {
                    if (value == null) {
                        warn("Unable to Update Service Request, returned with value null. Warning: $warningMessages")
                    }
                    // return@runCatching leaves the lambda with the successful response. The else
                    // branch throws into the Result.
                    return@runCatching this
                } else {
                    errorLog("Updating Service has failed. Error Code = ${this.errorMessages}")
                    throw ApiError(
                        this.status,
                        message = getErrorOrWarningMessages(this),
                    )
                }
            }
        }.onFailure {
            errorLog("error Updating Service Request service from pelnetix ${it.message}", it)
        }

    /**
     * Moves a service request's point, with the same Result contract as updateServiceRequest.
     */
    override suspend fun updateServiceRequestCoordinates(request: MoveServiceRequestApiRequest): Result<ApiResponse<GISPoint>> =
        runCatching {
            pelnetixApi.serviceRequest.move(request).run {
                if (status == SUCCESS_STATUS_CODE) {
                    if (value == null) {
                        warn("Unable to the move the service request, returned null. Warning: $warningMessages")
                    }
                    return@runCatching this
                } else {
                    errorLog("Moving the service request has failed. Error Code = ${this.errorMessages}")
                    throw ApiError(
                        this.status,
                        message = getErrorOrWarningMessages(this),
                    )
                }
            }
        }.onFailure {
            errorLog("error moving the service request location ${it.message}", it)
        }

    /**
     * Each call maps the Pelnetix status and a null value onto an empty result, a warning or an
     * ApiError.
     */

    override suspend fun addRequestEquipmentCosts(
        addRequestEquipmentCost: AddRequestEquipmentCost
    ): List<RequestEquipmentCost> {
        // Every failure, including a non-zero status, results in an empty list.
        try {
            val result = pelnetixApi.equipmentCost.addRequestCosts(
                payload = addRequestEquipmentCost
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                val errorCode = result.errorMessages
                errorLog("Failed to update Request Equipment costs. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Failed to update Request Equipment costs returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return listOf()
        }
    }

    /**
     * The ids are passed positionally into the equipmentcost package's
     * DeleteRequestCostsApiRequest. Failures give an empty map.
     */
    override suspend fun deleteRequestEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean> {
        try {
            val result = pelnetixApi.equipmentCost.deleteRequestCosts(
                payload = com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteRequestCostsApiRequest(equipmentCostIds)
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                val errorCode = result.errorMessages
                errorLog("Failed to delete Request Equipment costs. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Failed to delete Request Equipment costs returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: mapOf()
        } catch (e: Exception) {
            errorLog("Exception Updating Request Equipment Costs to pelnetix", e)
            return mapOf()
        }
    }

    /**
     * returnFullObject is sent as false. Unlike the add and delete above, failures are rethrown.
     */
    override suspend fun fetchRequestEquipmentCosts(requestIds: List<Int>): List<RequestEquipmentCost> {
        try {
            val result = pelnetixApi.equipmentCost.requestCostsByRequest(
                payload = RequestCostsByRequestApiRequest(returnFullObject = false, requestIds =  requestIds)
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                val errorCode = result.errorMessages
                errorLog("Fetching Request Equipment Costs Request has failed. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Fetching Request Equipment Costs Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching Request Equipment Costs services from pelnetix", e)
            throw e
        }
    }

    /**
     * An empty id list returns early. Otherwise failures are rethrown after logging.
     */
    override suspend fun fetchWorkOrderAttachments(workOrderIds: List<String>): List<WOAttachment> {
        if (workOrderIds.isEmpty()) {
            warn(message = "Fetching WorkOrder Attachments Request can't be performed with empty workOrderIds.")
            return listOf()
        }
        try {
            val result = pelnetixApi.attachments.workOrderAttachments(
                payload = WorkOrderAttachmentsApiRequest(workOrderIds = workOrderIds)
            )
            if (result.status != SUCCESS_STATUS_CODE) {
                val errorCode = result.errorMessages
                errorLog("Fetching WorkOrder Attachments Request has failed. Error Code = $errorCode")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn(message = "Fetching WorkOrder Attachments Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: listOf()
        } catch (e: Exception) {
            errorLog("Exception fetching WorkOrder Attachments services from pelnetix", e)
            throw e
        }
    }

    override suspend fun addWorkOrderAttachment(
        workOrderSid: Long,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<WOAttachment> = runCatching {
        // WorkOrderId is sent as a quoted string and WorkOrderSid as a bare number, both from the
        // same sid.
        val data: String = """
                {
                    "WorkOrderId": "$workOrderSid",
                    "WorkOrderSid": ${workOrderSid}
                }
             """.trimIndent()

        // A missing token becomes "" and is still appended to the form.
        val token = pelnetixTokenRepository.getPelnetixToken() ?: ""
        // The file name is passed through sanitizeFileName before it is placed in the
        // Content-Disposition header.
        val sanitizedFilename = sanitizeFileName(fileName)

        // Multipart body carrying the request JSON, the auth token and the file content
        val multiPart = MultiPartFormDataContent(
            formData {
                // The parts are data, token and file, in that order, and the file part carries its
                // own content type and filename headers.
                append("data", data)
                append("token", token)
                append("file", fileBytes, Headers.build {
                    append(HttpHeaders.ContentType, fileFormat)
                    append(HttpHeaders.ContentDisposition, "filename=\"$sanitizedFilename\"")
                })
            }
        )

        // Any non-zero status throws inside also, and runCatching captures it. getOrThrow then
        // rethrows after the onFailure log.
        return@runCatching pelnetixApi.attachments.addWorkOrderAttachments(multiPart)
            .also { result ->
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Uploading WorkOrder Attachment has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                } else if (result.value == null) {
                    warn("Unable to Add Attachment to the WorkOrder, returned with value null. Warning: ${result.warningMessages}")
                }
            }
    }.onFailure { e ->
        errorLog("error Uploading WorkOrder Attachment service from pelnetix", e)
        ApiResponse<WOAttachment>().apply {
            status = 1
        }
    }.getOrThrow()

    /**
     * Updates an attachment's title and description. Failures are logged and rethrown.
     */
    override suspend fun updateWorkOrderAttachment(
        attachmentId: Int,
        workOrderId: String,
        title: String,
        description: String
    ): ApiResponse<WOAttachment> = runCatching {
        return@runCatching pelnetixApi.attachments.updateWorkOrderAttachment(
            UpdateWorkOrderAttachmentApiRequest(attachmentId, workOrderId, title = title, description = description)
        ).also { result ->
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating Workorder Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Unable to Update Workorder Attachment, returned with value null. Warning: ${result.warningMessages}")
            }
        }
    }.onFailure { e ->
        errorLog("error Updating Workorder Attachment service from pelnetix", e)
        ApiResponse<WOAttachment>().apply {
            status = 1
        }
    }.getOrThrow()

    /**
     * getOrElse replaces any failure with a response of status 1, so this method does not throw.
     */
    override suspend fun deleteWorkOrderAttachments(
        attachmentIds: List<Int>
    ): ApiResponse<String> = runCatching {
        return@runCatching pelnetixApi.attachments.deleteWorkOrderAttachments(
            DeleteWorkOrderAttachmentsApiRequest(attachmentIds)
        ).also { result ->
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Deleting WorkOrder Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
        }
    }.onFailure { e ->
        errorLog("error Deleting WorkOrder Attachment service from pelnetix", e)
        ApiResponse<String>().apply {
            status = 1
        }
    }.getOrElse {
        ApiResponse<String>().apply { status = 1 }
    }

    /**
     * A non-zero status is only logged, and the response is still returned. Exceptions are
     * rethrown by getOrThrow.
     */
    override suspend fun getLoginLinks(): LoginLinksResponse = runCatching {
        return@runCatching pelnetixApi.loginLinksApi.getLoginLinks().also { result ->
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Login Links Request has failed. Error Code = ${result.errorMessages}")
            }
        }
    }.onFailure { e ->
        errorLog("Fetching Login Links Request has failed", e)
    }.getOrThrow()

    /**
     * Part of PelnetixService: the inspection attachment calls that fetch, upload,
     * update and delete attachments through the Pelnetix API.
     */

    override suspend fun fetchInspectionAttachments(inspectionIds: List<Int>): List<InspAttachment> {
        // An empty list returns early without a request.
        if (inspectionIds.isEmpty()) {
            warn("Fetching Inspection Attachments Request can't be performed with empty inspectionIds.")
            return emptyList()
        }
        try {
            val request =
                InspectionAttachmentsApiRequest(inspectionIds = inspectionIds)
            val response = pelnetixApi.attachments.inspectionAttachments(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching Inspection Attachments Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Fetching Inspection Attachments Request returned null value. Warning: ${response.warningMessages}")
            }
            // orEmpty turns a null value into an empty list.
            return response.value.orEmpty()
        } catch (e: Exception) {
            errorLog("Exception fetching Inspection Attachments services from pelnetix", e)
            throw e
        }
    }

    override suspend fun addInspectionAttachment(
        inspectionId: Int,
        questionId: Int?,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<InspAttachment> {
        return try {
            // listOfNotNull drops the question line when questionId is null. Example: inspection 7
            // without a question gives {"InspectionId": "7"}, and with question 3 a second line is
            // joined by ",\n".
            val dataAttributes = listOfNotNull(
                "\"InspectionId\": \"$inspectionId\"",
                questionId?.let { "\"InspQuestionId\": \"$it\"" }
            )
            val data = "{\n${dataAttributes.joinToString(",\n")}\n}"
            // A null token becomes the empty string.
            val token = pelnetixTokenRepository.getPelnetixToken().orEmpty()
            val sanitizedFilename = sanitizeFileName(fileName)
            val formData = MultiPartFormDataContent(
                formData {
                    // The named arguments data, token and the rest match the private helper with
                    // the same name, not this override, so this call appends the three form parts.
                    addInspectionAttachment(
                        data = data,
                        token = token,
                        fileBytes = fileBytes,
                        contentType = fileFormat,
                        filename = sanitizedFilename,
                        formData = this
                    )
                }
            )
            // The upload goes to the inspection attachment endpoint as multipart form data.
            val response = pelnetixApi.attachments.addInspectionAttachment(formData)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Uploading Inspection Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Unable to Upload Attachment to Inspection, returned with value null. Warning: ${response.warningMessages}")
            }
            response
        } catch (e: Throwable) {
            errorLog("error Uploading Inspection Attachment service from pelnetix", e)
            // After logging, the exception is thrown from inside apply, so every failure reaches
            // the caller.
            ApiResponse<InspAttachment>().apply {
                status = 1
                throw e
            }
        }
    }

    /**
     * Sends the ids, title and description by name. Failures are rethrown.
     */
    override suspend fun updateInspectionAttachment(
        attachmentId: Int,
        inspectionId: Int,
        title: String,
        description: String
    ): ApiResponse<InspAttachment> {
        return try {
            val request = UpdateInspectionAttachmentApiRequest(
                attachmentId = attachmentId,
                inspectionId = inspectionId,
                title = title,
                description = description
            )
            val response = pelnetixApi.attachments.updateInspectionAttachment(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating Inspection Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("Unable to Update Inspection Attachment, returned with value null. Warning: ${response.warningMessages}")
            }
            response
        } catch (e: Throwable) {
            errorLog("error Updating Inspection Attachment service from pelnetix", e)
            ApiResponse<InspAttachment>().apply {
                status = 1
                throw e
            }
        }
    }

    /**
     * A failed status or an exception yields a response with status 1 instead of an exception.
     */
    override suspend fun deleteInspectionAttachment(attachmentIds: List<Int>): ApiResponse<String> {
        return try {
            val request = DeleteInspectionAttachmentsApiRequest(attachmentIds = attachmentIds)
            val response =
                pelnetixApi.attachments.deleteInspectionAttachments(request = request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("Deleting Inspection Attachment has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            response
        } catch (e: Throwable) {
            errorLog("error Deleting Inspection Attachment service from pelnetix", e)
            ApiResponse<String>().apply {
                status = 1
            }
            // A failed delete hands back a fresh response with status 1
            ApiResponse<String>().apply { status = 1 }
        }
    }

    /**
     * Both catches only log, so every failure falls through to the empty list at the end.
     */
    override suspend fun fetchServiceRequestCallerInfo(requestIds: List<Int>): List<ServiceRequestCallerInfo> {
        if (requestIds.isEmpty()) {
            warn("Fetching Service Request Caller Info Request can't be performed with empty requestIds.")
            return emptyList()
        }
        try {
            val result = pelnetixApi.customerCallApi.fetchCallerInfos(
                com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest(requestIds)
            )

            try {
                // The inner try catches the ApiError thrown here. Neither it nor the outer catch
                // rethrows.
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching Service Request Caller Info Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                } else if (result.value == null) {
                    warn("Unable to fetch Service Request Caller Info, returned with value null. Warning: ${result.warningMessages}")
                }
                return result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Service Request Caller Info services from pelnetix", e)
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Caller Info services from pelnetix", e)
        }
        return emptyList()
    }

    /**
     * Returns the updated caller info, or a blank ServiceRequestCallerInfo on any failure or null
     * value.
     */
    override suspend fun updateServiceRequestCallerInfo(callerInfo: ServiceRequestCallerInfo): ServiceRequestCallerInfo {
        try {
            val result = pelnetixApi.customerCallApi.updateCallerInfo(callerInfo)

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating ServiceRequest Caller Info has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }

            return result.value ?: ServiceRequestCallerInfo()
        } catch (e: Throwable) {
            errorLog("error Updating ServiceRequest Caller Info service from pelnetix", e)
            val apiResponse = ApiResponse<ServiceRequestCallerInfo>()
            apiResponse.status = 1
            return ServiceRequestCallerInfo()
        }
    }

    /**
     * Same layout as the caller info fetch: an early return for no ids, and empty results on
     * failure.
     */
    override suspend fun fetchServiceRequestAttachments(requestIds: List<Int>): List<ServiceRequestAttachment> {
        if (requestIds.isEmpty()) {
            warn("Fetching WorkOrder Attachments Request can't be performed with empty workOrderIds.")
            return emptyList()
        }
        try {
            val result = pelnetixApi.attachments.requestAttachments(
                RequestAttachmentsApiRequest(requestIds)
            )

            try {
                if (result.status != SUCCESS_STATUS_CODE) {
                    errorLog("Fetching Service Request Attachments Request has failed. Error Code = ${result.errorMessages}")
                    throw ApiError(result.status, getErrorOrWarningMessages(result))
                } else if (result.value == null) {
                    warn("Unable to fetch Service Request Attachment, returned with value null. Warning: ${result.warningMessages}")
                }
                return result.value ?: emptyList()
            } catch (e: Exception) {
                errorLog("Exception fetching Service Request Attachments services from pelnetix", e)
            }
        } catch (e: Exception) {
            errorLog("Exception fetching Service Request Attachments services from pelnetix", e)
        }
        return emptyList()
    }

    /**
     * Every failure, including a non-zero status, returns a response with status 1 instead of
     * throwing.
     */
    override suspend fun addServiceRequestAttachments(
        requestId: Int,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String): ApiResponse<ServiceRequestAttachment> {
        try {

            val data =
                """
                {
                    "RequestId": "$requestId",
                }
             """.trimIndent()
            // A missing token becomes the empty string, as in the other uploads.
            val token = pelnetixTokenRepository.getPelnetixToken() ?: ""
            val sanitizedFilename = sanitizeFileName(fileName)
            val multiPart = MultiPartFormDataContent(
                formData {
                    append("data", data)
                    append("token", token)
                    append("file", fileBytes, Headers.build {
                        append(HttpHeaders.ContentType, fileFormat)
                        append(HttpHeaders.ContentDisposition, "filename=\"$sanitizedFilename\"")
                    })
                }
            )

            val result =
                pelnetixApi.attachments.addServiceRequestAttachment(multiPart)

            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Uploading ServiceRequest Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            } else if (result.value == null) {
                warn("Unable to Upload ServiceRequest Attachment, returned with value null. Warning: ${result.warningMessages}")
            }

            return result

        } catch (e: Throwable) {
            errorLog("error Uploading ServiceRequest Attachment service from pelnetix", e)
            val apiResponse = ApiResponse<ServiceRequestAttachment>()
            apiResponse.status = 1
            return apiResponse
        }
    }

    /**
     * Updates the title and description of a service request attachment.
     * Failures are logged and rethrown.
     */
    override suspend fun updateServiceRequestAttachment(
        attachmentId: Int,
        requestId: Int,
        title: String,
        description: String,
    ): ApiResponse<ServiceRequestAttachment> {
        // On a non-zero status the ApiError is thrown, logged in the catch and rethrown.
        return try {
            val result =
                pelnetixApi.attachments.updateServiceRequestAttachment(
                    UpdateServiceRequestAttachmentApiRequest(
                        attachmentId, requestId, title, description
                    )
                )
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Updating Service Request Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) warn("Unable to Update Service Request Attachment, returned with value null. Warning: ${result.warningMessages}")
            return result

        } catch (e: Throwable) {
            errorLog("error Updating Service Request Attachment service from pelnetix", e)
            ApiResponse<ServiceRequestAttachment>().apply { status = 1 }
            throw e
        }
    }

    /**
     * Fetches service request entities by service request ids.
     */
    override suspend fun fetchServiceRequestEntitiesByRequestIds(
        requestIds: List<Int>,
        getGisData: Boolean,
    ): List<ServiceRequestEntity> {

        // Only the request ids are sent to getEntities.
        return try {
            val result =
                pelnetixApi.serviceRequestEntitiesApi.getEntities(com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest(requestIds))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching ServiceRequest Entities By ServiceRequest Ids Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) warn("Fetching ServiceRequest Entities By ServiceRequest Ids Request returned null value. Warning: ${result.warningMessages}")
            return result.value ?: emptyList()

        } catch (e: Exception) {
            errorLog("error fetching ServiceRequest Entities By ServiceRequest Ids services from pelnetix", e)
            throw e
        }
    }

    /**
     * Deletes the given service request attachments.
     */
    override suspend fun deleteServiceRequestAttachments(attachmentIds: List<Int>): ApiResponse<String> {
        // Returns the server's response on success.
        return try {
            val result =
                pelnetixApi.attachments.deleteRequestAttachments(DeleteRequestAttachmentsApiRequest(attachmentIds))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Deleting ServiceRequest Attachment has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            return result

        } catch (e: Throwable) {
            errorLog("error Deleting ServiceRequest Attachment service from pelnetix", e)
            // Failures here, including the ApiError thrown above, never reach the caller: they are
            // logged and an ApiResponse with status 1 is returned in their place.
            ApiResponse<String>().apply { status = 1 }
        }
    }

    //region PLL

    override fun logout() {
        // Clears the stored token. Later uploads read it again through getPelnetixToken.
        pelnetixTokenRepository.clearToken()
    }

    /**
     * Adds a new address item for the case.
     *
     * Posts the request to the Pelnetix API.
     *
     *@param addAddress The data representing the address to add.
     *
     * @return A wrapped response containing either a successful result or an error from the API.
     */
    override suspend fun addCaseAddress(addAddress: CaseAddressAddApiRequest): ApiResponse<CaAddressItemBase> {
        // executeApiCall never throws: failures come back as a response with status 1.
        return executeApiCall("Add address") { pelnetixApi.caseAddress.add(addAddress) }
    }

    override suspend fun addCaseAttachment(
        caObjectId: Int,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<List<ViewDataUploadFilesResult>> {
        // CaObjectId is sent as a quoted string in the data part.
        val data = """
                {
                    "CaObjectId": "$caObjectId"
                }
            """.trimIndent()

        // StringUtils.getStringOrDefault replaces a null token with that helper's default.
        val token = StringUtils.getStringOrDefault(pelnetixTokenRepository.getPelnetixToken())
        val filename = fileName.sanitizeFileName()
        val multiPart = MultiPartFormDataContent(
            formData {
                // Six positional arguments select the private addCaseAttachment helper rather than
                // this four-parameter override.
                addCaseAttachment(data, token, fileBytes, fileFormat, filename, this)
            })
        // The upload runs through executeApiCall, so errors end up as status 1 instead of an
        // exception.
        return executeApiCall("Add case attachment") { addCaseAttachmentRequest(multiPart) }
    }

    /**
     * Implements the Pelnetix calls for case attachments, comments, case creation and business
     * labels, each going through pelnetixApi.
     */

    /**
     * add attachments to task.
     * @param caTaskId task id
     * @param caObjectId case object id
     * @param fileBytes file data
     * @param fileFormat file format
     * @param fileName name of the file
     */
    override suspend fun addCaseTaskAttachment(
        caTaskId: Int,
        caObjectId: Int,
        fileBytes: ByteArray,
        fileFormat: String,
        fileName: String
    ): ApiResponse<List<ViewDataUploadFilesResult>> {
        // Both ids are sent as quoted strings.
        val data = """
                {
                    "CaObjectId": "$caObjectId",
                    "CaTaskId": "$caTaskId"
                }
            """.trimIndent()

        // Token handling is the same as in addCaseAttachment.
        val token = StringUtils.getStringOrDefault(pelnetixTokenRepository.getPelnetixToken())
        val sanitizedFilename = fileName.sanitizeFileName()

        // The form parts are built inline here rather than through a helper, with the same data,
        // token and file layout.
        val multiPart = MultiPartFormDataContent(
            formData {
                append("data", data)
                append("token", token)
                append("file", fileBytes, Headers.build {
                    append(HttpHeaders.ContentType, fileFormat)
                    append(HttpHeaders.ContentDisposition, "filename=\"$sanitizedFilename\"")
                })
            }
        )

        // Logged under the description "Add case attachment", with the same never-throw contract.
        val result = executeApiCall("Add case attachment") {
                addCaseTaskAttachmentRequest(multiPart)
        }

        return result
    }

    /**
     * Sends the comment for one case object by named arguments.
     */
    override suspend fun addCaseComments(
        caObjectId: Long,
        commentText: String
    ): ApiResponse<CaObjectCommentsItemBase>{
        return executeApiCall("Add case comments") {
            pelnetixApi.caseObjectComments.add(request = CaseObjectCommentsAddApiRequest(
                caObjectId = caObjectId,
                commentText = commentText
            ))
        }
    }

    /**
     * Same pattern as addCaseComments, for a case task.
     */
    override suspend fun addCaseTaskComments(
        caTaskId: Long,
        commentText: String
    ): ApiResponse<CaTaskCommentsItemBase>{
        return executeApiCall("Add case task comments") {
            pelnetixApi.caseTaskComments.add(request = CaseTaskCommentsAddApiRequest(
                caTaskId = caTaskId,
                commentText = commentText
            ))
        }
    }

    /**
     * The request is passed unchanged.
     */
    override suspend fun createCase(request: CaseCreateApiRequest): ApiResponse<CaObjectItemBase> {
        return executeApiCall("Create case") {
            pelnetixApi.case.create(request = request)
        }
    }

    /**
     * Uses executeBaseApiCall because the delete returns a BaseApiResponse with no typed value.
     */
    override suspend fun deleteCaseAttachment(
        caRelDocId: Long
    ): BaseApiResponse {
        return executeBaseApiCall("Fetch case attachments") {
            pelnetixApi.caseRelDocs.delete(request = CaseRelDocsDeleteApiRequest(
                    caRelDocId = caRelDocId
            ))
        }
    }

    /**
     * Same HTTP OK check as downloadPelnetixAttachmentFile. Any failure falls through to the null
     * return.
     */
    override suspend fun downloadCaseAttachmentFile(
        caRelDocsId: Long
    ): ByteReadChannel? {
        try {
            val response = pelnetixApi.caseRelDocs.download(
                request = CaseRelDocsDownloadApiRequest(caRelDocsId = caRelDocsId)
            ).execute()

            // Compares the HTTP status, not an API status field.
            if (response.status != HttpStatusCode.OK) {
                errorLog("Download Attachment File has failed. Error Code = ${response.status}")
                throw ApiError(response.status.value, "Downloading Attachment File has failed with status code ${response.status.value}")
            }
            println("Download Attachments - ContentLength ${response.contentLength()} ")
            return response.body<ByteReadChannel>()
        }catch (e: Exception){
            errorLog("error Download Attachment File service from pelnetix", e)
        }
        return null
    }

    /**
     * Returns the label tree from the businessCaseLabel API.
     */
    override suspend fun fetchBusinessCaseLabels(): ApiResponse<List<BusinessCaseLabelItemBase>> {
        return executeApiCall("Fetch business labels") {
            pelnetixApi.businessCaseLabel.labelTree()
            }
    }

    /**
     * Each fetch wraps one Pelnetix API call in executeApiCall, and its description string labels
     * that call. The id lists are passed to the request unchanged.
     */

    override suspend fun fetchCaseAttachments(caObjectIds: List<Long>): ApiResponse<List<ViewDataUploadFilesResult>> {
        // The object ids are forwarded unchanged inside the request.
        return executeApiCall(
            description = "Fetch case attachments"
        ) {
            pelnetixApi.caseRelDocs.byCaObjectIds(
                caseRelDocsByCaObjectIdsApiRequest = CaseRelDocsByCaObjectIdsApiRequest(
                    caObjectIds = caObjectIds
                )
            )
        }
    }

    /**
     * Case addresses for the given case objects.
     */
    override suspend fun fetchCaseAddress(caObjectIds: List<Long>): ApiResponse<List<CaAddressItemBase>> {
        return executeApiCall(
            description = "Fetch case address"
        ) {
            pelnetixApi.caseAddress.byCaObjectIds(
                byCaObjectIdsApiRequest = CaseAddressByCaObjectIdsApiRequest(
                    caObjectIds = caObjectIds
                )
            )
        }
    }

    /**
     * Comments on the case objects, not on tasks.
     */
    override suspend fun fetchCaseComments(caObjectIds: List<Long>): ApiResponse<List<CaseCommentRecord>> {
        return executeApiCall(
            description = "Fetch case comments"
        ) {
            pelnetixApi.caseObjectComments.byCaObjectIds(
                byCaObjectIdsApiRequest = CaseObjectCommentsByCaObjectIdsApiRequest(
                    caObjectIds = caObjectIds
                )
            )
        }
    }

    /**
     * Corrections are keyed by task ids.
     */
    override suspend fun fetchCaseCorrections(caTaskIds: List<Long>): ApiResponse<List<CaCorrectionsItemBase>> {
        return executeApiCall(
            description = "Fetch Case Corrections"
        ) {
            pelnetixApi.caseCorrections.byCaTaskIds(
                byCaTaskIdsApiRequest = CaseCorrectionsByCaTaskIdsApiRequest(
                    caTaskIds = caTaskIds
                )
            )
        }
    }

    /**
     * Statuses for each correction id.
     */
    override suspend fun fetchCaseCorrStatus(caCorrectionsIds: List<Long>): ApiResponse<List<CaCorrStatusItemBase>> {
        return executeApiCall(
            description = "Fetch Case CorrStatus"
        ) {
            pelnetixApi.caseCorrStatus.byCaCorrectionsIds(
                byCaCorrectionsIdsApiRequest = CaseCorrStatusByCaCorrectionsIdsApiRequest(
                    caCorrectionsIds = caCorrectionsIds
                )
            )
        }
    }

    /**
     * Lists active or open cases assigned to the current user, sorted by CaObjectId.
     */
    override suspend fun fetchCaseDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> {
        return executeApiCall(
            description = "Fetch my cases"
        ) {
            // The three id fields requested back in each row are the same as in the task and
            // violation queries.
            val responseFields: HashMap<String, Boolean> = hashMapOf<String, Boolean>()

            with(responseFields) {
                put("CaObjectId", true)
                put("CaTaskId", true)
                put("CaViolationId", true)
            }

            pelnetixApi.query.query(
                queryApiRequest = CaseQueryApiRequest(
                    filter = "CaseObject(AssignedToUserId = CurrentUserId() AND CaseStatus IN ('ACTIVE','OPEN'))",
                    sort = "CaObjectId",
                    responseFields = responseFields
                )
            )
        }
    }

    /**
     * Open tasks for the current user: the 25 newest by CaTaskId, in descending order.
     */
    override suspend fun fetchCaseTaskDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> {
        return executeApiCall(
            description = "Fetch my case tasks"
        ) {
            val responseFields: HashMap<String, Boolean> = hashMapOf<String, Boolean>()

            with(responseFields) {
                put("CaObjectId", true)
                put("CaTaskId", true)
                put("CaViolationId", true)
            }

            pelnetixApi.query.query(
                queryApiRequest = CaseTaskQueryApiRequest(
                    filter = "CaseTask(ResponsibleUserId = CurrentUserId() AND IsTaskAvailable = True)",
                    sort = "CaTaskId",
                    orderDesc = true,
                    count = 25,
                    responseFields = responseFields
                )
            )
        }
    }

    /**
     * Violations issued by the current user with no completing user (0 or NULL), the newest 25.
     */
    override suspend fun fetchCaseViolationDefaultQueryResponse(): ApiResponse<QueryResult<CaseQueryResult>> {
        return executeApiCall(
            description = "Fetch my case violations"
        ) {
            val responseFields: HashMap<String, Boolean> = hashMapOf<String, Boolean>()

            with(responseFields) {
                put("CaObjectId", true)
                put("CaTaskId", true)
                put("CaViolationId", true)
            }

            pelnetixApi.query.query(
                queryApiRequest = CaseViolationQueryApiRequest(
                    filter = "CaseViolations(IssuedByUserId = CurrentUserId() AND (CompletedByUserId = 0 OR CompletedByUserId = NULL))",
                    sort = "CaViolationId",
                    orderDesc = true,
                    count = 25,
                    responseFields = responseFields
                )
            )
        }
    }


    /**
     * One-line wrappers follow, each handing a single request to executeApiCall.
     */
    override suspend fun fetchCaseObjects(caObjectIds: List<Long>): ApiResponse<List<CaObjectItemBase>> =
        executeApiCall("Fetch cases") {
            pelnetixApi.caseObject.byIds(CaseObjectByIdsApiRequest(caObjectIds))
        }

    override suspend fun fetchCaseInspectionRequest(caObjectIds: List<Long>): ApiResponse<List<CaInspectionRequestItemBase>> =
        executeApiCall("Fetch case inspection requests") {
            pelnetixApi.caseInspectionRequest.byCaObjectIds(CaseInspectionRequestByCaObjectIdsApiRequest(caObjectIds))
        }

    /**
     * Takes no arguments and returns every case status.
     */
    override suspend fun fetchCaseStatus(): ApiResponse<List<CaseStatusItem>> =
        executeApiCall("Fetch case statuses") {
            pelnetixApi.caseStatus.getList()
        }

    override suspend fun fetchCaseTaskComments(caTaskIds: List<Long>): ApiResponse<List<CaTaskCommentsItemBase>> =
        executeApiCall("Fetch case comments") {
            pelnetixApi.caseTaskComments.byCaTaskIds(CaseTaskCommentsByCaTaskIdsApiRequest(caTaskIds))
        }

    override suspend fun fetchCaseTasks(caTaskIds: List<Long>): ApiResponse<List<CaTaskItem>> =
        executeApiCall("Fetch case tasks") {
            pelnetixApi.caseTask.byIds(CaseTaskByIdsApiRequest(caTaskIds))
        }

    override suspend fun fetchCaseTaskResults(caTaskIds: List<Long>): ApiResponse<List<CaTaskResultsItem>> =
        executeApiCall("Fetch case task results") {
            pelnetixApi.caseTaskResults.byCaTaskIds(CaseTaskResultsByCaTaskIdsApiRequest(caTaskIds))
        }

    override suspend fun fetchCaseType(): ApiResponse<List<CaseTypeItemBase>> =
        executeApiCall("Fetch case type") {
            pelnetixApi.caseType.getList()
        }

    /**
     * Runs a saved case query by id, asking for the same three id fields as the default queries.
     */
    override suspend fun fetchCaseUserQueryResponse(queryId: Int):
            ApiResponse<QueryResult<CaseUserQueryResult>> =
        executeApiCall("Fetch case user query response") {
            val responseFields = HashMap<String, Boolean>()
            responseFields["CaObjectId"] = true
            responseFields["CaTaskId"] = true
            responseFields["CaViolationId"] = true

            pelnetixApi.query.queryRunById(
                CaseUserQueryByIdApiRequest(
                    queryId,
                    responseFields
                )
            )
        }

    override suspend fun fetchCaseViolations(caViolationIds: List<Long>): ApiResponse<List<CaViolationsItem>> =
        executeApiCall("Fetch case violations") {
            pelnetixApi.caseViolations.byIds(CaseViolationsByIdsApiRequest(caViolationIds))
        }

    // API for fetching reference lists and for updating cases, objects, tasks,
    // violations and corrections. It uses these members declared elsewhere in the class:

    override suspend fun fetchDefaultItemList(busCaseIds: List<Long>): ApiResponse<List<CaseData>> =
        executeApiCall("Fetch default item") {
            pelnetixApi.case.getDefaultItemsList(
                CaseGetDefaultItemsListApiRequest(busCaseIds)
            )
        }

    override suspend fun fetchSubType(): ApiResponse<List<SubTypeItemBase>> =
        executeApiCall("Fetch sub type") {
            pelnetixApi.subType.getList()
        }

    /**
     * Returns the case user list.
     */
    override suspend fun fetchUserItem(): ApiResponse<List<UserItem>> =
        executeApiCall("Fetch user item") {
            pelnetixApi.caseUser.getUsers()
        }

    override suspend fun fetchViolationTypes(): ApiResponse<List<CaViolationsItem>> =
        executeApiCall("Fetch violations types") {
            pelnetixApi.violationsApi.all()
        }

    /**
     * Updates one violation.
     */
    override suspend fun updateCaseViolation(updateRequest: CaseViolationsUpdateApiRequest): ApiResponse<CaViolationsItem> =
        executeApiCall("Update case violation") {
            pelnetixApi.caseViolations.update(updateRequest)
        }

    /**
     * Updates a case object.
     */
    override suspend fun updateCase(request: CaseObjectUpdateApiRequest): ApiResponse<CaObjectItemBase> = executeApiCall("Update case") {
        pelnetixApi.caseObject.update(request)
    }

    /**
     * Moves a case object and returns its new point.
     */
    override suspend fun updateCaseCoordinates(request: CaseObjectMoveApiRequest): ApiResponse<GISPoint> = executeApiCall("Update case coordinates") {
        pelnetixApi.caseObject.move(request)
    }

    /**
     * Updates a correction. The log description reads "Update case Task".
     */
    override suspend fun updateCaseCorrection(caseCorrection: CaseCorrectionsUpdateApiRequest): ApiResponse<CaCorrectionsItemBase> = executeApiCall("Update case Task") {
        pelnetixApi.caseCorrections.update(caseCorrection)
    }

    override suspend fun updateCaseTask(caseTask: CaseTaskUpdateApiRequest): ApiResponse<CaTaskItem> =
        executeApiCall("Update case Task") {
            pelnetixApi.caseTask.update(caseTask)
        }

    /**
     * Sets a task result through the caseTask API's setResult.
     */
    override suspend fun updateCaseTaskResult(updateRequest: CaseTaskSetResultApiRequest): ApiResponse<CaTaskItem> =
        executeApiCall("Update case results") {
            pelnetixApi.caseTask.setResult(updateRequest)
        }

    // the wrappers that run Pelnetix API calls and log their failures, the message text helper,
    // and the form-part helpers for attachments.

    // Builds the API client for the current base URL; the mapping key itself is not used.
    private fun createPelnetixApi(key: ServiceMappingKey): PelnetixApiUtil =
        PelnetixApiUtil(ApiConfiguration(baseUrl), pelnetixTokenRepository)

    /**
     * runCatching catches any Throwable, so this never throws. A non-zero status is only logged
     * and the response is returned as is.
     */
    private suspend fun executeBaseApiCall(
        description: String,
        method: suspend () -> BaseApiResponse
    ): BaseApiResponse = runCatching {
        val response = method()
        if (response.status != SUCCESS_STATUS_CODE) {
            errorLog("$description failed\n${getErrorOrWarningMessages(response)}")
        }
        response
    }.getOrElse { e ->
        errorLog("$description error", e)
        // The fallback is a fresh BaseApiResponse with status 1.
        BaseApiResponse().also { it.status = 1 }
    }

    /**
     * The generic counterpart for typed responses. A non-zero status is logged, and a status-0
     * reply with a null value gets a warning.
     */
    private suspend fun <TResponse> executeApiCall(
        description: String,
        method: suspend () -> ApiResponse<TResponse>
    ): ApiResponse<TResponse> = runCatching {
        val response = method()
        if (response.status != SUCCESS_STATUS_CODE) {
            errorLog("$description failed\n${getErrorOrWarningMessages(response)}")
        } else if (response.value == null) {
            warn("$description had an unexpected null value\n${getErrorOrWarningMessages(response)}")
        }
        response
    }.getOrElse { e ->
        errorLog("$description error", e)
        // Any thrown exception becomes a response with status 1 and no value.
        ApiResponse<TResponse>().also { it.status = 1 }
    }

    /**
     * Example: errors ["A","B"] give "A\nB", and no errors with warnings ["W"] give "W". An empty
     * error list joins to "", so the warnings are used, and with neither list the result is null.
     */
    private fun getErrorOrWarningMessages(result: BaseApiResponse): String? {
        var messages = result.errorMessages?.map { it.displayText }?.joinToString(separator = "\n")
        if (messages.isNullOrEmpty()) {
            messages = result.warningMessages?.map { it.displayText }?.joinToString(separator = "\n")
        }
        return messages
    }

    /**
     * Appends the data, token and file parts with the file's content type and filename headers.
     * The four helpers below produce the same layout.
     */
    private fun addWorkOrderAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    /**
     * Called from addInspectionAttachment with named arguments.
     */
    private fun addInspectionAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    /**
     * Same three-part layout, for service request uploads.
     */
    private fun addServiceRequestAttachments(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    /**
     * Called by addCaseAttachment with positional arguments.
     */
    private fun addCaseAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    /**
     * Same layout, for case task uploads.
     */
    private fun addCaseTaskAttachment(
        data: String, token: String, fileBytes: ByteArray,
        contentType: String, filename: String, formData: FormBuilder
    ) {
        with(formData) {
            append("data", data)
            append("token", token)
            append("file", fileBytes, Headers.build {
                append(HttpHeaders.ContentType, contentType)
                append(HttpHeaders.ContentDisposition, "filename=\"$filename\"")
            })
        }
    }

    /**
     * Adds a comment to a correction.
     */
    override suspend fun addCaseCorrectionComment(request: CaseCorrectionsAddCaCorrCommentApiRequest): ApiResponse<CaCorrCommentsItem> =
        executeApiCall("Add case Task correction comment") {
            pelnetixApi.caseCorrections.addCaCorrComment(request)
        }

    /**
     * Passes the add request on unchanged.
     */
    override suspend fun addCaseViolation(caseViolation: CaseViolationsAddApiRequest): ApiResponse<CaViolationsItem> =
        executeApiCall("Create case violation") {
            val request = caseViolation
            pelnetixApi.caseViolations.add(request)
        }

    /**
     * Creates a child case.
     */
    override suspend fun createCaseChild(request: CaseCreateChildApiRequest): ApiResponse<CaObjectItemBase> = executeApiCall("Create case child") {
        pelnetixApi.case.createChild(request)
    }

    override suspend fun createCaseFromServiceRequest(request: CaseObjectCreateCaseFromServiceRequestApiRequest): ApiResponse<CaObjectItemBase> = executeApiCall("Create case from service request") {
        pelnetixApi.caseObject.createCaseFromServiceRequest(request)
    }

    override suspend fun createCaseFromWorkOrder(request: CaseCreateFromWorkOrderApiRequest): ApiResponse<CaObjectItemBase> = executeApiCall("Create case from workOrder") {
        pelnetixApi.case.createFromWorkOrder(request)
    }

    /**
     * Returns the executeApiCall response. Failures arrive as status 1, not as null.
     */
    override suspend fun createInspectionFromCase(request: InspectionCreateFromCaseApiRequest): ApiResponse<InspectionBase>? {
        val result = executeApiCall("Create inspection from case") {
            pelnetixApi.inspection.createFromCase(request)
        }

        return result
    }

    /**
     * Creates a work order from a case through executeApiCall.
     */
    override suspend fun createWorkOrderFromCase(
        request: WorkOrderCreateFromCaseApiRequest,
    ): ApiResponse<List<WorkOrderBase>>? {

        return executeApiCall("Create workOrder from case") {
            pelnetixApi.workOrder.createFromCase(request)
        }
    }

    /**
     * Filters comments by CA_CORRECTIONS_ID equal to the id, sent as a string.
     */
    override suspend fun fetchCaseCorrectionComments(caCorrectionId: Long): ApiResponse<List<CaCorrCommentsItem>> =
        executeApiCall("Fetch Case Corrections") {
            pelnetixApi.caseCorrections.getCaCorrComments(
                CaseCorrectionsGetCaCorrCommentsApiRequest(
                    listOf(
                        FilterCondition(
                            "CA_CORRECTIONS_ID",
                            FilterOperator.EqualTo.operator,
                            caCorrectionId.toString()
                        )
                    )
                )
            )
        }

    /**
     * Validation groups for inspection templates, keyed by Int. Failures are rethrown after
     * logging.
     */
    override suspend fun fetchFieldValidationsForInspectionTemplates(inspectionTemplateIds: List<Int>): Map<Int, List<ActivityFieldValidationConfiguration>> {
        return try {
            val request = InspectionFieldValidationConfigurationRequest(inspectionTemplateIds)
            val response =
                pelnetixApi.fieldValidationConfigurationApi.inspectionTemplatesValidationGroups(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("INSP FieldValidation Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("INSP FieldValidation Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog("Exception fetching Field Validations For Inspection Templates services from maintain", e)
            throw e
        }
    }

    /**
     * The same contract for work order templates.
     */
    override suspend fun fetchFieldValidationsForWorkOrderTemplates(workOrderTemplateIds: List<Int>): Map<Int, List<ActivityFieldValidationConfiguration>> {
        return try {
            val request = WorkOrderFieldValidationConfigurationRequest(workOrderTemplateIds)
            val response =
                pelnetixApi.fieldValidationConfigurationApi.workOrderTemplatesValidationGroups(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("WO FieldValidation Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("WO FieldValidation Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog("Exception fetching Field Validations For Work Order Templates services from maintain", e)
            throw e
        }
    }

    /**
     * The same contract for service request templates.
     */
    override suspend fun fetchFieldValidationsForServiceRequestTemplates(serviceRequestTemplateIds: List<Int>): Map<Int, List<ActivityFieldValidationConfiguration>> {
        return try {
            val request = ServiceRequestFieldValidationConfigurationRequest(serviceRequestTemplateIds)
            val response =
                pelnetixApi.fieldValidationConfigurationApi.serviceRequestTemplatesValidationGroups(request)
            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("SR FieldValidation Request has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("SR FieldValidation Request returned null value. Warning: ${response.warningMessages}")
            }
            response.value ?: emptyMap()
        } catch (e: Exception) {
            errorLog("Exception fetching Field Validations For Service Request Templates services from maintain", e)
            throw e
        }
    }

    /**
     * Looks up links by activity id and type. Failures are rethrown.
     */
    override suspend fun fetchActivityLinksByIds(activityIds: List<String>,activityType : ActivityLinkActivityType) : List<ActivityLink> {
        try {
            val activityLinksApi = pelnetixApi.activityLink
            val activityLinksRequest = ByActivityIdsApiRequest(activityIds, activityType)
            val activityLinksResponse: ApiResponse<List<ActivityLink>> = activityLinksApi.byActivityIds(activityLinksRequest)
            if (activityLinksResponse.status != SUCCESS_STATUS_CODE) {
                errorLog("Fetching ActivityLinks Request has failed for activityIds - $activityIds and activityType - $activityType . Error Code = ${activityLinksResponse.errorMessages}")
                throw ApiError(activityLinksResponse.status,getErrorOrWarningMessages(activityLinksResponse))
            } else if (activityLinksResponse.value == null) {
                warn("Fetching ActivityLinks Request returned null value. Warning: ${activityLinksResponse.warningMessages}")
            }
            return activityLinksResponse.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching ActivityLinks services from pelnetix", e)
            throw e
        }
    }

    /**
     * Runs on Dispatchers.IO and returns the status, which is 0 on success. Failures are rethrown.
     */
    override suspend fun unlinkActivities(activityLinkId: Long): Int {
        return withContext(Dispatchers.IO) {
            try {
                val activityLinksApi = pelnetixApi.activityLink
                val remove = LinkToRemove(activityLinkId)
                val activityLinksResponse: ApiResponse<*> = activityLinksApi.delete(remove)
                if (activityLinksResponse.status != SUCCESS_STATUS_CODE) {
                    errorLog("Delete ActivityLinks Request has failed for activityLinkId ${activityLinkId} . Error Code = ${activityLinksResponse.status} Message ${activityLinksResponse.message}")
                    throw ApiError(activityLinksResponse.status,getErrorOrWarningMessages(activityLinksResponse))
                } else if (activityLinksResponse.value == null) {
                    warn("Delete ActivityLinks Request returned null value. Warning: ${activityLinksResponse.warningMessages}")
                }
                return@withContext activityLinksResponse.status
            } catch (e: Exception) {
                errorLog("Exception Delete ActivityLinks services from pelnetix", e)
                throw e
            }
        }
    }

    /**
     * Returns 0 on success and 1 on any failure, including a non-zero status.
     */
    override suspend fun removeInspectionEntity(inspectionIds: List<Int>): Int {
        return try {
            val response =
                pelnetixApi.inspection
                    .removeEntity(payload = RemoveInspectionEntityPayload(ids = inspectionIds))

            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("removeEntity INSP has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("removeEntity INSP, returned null. Warning: ${response.warningMessages}")
            }
            response.status
        } catch (e: Exception) {
            errorLog("removeEntity INSP error ${e.message}",e)
            1
        }
    }

    /**
     * The same 0-or-1 contract for work order entities.
     */
    override suspend fun removeWorkOrderEntity(payload: RemoveWorkOrderEntityPayload): Int {
        return try {
            val response =
                pelnetixApi.workOrder
                    .removeEntities(payload = payload)

            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("removeEntity WO has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("removeEntity WO, returned null. Warning: ${response.warningMessages}")
            }
            response.status
        } catch (e: Exception) {
            errorLog("removeEntity WO error ${e.message}",e)
            1
        }
    }

    /**
     * The same 0-or-1 contract for service request entities.
     */
    override suspend fun removeServiceRequestEntity(payload: RemoveServiceRequestEntityPayload): Int {
        return try {
            val response =
                pelnetixApi.serviceRequest
                    .removeEntities(payload = payload)

            if (response.status != SUCCESS_STATUS_CODE) {
                errorLog("removeEntity SR has failed. Error Code = ${response.errorMessages}")
                throw ApiError(response.status, getErrorOrWarningMessages(response))
            }
            if (response.value == null) {
                warn("removeEntity SR, returned null. Warning: ${response.warningMessages}")
            }
            response.status
        } catch (e: Exception) {
            errorLog("removeEntity SR error ${e.message}",e)
            1
        }
    }

    /**
     * Returns the cost codes for the caller's request, and the request is included in the failure
     * log.
     */
    override suspend fun fetchCostCodes(request: CostCodesApiRequest): List<CostCode> {
        try {
            val result = pelnetixApi.laborCost.costCodes(request)
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Cost Codes Request has failed for request $request. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Cost Codes Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Cost Codes services from pelnetix", e)
            throw e
        }
    }

    /**
     * JobCodesApiRequest is built with a single true argument. Failures are rethrown.
     */
    override suspend fun fetchJobCodes(): List<JobCode> {
        try {
            val result = pelnetixApi.laborCost.jobCodes(JobCodesApiRequest(true))
            if (result.status != SUCCESS_STATUS_CODE) {
                errorLog("Job Codes Request has failed. Error Code = ${result.errorMessages}")
                throw ApiError(result.status, getErrorOrWarningMessages(result))
            }
            if (result.value == null) {
                warn("Job Codes Request returned null value. Warning: ${result.warningMessages}")
            }
            return result.value ?: emptyList()
        } catch (e: Exception) {
            errorLog("Exception fetching Job Codes services from pelnetix", e)
            throw e
        }
    }

    /**
     * Makes one costCodes call per employee, one after another, and does not check the status. A
     * null value becomes an empty list. Example: [3,3,5] makes three calls but gives two keys, and
     * the later result for 3 is the one kept.
     */
    override suspend fun fetchCostCodesForEmployeeBatchWithTemporaryClient(employeeSids: List<Int>): Map<Int, List<CostCode>> {
        // Throws ClassCastException when pelnetixApi is not a PelnetixApiUtil.
        val util = pelnetixApi as PelnetixApiUtil
        // Fetches the cost codes of each employee on a temporary labor cost client
        return util.withTemporaryLaborCostApi { laborCostApi ->
            employeeSids.associateWith { employeeSid ->
                laborCostApi.costCodes(CostCodesApiRequest(employeeSids = listOf(employeeSid))).value ?: emptyList()
            }
        }
    }
}
