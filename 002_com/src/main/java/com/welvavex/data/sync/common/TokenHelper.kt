package com.welvavex.data.sync.common

import com.welvavex.data.sync.cityworkssync.PelnetixTokenRepository
import com.welvavex.kmp.core.credentials.TokenHelperInterface

class TokenHelper(private val pelnetixTokenRepository: PelnetixTokenRepository) : TokenHelperInterface {
    /**
     * The token comes from the Pelnetix repository on every call, and a null result is passed
     * through unchanged.
     */
    override suspend fun getMaintainToken(): String? {
        return pelnetixTokenRepository.getPelnetixToken()
    }
}
