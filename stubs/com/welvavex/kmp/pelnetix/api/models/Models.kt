// Stands in for the maker's pelnetix API client library (com.welvavex.kmp.pelnetix.api.models):
// shared models of the pelnetix API (activities, codes, GIS, templates, custom fields).

package com.welvavex.kmp.pelnetix.api.models

import kotlinx.serialization.Serializable

@Serializable
class ActivityLink

@Serializable
enum class ActivityLinkActivityType { Case, Inspection, ServiceRequest, WorkOrder }

@Serializable
enum class ActivityLinkType { Parent, Related }

@Serializable
data class AllLayersRequest(
    val service: String? = null,
)

@Serializable
class CWFieldBase

@Serializable
class CategoryCustField

@Serializable
class ClientConfiguration

@Serializable
class CodeDesc

@Serializable
class CustFieldCategoryBase

@Serializable
enum class FieldDataType { DATE, NUMERIC, VARCHAR }

@Serializable
class GISLayer

@Serializable
class GISPoint

@Serializable
enum class GISServiceType { WEBMAP }

@Serializable
class InspTempEntityBase

@Serializable
class InspTemplateBase

@Serializable
class InspectionBase

@Serializable
class LoginLinksResponse

@Serializable
data class PostWorkorderTask(
    val actFinishDate: String? = null,
    val actStartDate: String? = null,
    val assignedTo: Int? = null,
    val comments: String? = null,
    val status: String? = null,
    val taskCode: String? = null,
    val woTaskId: Int? = null,
)

@Serializable
class Preference

@Serializable
class PreferenceDomain

@Serializable
class ProblemLeafBase

@Serializable
data class ProblemNode(
    val name: String? = null,
    val value1: Int? = null,
    val value2: Int? = null,
)

@Serializable
class ProjectNameDescription

@Serializable
class QASequenceModel

@Serializable
class ReqCustField

@Serializable
class RequestBase

@Serializable
class SimpleGisServiceInfo

@Serializable
enum class TreeNodeType { L, N, R }

@Serializable
class WOTask

@Serializable
class WorkOrderBase

@Serializable
class WorkOrderTaskCodes

@Serializable
class WorkOrderTaskTemplate

@Serializable
class WorkOrderTemplateTask
