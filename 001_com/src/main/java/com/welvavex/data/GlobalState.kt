/*
 * Holds process-wide session state: the login flag, the selected application and classification
 * ids, automation switches and directory URLs. Assigning the classification id also pushes it into
 * a state flow so collectors see each change. reset clears the login and selections and resets the
 * selected query.
 */
package com.welvavex.data

import com.welvavex.data.repository.domainitem.QueriesRepository
import com.welvavex.data.sync.common.AssetConfigurations
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * User selected app id and classification id
 */
object GlobalState {

    var loggedIn: Boolean = false

    var currentApplicationId: String? = null

    var currentClassificationId: String? = null
        set(value) {
            field = value
            // Keeps the flow in step with the field so observers get every assignment.
            currentClassificationIdFlow.value = value
        }

    var currentClassificationIdFlow = MutableStateFlow(currentClassificationId)

    fun isAssetClassification(): Boolean {
        // The null check matters: with no selection and a null asset id, plain equality would be
        // true.
        return currentClassificationId != null &&
                AssetConfigurations.assetClassificationId == currentClassificationId
    }

    /**
     * reset global state
     */
    fun reset() {
        loggedIn = false
        currentApplicationId = null
        // Goes through the setter, so the flow also emits null.
        currentClassificationId = null
        QueriesRepository.resetSelectedQuery()
    }

    /**
     * ArcGIS Runtime Lite license code.
     */
    const val ARCGIS_LITE_LICENSE_CODE = "runtimelite,1000,YOUR_CLIENT_ID,none,YOUR_LICENSE_KEY"

    var AUTOMATION_DISABLE_AUTO_LOGIN = false

    var AUTOMATION_DELETE_LOCAL_DRAFTS = false

    var AUTOMATION_MAINTAIN_URL: String? = null
    var AUTOMATION_MAINTAIN_URL_RESET = false

    var AUTOMATION_CONSTRUCT_URL: String? = null

    var AUTOMATION_DISABLE_ENGAGEMENTS = false

    var AUTOMATION_DISABLE_AUTOSYNC = false

    const val PROD_DIRECTORY_URL = "https://directory.example/v1/"
    const val DEV_DIRECTORY_URL = "https://directory-dev.example/v1/"

    var isWelvavexConnectEnabled: Boolean = false
}
