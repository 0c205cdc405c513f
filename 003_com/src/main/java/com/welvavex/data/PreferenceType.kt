/*
 * Names two preference scopes, GLOBAL and USER, as plain enum constants.
 */
package com.welvavex.data

enum class PreferenceType {
    GLOBAL, USER
}
