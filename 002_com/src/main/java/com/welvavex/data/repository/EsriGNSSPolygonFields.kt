package com.welvavex.data.repository

/**
 * Class defining the default Esri GNSS location data fields for Polygon domain items.
 */
enum class EsriGNSSPolygonFields(val fieldName: String) {
    /**
     * This is a subset of EsriGNSSPointFields using identical field names. It has no per-fix
     * fields such as latitude or satellite count.
     */
    ESRI_POSITIONSOURCETYPE("ESRIGNSS_POSITIONSOURCETYPE"),
    ESRI_AVG_H_RMS("ESRIGNSS_AVG_H_RMS"),
    ESRI_AVG_V_RMS("ESRIGNSS_AVG_V_RMS"),
    ESRI_WORST_H_RMS("ESRIGNSS_WORST_H_RMS"),
    ESRI_WORST_V_RMS("ESRIGNSS_WORST_V_RMS"),
    ESRI_WORST_FIXTYPE("ESRIGNSS_WORST_FIXTYPE"),
    ESRI_MANUAL_LOCATIONS("ESRIGNSS_MANUAL_LOCATIONS"),
}
