// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.services.ams):
// the asset management services (work orders, inspections, service requests, templates, crews,
// costs, tasks, entities and storerooms).
package com.welvavex.kmp.pelnetix.api.services.ams

import com.welvavex.kmp.pelnetix.api.ApiConfiguration
import com.welvavex.kmp.pelnetix.api.ApiResponse
import com.welvavex.kmp.pelnetix.api.models.CWFieldBase
import com.welvavex.kmp.pelnetix.api.models.CategoryCustField
import com.welvavex.kmp.pelnetix.api.models.CodeDesc
import com.welvavex.kmp.pelnetix.api.models.CustFieldCategoryBase
import com.welvavex.kmp.pelnetix.api.models.GISPoint
import com.welvavex.kmp.pelnetix.api.models.InspTempEntityBase
import com.welvavex.kmp.pelnetix.api.models.InspTemplateBase
import com.welvavex.kmp.pelnetix.api.models.InspectionBase
import com.welvavex.kmp.pelnetix.api.models.PostWorkorderTask
import com.welvavex.kmp.pelnetix.api.models.ProblemLeafBase
import com.welvavex.kmp.pelnetix.api.models.ProblemNode
import com.welvavex.kmp.pelnetix.api.models.ProjectNameDescription
import com.welvavex.kmp.pelnetix.api.models.ReqCustField
import com.welvavex.kmp.pelnetix.api.models.RequestBase
import com.welvavex.kmp.pelnetix.api.models.WOTask
import com.welvavex.kmp.pelnetix.api.models.WorkOrderBase
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskCodes
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTaskTemplate
import com.welvavex.kmp.pelnetix.api.models.WorkOrderTemplateTask
import com.welvavex.kmp.pelnetix.api.models.contractor.ContractorBase
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddInspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.CostCode
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.InspectionLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.JobCode
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.AddRequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.costs.request.RequestEquipmentCost
import com.welvavex.kmp.pelnetix.api.models.crew.ByEmployeeApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.CrewBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeeBase
import com.welvavex.kmp.pelnetix.api.models.crew.EmployeesApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.EquipmentBase
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.MaterialBase
import com.welvavex.kmp.pelnetix.api.models.entity.AssetAlias
import com.welvavex.kmp.pelnetix.api.models.entity.Configuration
import com.welvavex.kmp.pelnetix.api.models.entity.EntityConfiguration
import com.welvavex.kmp.pelnetix.api.models.entity.PWEntity
import com.welvavex.kmp.pelnetix.api.models.entity.PWModule
import com.welvavex.kmp.pelnetix.api.models.entity.PwEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.entity.TypesApiRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ActivityFieldValidationConfiguration
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.InspectionFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.ServiceRequestFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.fieldvalidation.WorkOrderFieldValidationConfigurationRequest
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.form.template.InspTemplateQA
import com.welvavex.kmp.pelnetix.api.models.inspection.AddEntityApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.AnswersApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromInspection
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromServiceRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.CreateInspectionFromWorkOrder
import com.welvavex.kmp.pelnetix.api.models.inspection.InspectionCreateFromCaseApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.MoveInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.QuestionsApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.RemoveInspectionEntityPayload
import com.welvavex.kmp.pelnetix.api.models.inspection.UpdateInspection
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.EntityTypesApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.QAApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.CostCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.JobCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.RequestCostsByRequestsApiRequest
import com.welvavex.kmp.pelnetix.api.models.projects.QuickViewApiRequest
import com.welvavex.kmp.pelnetix.api.models.relates.ByTableName
import com.welvavex.kmp.pelnetix.api.models.relates.RelEmpToField
import com.welvavex.kmp.pelnetix.api.models.servicerequest.MoveServiceRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.RemoveServiceRequestEntityPayload
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ServiceRequestCallerInfo
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.CreateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.ProblemNodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.create.UpdateServiceRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.entities.ServiceRequestEntity
import com.welvavex.kmp.pelnetix.api.models.storeroom.StockApiRequest
import com.welvavex.kmp.pelnetix.api.models.storeroom.StoreroomsApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.AddTasksApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.ByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.ByWorkOrderTemplateApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TaskCodesApiRequest
import com.welvavex.kmp.pelnetix.api.models.universalcustomfield.ByTypeApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.InstructionsByWorkOrderIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.MoveWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.RemoveWorkOrderEntityPayload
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
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntities
import com.welvavex.kmp.pelnetix.api.models.workorder.entities.WorkOrderEntity
import com.welvavex.kmp.pelnetix.api.models.workorder.storeroom.StorermStock
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateName
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.TemplateNamesApiRequest
import com.welvavex.kmp.pelnetix.api.services.BaseApi
import com.welvavex.kmp.pelnetix.api.services.general.TokenProvider
import io.ktor.client.HttpClient
import com.welvavex.kmp.pelnetix.api.models.categoryCustomField.ByIdsApiRequest as CategoryCustomFieldByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.crew.ByIdsApiRequest as CrewByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.employee.ByIdsApiRequest as EmployeeByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipment.ByIdsApiRequest as EquipmentByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteInspectionCostsApiRequest as EquipmentDeleteInspectionCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteRequestCostsApiRequest as EquipmentDeleteRequestCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteWorkOrderCostsApiRequest as EquipmentDeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.InspectionCostsByInspectionApiRequest as EquipmentInspectionCostsByInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.RequestCostsByRequestApiRequest as EquipmentRequestCostsByRequestApiRequest
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.WorkOrderCostsByWorkOrderApiRequest as EquipmentWorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.ByIdsApiRequest as InspectionByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspectiontemplate.TemplatesApiRequest as InspectionTemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteInspectionCostsApiRequest as LaborDeleteInspectionCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteRequestCostsApiRequest as LaborDeleteRequestCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteWorkOrderCostsApiRequest as LaborDeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.InspectionCostsByInspectionApiRequest as LaborInspectionCostsByInspectionApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.WorkOrderCostsByWorkOrderApiRequest as LaborWorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.material.ByIdsApiRequest as MaterialByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.materialcost.DeleteWorkOrderCostsApiRequest as MaterialDeleteWorkOrderCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.materialcost.WorkOrderCostsByWorkOrderApiRequest as MaterialWorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.AddEntitiesApiRequest as RequestAddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.ByIdsApiRequest as RequestByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.CustomFieldCategoriesApiRequest as RequestCustomFieldCategoriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequest.CustomFieldsApiRequest as RequestCustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.ByIdsApiRequest as RequestTemplateByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.servicerequesttemplate.TemplatesApiRequest as RequestTemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.tasks.TemplatesApiRequest as TaskTemplatesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.AddEntitiesApiRequest as WorkOrderAddEntitiesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.ByIdsApiRequest as WorkOrderByIdsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldCategoriesApiRequest as WorkOrderCustomFieldCategoriesApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldsApiRequest as WorkOrderCustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.ByIdsApiRequest as WorkOrderTemplateByIdsApiRequest

class WorkOrderApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/WorkOrder") {
    suspend fun byIds(request: WorkOrderByIdsApiRequest): ApiResponse<List<WorkOrderBase>> = call("ByIds", request)
    suspend fun statuses(): ApiResponse<List<CodeDesc>> = call("Statuses")
    suspend fun priorities(): ApiResponse<List<CodeDesc>> = call("Priorities")
    suspend fun instructionsByWorkOrderIds(request: InstructionsByWorkOrderIdsApiRequest): ApiResponse<Map<String, String>> = call("InstructionsByWorkOrderIds", request)
    suspend fun customFieldCategories(request: WorkOrderCustomFieldCategoriesApiRequest): ApiResponse<List<CustFieldCategoryBase>> = call("CustomFieldCategories", request)
    suspend fun customFields(request: WorkOrderCustomFieldsApiRequest): ApiResponse<Map<String, List<WOCustField>>> = call("CustomFields", request)
    suspend fun entities(request: WorkOrderEntities): ApiResponse<List<WorkOrderEntity>> = call("Entities", request)
    suspend fun create(request: CreateWorkOrder): ApiResponse<List<WorkOrderBase>> = call("Create", request)
    suspend fun createFromCase(request: WorkOrderCreateFromCaseApiRequest): ApiResponse<List<WorkOrderBase>> = call("CreateFromCase", request)
    suspend fun createFromInspection(request: CreateWOFromInspection): ApiResponse<List<WorkOrderBase>> = call("CreateFromInspection", request)
    suspend fun createFromParent(request: CreateWOFromWorkOrder): ApiResponse<List<WorkOrderBase>> = call("CreateFromParent", request)
    suspend fun createFromServiceRequest(request: CreateWOFromServiceRequest): ApiResponse<List<WorkOrderBase>> = call("CreateFromServiceRequest", request)
    suspend fun update(request: UpdateWorkOrder): ApiResponse<WorkOrderBase> = call("Update", request)
    suspend fun move(request: MoveWorkOrderApiRequest): ApiResponse<GISPoint> = call("Move", request)
    suspend fun addEntities(request: WorkOrderAddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>> = call("AddEntities", request)
    suspend fun updateEntity(request: UpdateWorkOrderEntity): ApiResponse<WorkOrderEntity> = call("UpdateEntity", request)
    suspend fun removeEntities(payload: PostWorkOrderEntity): ApiResponse<List<String>> = call("RemoveEntities", payload)
    suspend fun removeEntities(payload: RemoveWorkOrderEntityPayload): ApiResponse<List<String>> = call("RemoveEntities", payload)
    suspend fun fetchContracts(): ApiResponse<List<ContractBase>> = call("Contracts")
}

class WorkOrderTemplateApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/WorkOrderTemplate") {
    suspend fun byIds(request: WorkOrderTemplateByIdsApiRequest): ApiResponse<List<WOTemplateBase>> = call("ByIds", request)
    suspend fun templateNames(request: TemplateNamesApiRequest): ApiResponse<List<WOTemplateName>> = call("TemplateNames", request)
}

class TasksApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Tasks") {
    suspend fun add(request: AddTasksApiRequest): ApiResponse<List<WOTask>> = call("Add", request)
    suspend fun byWorkOrder(request: ByWorkOrderApiRequest): ApiResponse<List<WOTask>> = call("ByWorkOrder", request)
    suspend fun byWorkOrderTemplate(request: ByWorkOrderTemplateApiRequest): ApiResponse<List<WorkOrderTemplateTask>> = call("ByWorkOrderTemplate", request)
    suspend fun templates(request: TaskTemplatesApiRequest): ApiResponse<List<WorkOrderTaskTemplate>> = call("Templates", request)
    suspend fun taskCodes(request: TaskCodesApiRequest): ApiResponse<List<WorkOrderTaskCodes>> = call("TaskCodes", request)
    suspend fun update(request: PostWorkorderTask): ApiResponse<List<WOTask>> = call("Update", request)
}

class InspectionApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Inspection") {
    suspend fun byIds(request: InspectionByIdsApiRequest): ApiResponse<List<InspectionBase>> = call("ByIds", request)
    suspend fun statuses(): ApiResponse<List<CodeDesc>> = call("Statuses")
    suspend fun priorities(): ApiResponse<List<CodeDesc>> = call("Priorities")
    suspend fun districts(): ApiResponse<List<CodeDesc>> = call("Districts")
    suspend fun answers(request: AnswersApiRequest): ApiResponse<List<InspectionAnswer>> = call("Answers", request)
    suspend fun questions(request: QuestionsApiRequest): ApiResponse<List<InspQuestion>> = call("Questions", request)
    suspend fun create(request: CreateInspection): ApiResponse<InspectionBase> = call("Create", request)
    suspend fun createFromCase(request: InspectionCreateFromCaseApiRequest): ApiResponse<InspectionBase> = call("CreateFromCase", request)
    suspend fun createFromParent(request: CreateInspectionFromInspection): ApiResponse<InspectionBase> = call("CreateFromParent", request)
    suspend fun createFromServiceRequest(request: CreateInspectionFromServiceRequest): ApiResponse<InspectionBase> = call("CreateFromServiceRequest", request)
    suspend fun createFromWorkOrder(request: CreateInspectionFromWorkOrder): ApiResponse<InspectionBase> = call("CreateFromWorkOrder", request)
    suspend fun update(request: UpdateInspection): ApiResponse<InspectionBase> = call("Update", request)
    suspend fun move(request: MoveInspectionApiRequest): ApiResponse<GISPoint> = call("Move", request)
    suspend fun addEntity(request: AddEntityApiRequest): ApiResponse<InspectionBase> = call("AddEntity", request)
    suspend fun removeEntity(payload: RemoveInspectionEntityPayload): ApiResponse<List<Int>> = call("RemoveEntity", payload)
}

class InspectionTemplateApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/InspectionTemplate") {
    suspend fun templates(request: InspectionTemplatesApiRequest): ApiResponse<List<InspTemplateBase>> = call("Templates", request)
    suspend fun entityTypes(request: EntityTypesApiRequest): ApiResponse<List<InspTempEntityBase>> = call("EntityTypes", request)
    suspend fun qa(request: QAApiRequest): ApiResponse<List<InspTemplateQA>> = call("QA", request)
}

class ServiceRequestApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/ServiceRequest") {
    suspend fun byIds(request: RequestByIdsApiRequest): ApiResponse<List<RequestBase>> = call("ByIds", request)
    suspend fun statuses(): ApiResponse<List<CodeDesc>> = call("Statuses")
    suspend fun problemNodes(request: ProblemNodesApiRequest): ApiResponse<List<ProblemNode>> = call("ProblemNodes", request)
    suspend fun customFieldCategories(request: RequestCustomFieldCategoriesApiRequest): ApiResponse<List<CustFieldCategoryBase>> = call("CustomFieldCategories", request)
    suspend fun customFields(request: RequestCustomFieldsApiRequest): ApiResponse<Map<Int, List<ReqCustField>>> = call("CustomFields", request)
    suspend fun create(request: CreateServiceRequest): ApiResponse<RequestBase> = call("Create", request)
    suspend fun createFromEntities(request: CreateServiceRequest): ApiResponse<List<RequestBase>> = call("CreateFromEntities", request)
    suspend fun update(request: UpdateServiceRequest): ApiResponse<RequestBase> = call("Update", request)
    suspend fun move(request: MoveServiceRequestApiRequest): ApiResponse<GISPoint> = call("Move", request)
    suspend fun addEntities(request: RequestAddEntitiesApiRequest): ApiResponse<List<WorkOrderEntity>> = call("AddEntities", request)
    suspend fun removeEntities(payload: RemoveServiceRequestEntityPayload): ApiResponse<List<String>> = call("RemoveEntities", payload)
}

class ServiceRequestEntitiesApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/ServiceRequest") {
    suspend fun getEntities(request: RequestByIdsApiRequest): ApiResponse<List<ServiceRequestEntity>> = call("Entities", request)
}

class ServiceRequestTemplateApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/ServiceRequestTemplate") {
    suspend fun byIds(request: RequestTemplateByIdsApiRequest): ApiResponse<List<ProblemLeafBase>> = call("ByIds", request)
    suspend fun templates(request: RequestTemplatesApiRequest): ApiResponse<List<ProblemLeafBase>> = call("Templates", request)
}

class CustomerCallApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/CustomerCall") {
    suspend fun fetchCallerInfos(request: RequestByIdsApiRequest): ApiResponse<List<ServiceRequestCallerInfo>> = call("ByRequestIds", request)
    suspend fun updateCallerInfo(request: ServiceRequestCallerInfo): ApiResponse<ServiceRequestCallerInfo> = call("Update", request)
}

class CategoryCustomFieldApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/CustomFieldCategory") {
    suspend fun byCustomCategoryIds(request: CategoryCustomFieldByIdsApiRequest): ApiResponse<List<CategoryCustField>> = call("ByCategoryIds", request)
}

class UniversalCustomFieldApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/UniversalCustomField") {
    suspend fun byType(request: ByTypeApiRequest): ApiResponse<List<CWFieldBase>> = call("ByType", request)
}

class FieldValidationConfigurationApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/FieldValidationConfiguration") {
    suspend fun inspectionTemplatesValidationGroups(request: InspectionFieldValidationConfigurationRequest): ApiResponse<Map<Int, List<ActivityFieldValidationConfiguration>>> = call("InspectionTemplatesValidationGroups", request)
    suspend fun workOrderTemplatesValidationGroups(request: WorkOrderFieldValidationConfigurationRequest): ApiResponse<Map<Int, List<ActivityFieldValidationConfiguration>>> = call("WorkOrderTemplatesValidationGroups", request)
    suspend fun serviceRequestTemplatesValidationGroups(request: ServiceRequestFieldValidationConfigurationRequest): ApiResponse<Map<Int, List<ActivityFieldValidationConfiguration>>> = call("ServiceRequestTemplatesValidationGroups", request)
}

class EntityApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Entity") {
    suspend fun groups(): ApiResponse<List<PWModule>> = call("Groups")
    suspend fun types(request: TypesApiRequest): ApiResponse<List<PWEntity>> = call("Types", request)
    suspend fun configuration(request: Configuration): ApiResponse<List<EntityConfiguration>> = call("Configuration", request)
    suspend fun allAliases(): ApiResponse<List<AssetAlias>> = call("AllAliases")
    suspend fun pwEntities(request: PwEntitiesApiRequest): ApiResponse<Map<String, List<PWEntity>>> = call("PwEntities", request)
}

class EmployeeApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Employee") {
    suspend fun byIds(request: EmployeeByIdsApiRequest): ApiResponse<List<EmployeeBase>> = call("ByIds", request)
}

class CrewApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Crew") {
    suspend fun byEmployee(request: ByEmployeeApiRequest): ApiResponse<List<Int>> = call("ByEmployee", request)
    suspend fun byIds(request: CrewByIdsApiRequest): ApiResponse<List<CrewBase>> = call("ByIds", request)
    suspend fun employees(request: EmployeesApiRequest): ApiResponse<Map<Int, List<Int>>> = call("Employees", request)
    suspend fun equipment(request: EquipmentApiRequest): ApiResponse<Map<Int, List<Int>>> = call("Equipment", request)
    suspend fun material(request: MaterialApiRequest): ApiResponse<Map<Int, List<Int>>> = call("Material", request)
}

class EquipmentApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Equipment") {
    suspend fun byIds(request: EquipmentByIdsApiRequest): ApiResponse<List<EquipmentBase>> = call("ByIds", request)
}

class MaterialApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Material") {
    suspend fun byIds(request: MaterialByIdsApiRequest): ApiResponse<List<MaterialBase>> = call("ByIds", request)
}

class LaborCostApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/LaborCost") {
    suspend fun costCodes(request: CostCodesApiRequest): ApiResponse<List<CostCode>> = call("CostCodes", request)
    suspend fun jobCodes(request: JobCodesApiRequest): ApiResponse<List<JobCode>> = call("JobCodes", request)
    suspend fun workOrderCostsByWorkOrder(request: LaborWorkOrderCostsByWorkOrderApiRequest): ApiResponse<List<WorkOrderLaborCost>> = call("WorkOrderCostsByWorkOrder", request)
    suspend fun addWorkOrderCosts(request: AddWorkOrderLaborCost): ApiResponse<List<WorkOrderLaborCost>> = call("AddWorkOrderCosts", request)
    suspend fun deleteWorkOrderCosts(request: LaborDeleteWorkOrderCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteWorkOrderCosts", request)
    suspend fun inspectionCostsByInspection(request: LaborInspectionCostsByInspectionApiRequest): ApiResponse<List<InspectionLaborCost>> = call("InspectionCostsByInspection", request)
    suspend fun addInspectionCosts(request: AddInspectionLaborCost): ApiResponse<List<InspectionLaborCost>> = call("AddInspectionCosts", request)
    suspend fun deleteInspectionCosts(request: LaborDeleteInspectionCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteInspectionCosts", request)
    suspend fun requestCostsByRequest(request: RequestCostsByRequestsApiRequest): ApiResponse<List<RequestLaborCost>> = call("RequestCostsByRequest", request)
    suspend fun addRequestCosts(request: AddRequestLaborCost): ApiResponse<List<RequestLaborCost>> = call("AddRequestCosts", request)
    suspend fun deleteRequestCosts(request: LaborDeleteRequestCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteRequestCosts", request)
}

class EquipmentCostApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/EquipmentCost") {
    suspend fun workOrderCostsByWorkOrder(request: EquipmentWorkOrderCostsByWorkOrderApiRequest): ApiResponse<List<WorkOrderEquipmentCost>> = call("WorkOrderCostsByWorkOrder", request)
    suspend fun addWorkOrderCosts(request: AddWorkOrderEquipmentCost): ApiResponse<List<WorkOrderEquipmentCost>> = call("AddWorkOrderCosts", request)
    suspend fun deleteWorkOrderCosts(request: EquipmentDeleteWorkOrderCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteWorkOrderCosts", request)
    suspend fun inspectionCostsByInspection(request: EquipmentInspectionCostsByInspectionApiRequest): ApiResponse<List<InspectionEquipmentCost>> = call("InspectionCostsByInspection", request)
    suspend fun addInspectionCosts(request: AddInspectionEquipmentCost): ApiResponse<List<InspectionEquipmentCost>> = call("AddInspectionCosts", request)
    suspend fun deleteInspectionCosts(request: EquipmentDeleteInspectionCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteInspectionCosts", request)
    suspend fun requestCostsByRequest(payload: EquipmentRequestCostsByRequestApiRequest): ApiResponse<List<RequestEquipmentCost>> = call("RequestCostsByRequest", payload)
    suspend fun addRequestCosts(payload: AddRequestEquipmentCost): ApiResponse<List<RequestEquipmentCost>> = call("AddRequestCosts", payload)
    suspend fun deleteRequestCosts(payload: EquipmentDeleteRequestCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteRequestCosts", payload)
}

class MaterialCostApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/MaterialCost") {
    suspend fun workOrderCostsByWorkOrder(request: MaterialWorkOrderCostsByWorkOrderApiRequest): ApiResponse<List<WorkOrderMaterialCost>> = call("WorkOrderCostsByWorkOrder", request)
    suspend fun addWorkOrderCosts(request: AddWorkOrderMaterialCost): ApiResponse<List<WorkOrderMaterialCost>> = call("AddWorkOrderCosts", request)
    suspend fun deleteWorkOrderCosts(request: MaterialDeleteWorkOrderCostsApiRequest): ApiResponse<Map<Int, Boolean>> = call("DeleteWorkOrderCosts", request)
}

class ContractorApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Contractor") {
    suspend fun fetchAllContractor(): ApiResponse<List<ContractorBase>> = call("All")
}

class ProjectsApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Projects") {
    suspend fun quickView(request: QuickViewApiRequest): ApiResponse<List<ProjectNameDescription>> = call("QuickView", request)
}

class RelatesApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Relates") {
    suspend fun byTableName(request: ByTableName): ApiResponse<List<RelEmpToField>> = call("ByTableName", request)
}

class StoreroomApi(c: ApiConfiguration, h: HttpClient, t: TokenProvider) : BaseApi(c, h, t, "Ams/Storeroom") {
    suspend fun storerooms(request: StoreroomsApiRequest): ApiResponse<List<CodeDesc>> = call("Storerooms", request)
    suspend fun stock(request: StockApiRequest): ApiResponse<List<StorermStock>> = call("Stock", request)
}
