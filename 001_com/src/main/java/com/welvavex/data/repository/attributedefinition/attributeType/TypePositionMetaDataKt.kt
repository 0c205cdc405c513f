/*
 * Holds the shared default display format for position metadata and the internal spatial
 * reference; JvmName sets the class name that Java callers see for them.
 */
@file:JvmName("TypePositionMetaDataKt")

package com.welvavex.data.repository.attributedefinition.attributeType

import com.esri.core.geometry.SpatialReference

/**
 * With this format, details false yields the five "b" rows, and details true yields all fourteen,
 * because no entry uses "s".
 */
val DEFAULT_FORMAT_FOR_POSITION_METADATA = "x;Longitude;b|" +
        "y;Latitude;b|" +
        "horizontalAccuracy;H. Acc.;b|" +
        "verticalAccuracy;V. Acc.;b|" +
        "fixType;Fix Type;d|" +
        "source;Source;d|" +
        "pdop;PDOP;d|" +
        "hdop;HDOP;d|" +
        "geoidHeight;Geoid H.;d|" +
        "geoidModel;Geoid Model;d|" +
        "hamsl;H. MSL;b|" +
        "hae;H. Ellips.;d|" +
        "satellites;Satellites;d|" +
        "dateTime;Date;d"

// Spatial reference used internally (WKID 4326).
val INTERNAL_SPATIAL_REFERENCE: SpatialReference = SpatialReference.create(4326)
