/*
 * Gives a map from application id to summed item counts.
 */
package com.welvavex.data.repository.appchooser

interface ApplicationCountsInterface {
    fun getApplicationCountsMap(): Map<String, Int>
}
