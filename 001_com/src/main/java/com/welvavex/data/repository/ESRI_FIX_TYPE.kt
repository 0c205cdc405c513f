/*
 * Position fix kinds, each carrying a Short code; no entry uses 3.
 */
package com.welvavex.data.repository

public enum class ESRI_FIX_TYPE(public val value: Short) {
    FixNotValid(0),
    GPS(1),
    DifferentialGPS(2),
    Fixed(4),
    Float(5)
}
