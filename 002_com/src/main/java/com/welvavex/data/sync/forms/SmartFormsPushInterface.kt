/*
 * Contract for choosing which form domain items to push and for sending them through a forms
 * service.
 */
package com.welvavex.data.sync.forms

import com.welvavex.smartforms.SmartFormsServiceInterface
import tables.DomainItem

interface SmartFormsPushInterface {
    fun getNewFormDomainItems(): List<DomainItem>
    fun getUpdatedFormDomainItems(): List<DomainItem>
    suspend fun pushNewFormAndUpdateLocal(smartFormsService: SmartFormsServiceInterface)
}
