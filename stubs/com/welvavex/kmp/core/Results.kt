// Stands in for the maker's result holders (com.welvavex.kmp.core): DataResult, ListResult and
// UnitResult carry a value plus success or failure; a failure keeps an error code (a string key)
// and an optional message, and one result can take over another's failure with applyResult.
package com.welvavex.kmp.core

abstract class BaseResult {
    var ok: Boolean = true
        private set
    var errorCode: String? = null
        private set
    var errorMessage: String? = null
        private set

    /** Marks the result as failed with the given error key and optional detail message. */
    fun error(errorType: String?, errorMessage: String? = null) {
        ok = false
        errorCode = errorType
        this.errorMessage = errorMessage
    }

    /** Takes over the failure of another result; a successful one changes nothing. */
    fun applyResult(other: BaseResult) {
        if (!other.ok) error(other.errorCode, other.errorMessage)
    }

    override fun toString(): String =
        if (ok) "${this::class.simpleName}(ok)" else "${this::class.simpleName}(error=$errorCode, message=$errorMessage)"
}

class DataResult<T>(var data: T? = null) : BaseResult()

class ListResult<T>(var list: List<T> = emptyList()) : BaseResult()

class UnitResult : BaseResult()
