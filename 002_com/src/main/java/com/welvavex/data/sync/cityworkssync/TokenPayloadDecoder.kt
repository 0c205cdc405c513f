/*
 * Extracts and parses a token's JSON payload: the middle segment of a dot-separated token, or else
 * the whole string, is Base64-decoded, turned into text and deserialized into
 * PelnetixTokenPayload.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.util.json
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.PelnetixTokenPayload
import com.welvavex.kmp.util.Base64
import com.welvavex.kmp.util.errorLog
import io.ktor.utils.io.core.String as bytesToString

object TokenPayloadDecoder {
    fun decode(token: String): PelnetixTokenPayload? {
        var payloadDecoded: ByteArray? = null
        if (token.isNotEmpty()) {
            if (token.contains(".")) {
                val payload = (token.split("."))[1] // 0 - Header, 1 - Payload, 2 - Signature
                payloadDecoded = Base64.decode(payload)
            } else {
                payloadDecoded = Base64.decode(token)
            }
        }
        // An empty token leaves payloadDecoded null, so the method logs an error and returns null
        // without attempting to parse anything.
        return if (payloadDecoded != null) {
            val decodedPayloadStr = bytesToString(payloadDecoded)
            json.decodeFromString<PelnetixTokenPayload>(decodedPayloadStr)
        } else {
            errorLog("Failed to decode base64 Pelnetix Token payload from token.")
            return null
        }
    }
}
