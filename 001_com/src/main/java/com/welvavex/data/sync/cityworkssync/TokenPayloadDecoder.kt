/*
 * Turns a token string into a PelnetixTokenPayload by Base64-decoding its payload text and parsing
 * the resulting JSON, and logs and returns null when nothing was decoded.
 */
package com.welvavex.data.sync.cityworkssync

import com.welvavex.data.repository.util.json
import com.welvavex.kmp.pelnetix.api.models.workordertemplate.PelnetixTokenPayload
import com.welvavex.kmp.util.Base64
import com.welvavex.kmp.util.errorLog

import java.io.IOException

object TokenPayloadDecoder {
    @Throws(IOException::class)
    fun decode(token: String): PelnetixTokenPayload? {
        val decodedToken = if (token.isNotEmpty()) {
            if (token.contains(".")) {
                // For a dot-separated token only the second segment is decoded, while a token
                // without dots is decoded whole.
                val tokenSplit = token.split(".")
                Base64.decode(tokenSplit[1])
            } else Base64.decode(token)
        } else {
            // An empty token yields null, which reaches the logging branch below.
            null
        }
        return if (decodedToken != null) {
            val tokenStr: String = decodedToken.decodeToString()
            json.decodeFromString(
                deserializer = PelnetixTokenPayload.serializer(),
                string = tokenStr
            )
        } else {
            errorLog("Failed to decode base64 Pelnetix Token payload from token.")
            null
        }
    }
}
