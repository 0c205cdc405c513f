package com.welvavex.di

import unnamed.getCleanedString

/**
 * Equality uses the raw names, not the cleaned userDirectory.
 */
data class UserScope(
    val orgName: String,
    val userName: String,
) {
    // The user scope directory joins the cleaned organization and user names
    val userDirectory
        get() = "${getCleanedString(orgName)}_${getCleanedString(userName)}"
}
