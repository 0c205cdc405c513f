package com.welvavex.presenter.settings

import com.welvavex.data.UserPrefUtils

/** Stores a user setting value through [UserPrefUtils]. */
fun persistUserSettingValue(key: String, settingValue: Any) {
    // The value is passed on as Any, with no type check here.
    UserPrefUtils.setPref(key, settingValue)
}
