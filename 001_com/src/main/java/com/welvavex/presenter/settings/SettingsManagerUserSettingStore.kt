/*
 * Stores a user setting by passing the key and value straight to UserPrefUtils.setPref.
 */
package com.welvavex.presenter.settings

import com.welvavex.data.UserPrefUtils

internal inline fun <reified T : Any> SettingsManager.userSettingStore(key: String, value: T) {
    UserPrefUtils.setPref(key, value)
}
