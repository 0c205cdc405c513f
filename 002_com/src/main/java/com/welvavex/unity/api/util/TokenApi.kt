/*
 * Ktorfit declares two token requests here, and its generated implementation from createTokenApi
 * turns each suspend call into an HTTP POST whose reply is decoded into the return type.
 */
package com.welvavex.unity.api.util

import com.welvavex.unity.api.model.ArcGisToken
import com.welvavex.unity.api.model.UnityToken

import de.jensklingenberg.ktorfit.http.Body
import de.jensklingenberg.ktorfit.http.Field
import de.jensklingenberg.ktorfit.http.FormUrlEncoded
import de.jensklingenberg.ktorfit.http.Headers
import de.jensklingenberg.ktorfit.http.POST

interface TokenApi {
    @Headers("Accept: text/plain", "Content-Type: application/json")
    @POST("unity/tokens?f=json")
    suspend fun getUnityToken(@Body rawBody: LoginPayload): UnityToken

    /**
     * Fields are sent form-encoded, the absolute URL takes the place of the base URL, and referer
     * and f keep their defaults unless callers pass them.
     */
    @FormUrlEncoded
    @POST("https://maps.example/sharing/generateToken?request=getToken")
    suspend fun getArcGisToken(
        @Field("userName") userName: String,
        @Field("password") password: String,
        @Field("referer") referer: String = "arcgis.com",
        @Field("f") f: String = "json"
    ): ArcGisToken
}
