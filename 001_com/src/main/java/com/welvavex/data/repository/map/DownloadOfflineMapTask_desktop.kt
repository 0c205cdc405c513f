/*
 * Declares one string constant, a hyphen, used in offline map naming.
 */
package com.welvavex.data.repository.map

const val OFFLINE_MAP_BASENAME_SUFFIX_SEPARATOR = "-"
