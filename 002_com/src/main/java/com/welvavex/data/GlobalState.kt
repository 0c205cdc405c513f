/*
 * Holds process-wide session state in one object: login status, the current application and
 * classification ids, automation switches and fixed service endpoints. The setters for login and
 * classification copy each change into a state flow so observers see updates, while the
 * application id has no flow. reset clears the session values and the selected query.
 */
package com.welvavex.data

import com.welvavex.data.repository.domainitem.QueriesRepository
import com.welvavex.data.sync.common.AssetConfigurations
import kotlinx.coroutines.flow.MutableStateFlow

object GlobalState {
    var loggedIn = false
        set(value) {
            field = value
            // Assigning the same value again emits nothing new, because a MutableStateFlow ignores
            // equal values.
            isLoggedInFlow.value = value
        }
    /**
     * The initializer of loggedIn writes the backing field directly, so the setter does not run
     * before this flow exists, and the flow starts at false.
     */
    val isLoggedInFlow = MutableStateFlow(loggedIn)
    var currentApplicationId: String? = null
    var currentClassificationId: String? = null
        set(value) {
            field = value
            currentClassificationIdFlow.value = value
        }
    var currentClassificationIdFlow: MutableStateFlow<String?> = MutableStateFlow(currentClassificationId)

    const val ARCGIS_LITE_LICENSE_CODE = "ARCGIS_LITE_LICENSE_CODE_PLACEHOLDER"

    var AUTOMATION_DIRECTORY_URL : String? = null
    var AUTOMATION_DISABLE_AUTO_LOGIN = false
    var AUTOMATION_DISABLE_AUTO_LOGIN_LIMIT = false
    var AUTOMATION_DELETE_LOCAL_DRAFTS = false
    var AUTOMATION_MAINTAIN_URL : String? = null
    var AUTOMATION_MAINTAIN_URL_RESET = false
    var AUTOMATION_CONSTRUCT_URL : String? = null
    var AUTOMATION_DISABLE_ENGAGEMENTS = false
    var AUTOMATION_DISABLE_AUTOSYNC = false

    const val PROD_DIRECTORY_URL = "https://directory.prod.example/v1/"
    const val DEV_DIRECTORY_URL = "https://directory.dev.example/v1/"
    const val DEV_SMART_FORMS_URL = "https://forms.dev.example/"
    const val DEV_SMART_FORMS_ATTACHMENT_URL = "https://attachments-forms.dev.example/"
    const val PROD_SMART_FORMS_URL = "https://forms.prod.example/"
    const val PROD_SMART_FORMS_ATTACHMENT_URL = "https://attachments-forms.prod.example/"
    var isWelvavexConnectEnabled = false

    const val DEFAULT_USER_QUERY_ID = -1L

    fun isAssetClassification() : Boolean {
        // If both ids are null this returns false, because the null check runs first.
        return currentClassificationId != null && AssetConfigurations.assetClassificationId == GlobalState.currentClassificationId
    }
    /**
     * Only login, application and classification state is reset, and collectors of the flow
     * receive null. Automation flags and isWelvavexConnectEnabled keep their values.
     */
    fun reset() {
        // This goes through the setter, so isLoggedInFlow collectors receive false.
        loggedIn = false
        currentApplicationId = null
        currentClassificationId = null
        QueriesRepository.resetSelectedQuery()
    }
}
