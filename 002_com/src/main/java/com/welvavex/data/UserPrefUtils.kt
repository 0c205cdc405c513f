/*
 * A single shared PrefUtils instance built with false that adds no members of its own.
 */
package com.welvavex.data

object UserPrefUtils : PrefUtils(false) {

}
