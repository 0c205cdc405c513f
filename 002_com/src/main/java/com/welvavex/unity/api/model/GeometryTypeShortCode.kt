/*
 * Maps each geometry type short code to a fixed integer code.
 */
package com.welvavex.unity.api.model

enum class GeometryTypeShortCode (val code: Int){
    PNT(1),
    PYGN(2),
    LINE(3)
}
