/*
 * A two-valued query outcome that carries no data or message.
 */
package com.welvavex.data

enum class QueryStatus {
    SUCCESS,
    FAILURE
}
