// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// work order task requests.

package com.welvavex.kmp.pelnetix.api.models.tasks

import kotlinx.serialization.Serializable

@Serializable
data class AddTasksApiRequest(
    val actFinishDate: String? = null,
    val actStartDate: String? = null,
    val assignedTo: Int? = null,
    val comments: String? = null,
    val status: String? = null,
    val taskCode: String? = null,
    val taskSids: List<Int>? = null,
    val workorderId: String? = null,
    val workorderSid: Long? = null,
)

@Serializable
data class ByWorkOrderApiRequest(
    val workOrderIds: List<String>? = null,
)

@Serializable
data class ByWorkOrderTemplateApiRequest(
    val domainIds: List<Int>? = null,
    val workOrderTemplateIds: List<String>? = null,
)

@Serializable
data class TaskCodesApiRequest(
    val taskSids: List<Int>? = null,
)

@Serializable
data class TemplatesApiRequest(
    val domainIds: List<Int>? = null,
    val taskSids: List<Int>? = null,
)
