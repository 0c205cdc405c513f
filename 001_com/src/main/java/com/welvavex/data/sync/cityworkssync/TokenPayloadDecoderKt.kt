/*
 * Holds the Bearer scheme string, and JvmName fixes the name of the Java class exposing it.
 */
@file:JvmName("TokenPayloadDecoderKt")

package com.welvavex.data.sync.cityworkssync

const val AuthenticationBearer = "Bearer"
