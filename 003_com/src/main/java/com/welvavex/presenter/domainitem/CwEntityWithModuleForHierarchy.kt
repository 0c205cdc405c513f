package com.welvavex.presenter.domainitem

/**
 * CW entity with its module
 * @param code CW entity code
 * @param description CW entity description
 * @param module CW entity module
 * @param moduleName CW entity module name
 */
data class CwEntityWithModuleForHierarchy(
    val code: String,
    val description: String?,
    val module: String,
    val moduleName: String
)
