/*
 * Lists position source kinds, each tied to a fixed Short code.
 */
package com.welvavex.data.repository

enum class ESRI_SOURCE_TYPE(val value: Short) {
    Unknown(0),
    UserDefined(1),
    SystemLocationProvider(2),
    ExternalGNSS(3),
    NetworkLocationProvider(4),
    Snapped(5)
}
