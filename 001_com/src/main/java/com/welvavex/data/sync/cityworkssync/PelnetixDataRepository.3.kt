package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.ConfigDatabaseUtil
import com.welvavex.data.UserPrefUtils
import com.welvavex.di.DbClient
import com.welvavex.kmp.pelnetix.api.models.Preference
import com.welvavex.kmp.pelnetix.api.models.pll.BusinessCaseLabelItemBase
import com.welvavex.kmp.core.credentials.CredentialsServiceInterface
import com.welvavex.kmp.util.info
import com.welvavex.kmp.util.warn

class PelnetixDataRepository(
    private val pelnetixService: PelnetixServiceInterface,
    private val credentialsServiceInterface: CredentialsServiceInterface
) : PelnetixDataRepositoryInterface, DbClient {

    /**
     * Downloads the Global Preferences, stores the storeroom related flags in the user
     * preferences and updates analytics according to the ENABLEGAINSIGHT preference.
     */
    override suspend fun downloadPelnetixGlobalPreference(tempDb: Boolean) {
        info("-- Global Preferences --")
        val globalPrefs: List<Preference> = pelnetixService.fetchGlobalPreferences()
        // Other elements are ignored. If an element appears twice, the last one wins. A flag whose
        // element is absent keeps its previously stored value.
        globalPrefs.forEach { globalPref ->
            when (globalPref.element) {
                "ENABLESTOREROOM" -> {
                    val storeroomDefaultValue = globalPref.defaultValue
                    // Only an exact "Y" enables the storeroom. "y", null or any other value stores
                    // false.
                    val storeroomEnabled = storeroomDefaultValue == "Y"
                    val storeroomLicensed = ConfigDatabaseUtil.isStoreroomLicensed(credentialsServiceInterface.getUserId())
                    // The flag is stored even when storeroom is not licensed. The licence check
                    // below only logs a warning.
                    UserPrefUtils.setPref("pk_storeroom_enabled", storeroomEnabled)
                    info("Global Preference: Storeroom Enabled = $storeroomDefaultValue")
                    if (storeroomEnabled && !storeroomLicensed) {
                        warn("Bad Configuration: Store Room is enabled but not licensed.")
                    }
                }
                "ENABLENEGATIVESTOCKSTOREROOM" -> {
                    val negativeStockDefaultValue = globalPref.defaultValue
                    val enableNegativeStock = negativeStockDefaultValue == "Y"
                    UserPrefUtils.setPref("pk_negative_stock_storeroom_enabled", enableNegativeStock)
                    info("Global Preference: Negative Stock Storeroom Enabled = $negativeStockDefaultValue")
                }
            }
        }
        // Analytics turns on only if some ENABLEGAINSIGHT entry is exactly "Y". It is always
        // updated, so an empty list or a missing entry turns analytics off.
        val enableAnalytics = globalPrefs.any { globalPref ->
            globalPref.element == "ENABLEGAINSIGHT" && globalPref.defaultValue == "Y"
        }
        updateAnalytics(enableAnalytics)
    }

    /**
     * Fetches the business case labels from the Pelnetix service and loads them.
     * @return List<BusinessCaseLabelItemBase>
     */
    override suspend fun fetchBusinessCaseLabels(): List<BusinessCaseLabelItemBase> {
        val businessCaseLabelList = pelnetixService.fetchBusinessCaseLabels()
        return loadBusinessCaseLabels(businessCaseLabelList.value)
    }

}
