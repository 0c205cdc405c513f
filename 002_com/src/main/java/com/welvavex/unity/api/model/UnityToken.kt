/*
 * Holds a serializable token with its expiry and optional sub-tenant fields, and reads claims by
 * base64-decoding a token string's second segment and parsing it as JSON.
 */
package com.welvavex.unity.api.model

import com.welvavex.kmp.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class UnityToken(
    var token:String,
    var expires:String,
    var subTenant:Long?=null,
    val subTenantRestricted:Boolean? = false
){
    companion object{
        // Decodes the payload (second dot-separated segment) of a JWT-style token string.
        fun getPayload(tokenString: String):UnityTokenPayload?{
            val parts: Array<String> = tokenString.split("\\.".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            // A string with no dot has no second segment, so indexing throws.
            val payload:String = parts[1]
            val payloadDecoded:ByteArray = Base64.decode(payload)
            val payloadString = payloadDecoded.decodeToString()
            // The default Json instance throws on keys the payload class doesn't declare.
            val tokenPayload = Json.decodeFromString<UnityTokenPayload>(payloadString)

            return tokenPayload
        }


    }

}
