/*
 * Declares a suspending fetch that returns template bases grouped under String keys, and a
 * non-suspending persist that takes one flat list of them.
 */
package com.welvavex.data.sync.cityworkssync.workorders

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.workorder.templates.WOTemplateBase

interface WorkOrderTemplatesSyncInterface {
	suspend fun fetchWoTemplateBases(pelnetixService: PelnetixServiceInterface, configDatabase: ConfigDatabase): Map<String, List<WOTemplateBase>>
	fun persistWorkOrderTemplates(configDatabase: ConfigDatabase, woTemplateBases: List<WOTemplateBase>)
}
