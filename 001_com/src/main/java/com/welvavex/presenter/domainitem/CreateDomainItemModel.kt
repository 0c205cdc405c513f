/*
 * Result of one creation step: an optional dialog and optional navigation arguments.
 */
package com.welvavex.presenter.domainitem

data class CreateDomainItemModel(
    val dialogState: DialogState? = null,
    val navArguments: String? = null)
