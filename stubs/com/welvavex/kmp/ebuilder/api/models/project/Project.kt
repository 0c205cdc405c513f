// Stands in for the maker's ebuilder API client library (com.welvavex.kmp.ebuilder.api): project models.
package com.welvavex.kmp.ebuilder.api.models.project

import com.welvavex.kmp.ebuilder.api.models.workflow.WorkflowCustomSection
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.Serializable

@Serializable
data class Project(
    val id: String = "",
    val name: String = "",
    val description: String? = null,
    val statusId: Int = 0,
    val statusName: String? = null,
    val documentRootId: String? = null,
    val targetDate: LocalDateTime? = null,
    val startDate: LocalDateTime? = null,
    val createdDate: LocalDateTime? = null,
)

@Serializable
data class ProjectStatus(val id: Int = 0, val name: String = "")

@Serializable
data class ProjectDetails(
    val projectId: String = "",
    val name: String = "",
    val description: String? = null,
    val address: String? = null,
    val projectStatusDisplayName: String? = null,
    val projectStartDate: LocalDateTime? = null,
    val projectTargetDate: LocalDateTime? = null,
    val projectAdminFirstName: String? = null,
    val projectAdminLastName: String? = null,
    val customSections: List<WorkflowCustomSection>? = null,
)
