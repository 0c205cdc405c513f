/*
 * Declares the auth header, website opening and application id a platform supplies.
 */
package com.welvavex.data

interface PlatformSpecificLoginHelperInterface {
    fun getAuthHeader(): String
    fun openEBuilderWebsite(url: String)
    fun getApplicationId(): Int
}
