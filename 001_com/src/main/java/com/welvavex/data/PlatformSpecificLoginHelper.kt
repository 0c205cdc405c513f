/*
 * Adapts a LoginHelper to the platform login interface. Each method forwards directly to the
 * helper call of the same purpose.
 */
package com.welvavex.data

class PlatformSpecificLoginHelper(private val loginHelper: LoginHelper): PlatformSpecificLoginHelperInterface {
    override fun getAuthHeader(): String = loginHelper.getLoginAuthHeader()
    override fun openEBuilderWebsite(url: String) {
        loginHelper.openEBuilderWebsite(url)
    }
    override fun getApplicationId(): Int = loginHelper.getApplicationId()
}
