/*
 * Sends work order cost and custom field requests to the Pelnetix API and turns each response into
 * a plain Kotlin result. Every method runs two try blocks: the first makes the remote call, and
 * the second checks the response status and value. An ApiError thrown for a non-zero status is
 * caught by that same second block. The add and delete methods therefore give the same empty
 * result for a transport failure, a rejected status or a null value. The fetch methods log the
 * error and rethrow it instead.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddWorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.WorkOrderMaterialCost
import com.welvavex.kmp.pelnetix.api.models.materialcost.WorkOrderCostsByWorkOrderApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.CustomFieldsApiRequest
import com.welvavex.kmp.pelnetix.api.models.workorder.WOCustField
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn
import com.welvavex.kmp.pelnetix.api.models.equipmentcost.DeleteWorkOrderCostsApiRequest as DeleteWorkOrderEquipmentCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.materialcost.DeleteWorkOrderCostsApiRequest as DeleteWorkOrderMaterialCostsApiRequest

/**
 * Each call gets the API from getPelnetixApi() and checks status, then value. Add and delete
 * calls fall back to empty results on failure; fetch calls throw.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

   /**
    * Delete Work Order Equipment Costs in Pelnetix.
    */
   override suspend fun deleteWorkOrderEquipmentCosts(equipmentCostIds: List<Int>): Map<Int, Boolean> {
      // The first try covers only the remote call, and its catch returns from the function.
      // Because of this, the status checks below never run without a response.
      val deleteWOEquipmentCostApiResponse = try {
         getPelnetixApi().equipmentCost.deleteWorkOrderCosts(
            DeleteWorkOrderEquipmentCostsApiRequest(
               equipmentCostIds = equipmentCostIds
            )
         )
      } catch (exception: Exception) {
         errorLog("Exception Updating WorkOrder Equipment Costs to pelnetix",exception)
         return emptyMap()
      }

      try {
         // Status 0 counts as success. Any other code throws ApiError, which the catch at the end
         // of this block logs a second time and turns into an empty map, so the caller never sees
         // the ApiError.
         if (deleteWOEquipmentCostApiResponse.status != 0) {
            errorLog("Failed to delete WorkOrder Equipment costs. Error Code = ${deleteWOEquipmentCostApiResponse.errorMessages}")
            throw ApiError(deleteWOEquipmentCostApiResponse.status, getErrorOrWarningMessages(deleteWOEquipmentCostApiResponse))
         }

         // A null value with status 0 is not treated as a failure. It is only logged as a warning
         // and then mapped to an empty map below.
         if (deleteWOEquipmentCostApiResponse.value == null) {
            warn("Failed to delete WorkOrder Equipment Costs returned null value. Warning: ${deleteWOEquipmentCostApiResponse.warningMessages}")
         }

         // For example, status 0 with a null value returns emptyMap(), which looks the same as a
         // failed delete.
         return deleteWOEquipmentCostApiResponse.value ?: emptyMap()
      } catch (exception: Exception) {
         errorLog("Exception Updating WorkOrder Equipment Costs to pelnetix",exception)
         return emptyMap()
      }
   }

   /**
    * Fetching Work Order Material Costs By Work Order Id's.
    */
   override suspend fun fetchWorkOrderMaterialCost(workOrderIds: List<String>): List<WorkOrderMaterialCost> {
      // Unlike add and delete, a failed call is rethrown here. This lets callers tell a failure
      // apart from a work order that simply has no material costs.
      val workOrderMaterialCostApiResponse = try {
         getPelnetixApi().materialCost.workOrderCostsByWorkOrder(
            WorkOrderCostsByWorkOrderApiRequest(
               workOrderIds = workOrderIds
            )
         )
      }catch (exception: Exception) {
         errorLog("error fetching WorkOrder Material Costs By Workorder Ids services from pelnetix",exception)
         throw exception
      }

      try {
         // The ApiError thrown here is caught by the enclosing catch, logged again and rethrown
         // unchanged, so the caller receives the ApiError itself.
         if (workOrderMaterialCostApiResponse.status != 0) {
            errorLog("Fetching WorkOrder Material Costs By Workorder Ids Request has failed. Error Code = ${workOrderMaterialCostApiResponse.errorMessages}")
            throw ApiError(workOrderMaterialCostApiResponse.status, getErrorOrWarningMessages(workOrderMaterialCostApiResponse))
         }

         if (workOrderMaterialCostApiResponse.value == null) {
            warn("Fetching WorkOrder Material Costs By Workorder Ids Request returned null value. Warning: ${workOrderMaterialCostApiResponse.warningMessages}")
         }

         // For example, status 0 with a null value returns emptyList(), which is the same as the
         // server finding no costs.
         return workOrderMaterialCostApiResponse.value ?: emptyList()
      }catch (exception: Exception) {
         errorLog("error fetching WorkOrder Material Costs By Workorder Ids services from pelnetix",exception)
         throw exception
      }
   }

   /**
    * Create new Material Costs in Pelnetix.
    */
   override suspend fun addWorkOrderMaterialCosts(addWorkOrderMaterialCost: AddWorkOrderMaterialCost): List<WorkOrderMaterialCost> {
      // The caller's AddWorkOrderMaterialCost is passed straight to the API without being wrapped
      // in another request type.
      val workOrderMaterialCostApiResponse = try {
         getPelnetixApi().materialCost.addWorkOrderCosts(
            addWorkOrderMaterialCost
         )
      }catch (exception: Exception){
         errorLog("error updating WorkOrder Material Costs to pelnetix",exception)
         return emptyList()
      }

      try {
         // A non-zero status becomes an empty list through the catch below. An empty result
         // therefore cannot tell a failure apart from nothing being added.
         if (workOrderMaterialCostApiResponse.status != 0) {
            errorLog("Failed to add WorkOrder Material costs. Error Code = ${workOrderMaterialCostApiResponse.errorMessages}")
            throw ApiError(workOrderMaterialCostApiResponse.status, getErrorOrWarningMessages(workOrderMaterialCostApiResponse))
         }

         if (workOrderMaterialCostApiResponse.value == null) {
            warn("Failed to add WorkOrder Material Costs returned null value. Warning: ${workOrderMaterialCostApiResponse.warningMessages}")
         }

         return workOrderMaterialCostApiResponse.value ?: emptyList()
      }catch (exception: Exception){
         errorLog("error updating WorkOrder Material Costs to pelnetix",exception)
         return emptyList()
      }
   }


   /**
    * Delete Work Order Material Costs in Pelnetix.
    */
   override suspend fun deleteWorkOrderMaterialCosts(materialCostIds: List<Int>): Map<Int, Boolean> {
      // This follows the same pattern as the equipment delete, but it uses the materialCost
      // endpoint and the material request type imported under its alias.
      val deleteWOMaterialCostApiResponse = try {
         getPelnetixApi().materialCost.deleteWorkOrderCosts(
            DeleteWorkOrderMaterialCostsApiRequest(
               materialCostIds = materialCostIds
            )
         )
      } catch (exception: Exception) {
         errorLog("error deleting WorkOrder Material Costs to pelnetix",exception)
         return emptyMap()
      }

      try {
         if (deleteWOMaterialCostApiResponse.status != 0) {
            errorLog("Failed to delete WorkOrder Material costs. Error Code = ${deleteWOMaterialCostApiResponse.errorMessages}")
            throw ApiError(deleteWOMaterialCostApiResponse.status, getErrorOrWarningMessages(deleteWOMaterialCostApiResponse))
         }

         if (deleteWOMaterialCostApiResponse.value == null) {
            warn("Failed to delete WorkOrder Material Costs returned null value. Warning: ${deleteWOMaterialCostApiResponse.warningMessages}")
         }

         return deleteWOMaterialCostApiResponse.value ?: emptyMap()
      } catch (exception: Exception) {
         errorLog("error deleting WorkOrder Material Costs to pelnetix", exception)
         return emptyMap()
      }
   }

   /**
    * Fetching Work Order Custom Fields By Work Order Sids.
    */
   override suspend fun fetchWorkOrderCustomFields(workOrderSids: List<Long>): Map<String, List<WOCustField>> {
      // The sids are Long values but the request takes strings, so each one is converted with
      // toString; for example, 42L becomes "42".
      val customFieldsApiResponse = try {
         getPelnetixApi().workOrder.customFields(
            CustomFieldsApiRequest(
               workOrderSids.map { it.toString() }
            )
         )
      } catch (exception: Exception) {
         errorLog("error fetching WorkOrder Custom Fields By Workorder Ids services from pelnetix", exception)
         throw exception
      }

      try {
         // As with the material cost fetch, the ApiError thrown here reaches the caller after it
         // has been logged twice.
         if (customFieldsApiResponse.status != 0) {
            errorLog("Fetching WorkOrder Custom Fields By Workorder Ids Request has failed. Error Code = ${customFieldsApiResponse.errorMessages}")
            throw ApiError(customFieldsApiResponse.status, getErrorOrWarningMessages(customFieldsApiResponse))
         }

         if (customFieldsApiResponse.value == null) {
            warn("Fetching WorkOrder Custom Fields By Workorder Ids Request returned null value. Warning: ${customFieldsApiResponse.warningMessages}")
         }

         // A null value becomes an empty map, so sids with no returned entries are simply missing
         // from the result.
         return customFieldsApiResponse.value ?: emptyMap()
      } catch (exception: Exception) {
         errorLog("error fetching WorkOrder Custom Fields By Workorder Ids services from pelnetix", exception)
         throw exception
      }
   }
}
