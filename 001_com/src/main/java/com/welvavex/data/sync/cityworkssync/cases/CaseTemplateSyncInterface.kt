package com.welvavex.data.sync.cityworkssync.cases

import com.welvavex.config.ConfigDatabase
import com.welvavex.data.sync.cityworkssync.PelnetixServiceInterface
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase

/**
 * Writes case template configuration for the given business case label items, calling the
 * Pelnetix service as needed.
 */
interface CaseTemplateSyncInterface {
    suspend fun insertCaseTemplateConfigs(
        pelnetixService: PelnetixServiceInterface,
        configDatabase: ConfigDatabase,
        businessCaseLabelItems: List<BusinessCaseLabelItemBase>,
    )
}
