/*
 * Holds process-wide session state in one singleton object. The setters for login status and for
 * the current classification id push every assignment into a MutableStateFlow, so collectors see
 * each change. The other fields are plain automation switches and endpoint constants. reset clears
 * the session fields through those setters, which emits false and null to the flows, and then
 * clears the selected query.
 */
package com.welvavex.data

import com.welvavex.data.repository.domainitem.QueriesRepository
import com.welvavex.data.sync.common.AssetConfigurations
import kotlinx.coroutines.flow.MutableStateFlow

object GlobalState {
  var isLoggedIn = false
    set(value) {
      field = value
      isLoggedInFlow.value = value
    }

  /**
   * Starts with isLoggedIn's initial false. Assigning the flow directly skips the setter and
   * leaves isLoggedIn unchanged.
   */
  val isLoggedInFlow = MutableStateFlow(isLoggedIn)

  var currentApplicationId: String? = null

  var currentClassificationId: String? = null
    set(value) {
      field = value
      currentClassificationIdFlow.value = value
    }
  var currentClassificationIdFlow = MutableStateFlow(currentClassificationId)

  const val ARCGIS_LITE_LICENSE_CODE =
    "YOUR_ARCGIS_LITE_LICENSE_CODE"

  var AUTOMATION_DIRECTORY_URL: String? = null
  var AUTOMATION_DISABLE_AUTO_LOGIN: Boolean = false
  var AUTOMATION_DISABLE_AUTO_LOGIN_LIMIT: Boolean = false
  var AUTOMATION_DELETE_LOCAL_DRAFTS: Boolean = false
  var AUTOMATION_MAINTAIN_URL: String? = null
  var AUTOMATION_MAINTAIN_URL_RESET: Boolean = false
  var AUTOMATION_CONSTRUCT_URL: String? = null
  var AUTOMATION_DISABLE_ENGAGEMENTS: Boolean = false
  var AUTOMATION_DISABLE_AUTOSYNC: Boolean = false
  const val PROD_DIRECTORY_URL = "https://directory.example/v1/"
  const val DEV_DIRECTORY_URL = "https://directory.dev.example/v1/"

  const val DEV_SMART_FORMS_ATTACHMENT_URL =
    "https://attachments-forms.dev.example/"
  const val PROD_SMART_FORMS_ATTACHMENT_URL =
    "https://attachments-forms-us1.example/"

  var isWelvavexConnectEnabled: Boolean = false

  const val DEFAULT_USER_QUERY_ID: Long = -1
  /**
   * Returns false when no classification is selected. Otherwise it returns whether the id equals
   * AssetConfigurations.assetClassificationId.
   */
  fun isAssetClassification(): Boolean {
    if (currentClassificationId == null) {
      return false
    } else {
      return AssetConfigurations.assetClassificationId == currentClassificationId
    }
  }

  fun reset() {
    isLoggedIn = false
    currentApplicationId = null
    currentClassificationId = null
    QueriesRepository.resetSelectedQuery()
  }
}
