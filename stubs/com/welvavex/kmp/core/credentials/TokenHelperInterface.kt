// Stands in for the maker's token helper contract (com.welvavex.kmp.core.credentials): hands out
// the current maintain (Pelnetix) token; the program implements it.
package com.welvavex.kmp.core.credentials

interface TokenHelperInterface {
    suspend fun getMaintainToken(): String?
}
