/*
 * Contract for resolving an item type name and card and sort configurations from a form definition
 * id.
 */
package com.welvavex.data.repository

import com.welvavex.data.repository.domainitem.CardConfig
import com.welvavex.data.repository.domainitem.SortConfig

interface FormDefinitionUtilInterface {
    fun getItemType(formDefinitionId: String): String?
    fun getCardConfig(formDefinitionId: String?): CardConfig?
    fun getSortConfig(formDefinitionId: String?): SortConfig?
}
