package com.welvavex.data.sync.cityworkssync

import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.AddRequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.costs.inspection.RequestLaborCost
import com.welvavex.kmp.pelnetix.api.models.form.InspQuestion
import com.welvavex.kmp.pelnetix.api.models.form.InspectionAnswer
import com.welvavex.kmp.pelnetix.api.models.inspection.AnswersApiRequest
import com.welvavex.kmp.pelnetix.api.models.inspection.QuestionsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.DeleteRequestCostsApiRequest
import com.welvavex.kmp.pelnetix.api.models.laborcost.RequestCostsByRequestsApiRequest
import com.welvavex.kmp.util.errorLog
import com.welvavex.kmp.util.warn

/**
 * Pelnetix calls for service request labor costs and inspection answers and
 * questions.
 */
class PelnetixService : PelnetixServiceInterface, DbClient {

    /**
     * Fetches the labor costs of the given service requests from Pelnetix.
     * @return list of service request labor costs
     */
    override suspend fun fetchRequestLaborCosts(requestIds: List<Int>): List<RequestLaborCost> {
        // An empty input returns early without calling Pelnetix. The other methods have no such
        // guard and send whatever list they are given.
        if (requestIds.isEmpty()) {
            warn("Fetching Service Request Labor Costs Request can't be performed with empty requestIds.")
            return emptyList()
        }

        val result = try {
            pelnetixApi.laborCost.requestCostsByRequest(
                RequestCostsByRequestsApiRequest(
                    requestIds = requestIds
                )
            )
        } catch (exception: Exception) {
            errorLog("Exception Service Request Labor Costs to pelnetix", exception)
            // The exception is rethrown after logging so callers can tell a failed call from a
            // successful empty result.
            throw exception
        }

        try {
            // Only status 0 counts as success. Any other value becomes an ApiError carrying that
            // status as its code.
            if (0 != result.status) {
                val error =
                    "Fetching Service Request Labor Costs Request has failed. Error Code = ${result.errorMessages}"
                errorLog(error)
                // The outer catch catches this ApiError, logs it a second time and rethrows it, so
                // callers receive it with code equal to result.status.
                throw ApiError(
                    code = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            // A zero status with a null value is only logged as a warning. It is not an error, and
            // the return below maps it to an empty list.
            if (null == result.value) {
                val warning =
                    "Fetching Service Request Labor Costs Request returned null value. Warning: ${result.warningMessages}"
                warn(warning)
            }

            return result.value ?: emptyList()
        } catch (exception: Exception) {
            errorLog("Exception Service Request Labor Costs to pelnetix", exception)
            throw exception
        }
    }

    override suspend fun addRequestLaborCosts(addRequestLaborCost: AddRequestLaborCost): List<RequestLaborCost> {
        val result = try {
            pelnetixApi.laborCost.addRequestCosts(
                addRequestLaborCost
            )
        } catch (exception: Exception) {
            errorLog("Exception Updating Service Request Labor costs to pelnetix", exception)
            // Unlike the fetch methods, a transport failure is swallowed here and turned into an
            // empty list.
            return emptyList()
        }

        try {
            if (0 != result.status) {
                val error =
                    "Failed to update Service Request Labor costs. Error Code = ${result.errorMessages}"
                errorLog(error)
                // The surrounding catch catches this ApiError, so this method never throws on a
                // non-zero status. An empty list then means a rejected call, a network failure, a
                // null value or simply nothing added, and callers cannot tell these apart.
                throw ApiError(
                    code = result.status,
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
        val result = try {
            pelnetixApi.laborCost.deleteRequestCosts(
                DeleteRequestCostsApiRequest(
                    requestIds = laborCostIds
                )
            )
        } catch (exception: Exception) {
            errorLog("Exception deleting Service Request Labor costs to pelnetix", exception)
            // A transport failure is swallowed here and turned into an empty map, not rethrown.
            return emptyMap()
        }

        try {
            if (0 != result.status) {
                val error =
                    "Failed to delete Service Request Labor costs. Error Code = ${result.errorMessages}"
                errorLog(error)
                // The catch below catches this ApiError too, so a rejected delete returns an empty
                // map rather than throwing, the same as a failed or empty call.
                throw ApiError(
                    code = result.status,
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
     * Failures are logged and rethrown, the same as in fetchRequestLaborCosts. There is no
     * empty-input guard here.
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
                    code = result.status,
                    message = getErrorOrWarningMessages(result = result),
                )
            }

            if (null == result.value) {
                val warning =
                    "Fetching Inspection Answers Request returned null value. Warning: ${result.warningMessages}"
                warn(warning)
            }

            // A null value falls back to an empty list, so callers never receive null.
            return result.value ?: emptyList()
        } catch (exception: Exception) {
            errorLog("Exception fetching Inspection Answers services from pelnetix", exception)
            throw exception
        }
    }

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
                    code = result.status,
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

}
