/*
 * Contract for the login auth header, application id and opening a URL.
 */
package com.welvavex.data

interface LoginHelper {
    fun getLoginAuthHeader(): String
    fun getApplicationId(): Int
    fun openEBuilderWebsite(url: String)
}
