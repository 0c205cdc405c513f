/*
 * Converts a distance in metres into display text. getDistanceText removes the sign, then picks
 * the largest unit that fits: kilometre, metre or centimetre for metric, and mile, foot or inch
 * for imperial. It formats the value through formatNumber, restores the sign and can append the
 * localized unit label. A digitsOfPrecision of -1 selects a default precision for each unit; any
 * other value is passed on as the significant-digit count.
 */
package com.welvavex.location

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
import java.lang.Math.rint
import kotlin.math.floor
import kotlin.math.log10
import unnamed.toString

const val FEET_TO_INCHES = 12.0
const val YARDS_TO_FEET = 3.0
const val YARDS_TO_INCHES = 36.0
const val MILES_TO_YARDS = 1760.0
const val MILES_TO_FEET = 5280.0
const val MILES_TO_INCHES = 63360.0
const val NAUTICAL_MILES_TO_FEET = 6080.0
const val NAUTICAL_MILES_TO_INCHES = 72960.0
const val METRES_TO_DECIMETRES = 10.0
const val METRES_TO_CENTIMETRES = 100.0
const val METRES_TO_MILLIMETRES = 1000.0
const val KILOMETRES_TO_METRES = 1000.0
const val METRES_TO_FEET = 3.2808333333333333
const val METRES_TO_INCHES = 39.3700
const val METRES_TO_MILES = 0.0006213699494949494
const val DECIMETRES_TO_INCHES = 3.9370
const val CENTIMETRES_TO_INCHES = 0.39370
const val MILLIMETRES_TO_INCHES = 0.039369999999999995
const val KILOMETRES_TO_INCHES = 39370.0
const val YARD = 1.09361
const val NAUTICAL_MILE = 0.000539957
const val KILOMETER = 1 / 1000.0   // kilometres in a metre
const val DECIMAL_DEGREES_TO_MILES = 69.09
const val DECIMAL_DEGREES_TO_INCHES = 4.3775424E6

fun getDistanceText(
    distanceInMetres: Double,
    metricUnits: Boolean,
    digitsOfPrecision: Int,
    showUnits: Boolean,
    insertSpaces: Boolean
): String {
    var distanceInMetres = distanceInMetres
    var distanceString = ""
    var distanceUnits = ""

    // The sign is removed so that unit selection compares magnitudes, and it is prefixed again
    // after formatting; -1500 m is shown as "-" followed by the kilometre text.
    val isNegative = distanceInMetres < 0
    if (isNegative) {
        distanceInMetres = -distanceInMetres
    }

    if (metricUnits) {
        // Calculate the distance in centimeters once metrics are being used.
        val distanceInCentimeters = distanceInMetres * METRES_TO_CENTIMETRES

        // A zero distance is shown in metres.
        if (distanceInMetres == 0.0) {
            distanceUnits = text(SharedRes.strings.units_short_metre)
            if (digitsOfPrecision == -1) {
                distanceString = formatNumber(distanceInMetres, 0)
            } else {
                distanceString = formatNumber(
                    distanceInMetres,
                    digitsOfPrecision
                )
            }
        } else if (rint(distanceInMetres) >= KILOMETRES_TO_METRES) {
            // If we have more than a thousand meters, we're in kilometers.
            distanceUnits = text(SharedRes.strings.units_short_kilometre)
            // The threshold test rounds with rint first, so 999.6 m already counts as kilometres.
            // It is shown as 0.9996 with two significant digits, which gives one decimal, because
            // values below 1 count as one integer digit.
            distanceInMetres /= KILOMETRES_TO_METRES
            if (digitsOfPrecision == -1) {
                distanceString = formatNumber(distanceInMetres, 2)
            } else {
                distanceString = formatNumber(
                    distanceInMetres,
                    digitsOfPrecision
                )
            }
        } else if (rint(distanceInCentimeters) >= METRES_TO_CENTIMETRES) {
            // If we have more than 100 cm, we're in meters.
            distanceUnits = text(SharedRes.strings.units_short_metre)
            if (digitsOfPrecision == -1) {
                distanceString = formatNumber(distanceInMetres, 2)
            } else {
                distanceString = formatNumber(
                    distanceInMetres,
                    digitsOfPrecision
                )
            }
        } else {
            // Otherwise we're in centimeters.
            distanceUnits = text(SharedRes.strings.units_short_centimetre)
            // The default is 2 significant digits, except for values that round to 2 through 9,
            // which get 1. So 1.5 cm keeps one decimal, while 5 cm and 15 cm keep none.
            if (digitsOfPrecision == -1) {
                var precision = 2
                if (rint(distanceInCentimeters) >= 10.0) {
                    precision = 2
                } else if (rint(distanceInCentimeters) >= 2.0) {
                    precision = 1
                }
                distanceString = formatNumber(
                    distanceInCentimeters,
                    precision
                )
            } else {
                distanceString = formatNumber(
                    distanceInCentimeters,
                    digitsOfPrecision
                )
            }
        }
    } else {
        // Calculate the distance in inches once imperial units are being used.
        val distanceInFeet = distanceInMetres * METRES_TO_FEET
        // The lower-unit tests use these derived values. A NaN distance fails every comparison and
        // ends in the inch branch, or in the centimetre branch for metric.
        var distanceInInches = distanceInFeet * FEET_TO_INCHES

        // A zero distance is shown in feet.
        if (distanceInFeet == 0.0) {
            distanceUnits = text(SharedRes.strings.units_short_foot)
            if (digitsOfPrecision == -1) {
                distanceString = formatNumber(distanceInFeet, 0)
            } else {
                distanceString = formatNumber(distanceInFeet, digitsOfPrecision)
            }
        } else if (rint(distanceInFeet) >= MILES_TO_FEET) {
            // If we have more than a mile 5280 feet, we're in miles.
            distanceUnits = text(SharedRes.strings.units_short_mile)
            // Miles are computed from metres directly, not from the foot value used for the
            // threshold. For example, 2000 m is about 6562 ft, which is above 5280, so it is shown
            // as 1.2427 mi formatted with one decimal.
            val distanceInMiles = distanceInMetres * METRES_TO_MILES
            if (digitsOfPrecision == -1) {
                distanceString = formatNumber(distanceInMiles, 2)
            } else {
                distanceString = formatNumber(distanceInMiles, digitsOfPrecision)
            }
        } else if (rint(distanceInInches) >= YARDS_TO_INCHES) {
            // If we have more than 36 inches, we're in feet.
            distanceUnits = text(SharedRes.strings.units_short_foot)
            if (digitsOfPrecision == -1) {
                distanceString = formatNumber(distanceInFeet, 2)
            } else {
                distanceString = formatNumber(distanceInFeet, digitsOfPrecision)
            }
        } else {
            // Otherwise we're in inches.
            distanceUnits = text(SharedRes.strings.units_short_inch)
            if (digitsOfPrecision == -1) {
                // This applies the same default-precision rule as the centimetre branch, measured
                // in inches.
                var precision = 2
                if (rint(distanceInInches) >= 10.0) {
                    precision = 2
                } else if (rint(distanceInInches) >= 2.0) {
                    precision = 1
                }
                distanceString = formatNumber(distanceInInches, precision)
            } else {
                distanceString = formatNumber(distanceInInches, digitsOfPrecision)
            }
        }
    }

    if (isNegative) {
        distanceString = "-$distanceString"
    }

    // When showUnits is false, the unit label is dropped and insertSpaces has no effect.
    if (showUnits) {
        if (insertSpaces) {
            distanceString += " "
        }
        distanceString += distanceUnits
    }
    return distanceString
}

/**
 * Formats a number by specifying the number of total digits to present
 */
private fun formatNumber(number: Double, sigDigits: Int): String {
    // The decimal count is sigDigits minus the number of integer digits, and values below 1 count
    // as one digit. For 1234.5 with 2 significant digits this gives -2, which is clamped to 0. For
    // zero, log10 is negative infinity, which converts to Int.MIN_VALUE, so zero also counts as
    // one digit.
    val roundDecimalsCount = (sigDigits - (1 + floor(log10(number)).toInt().coerceAtLeast(0)))
    return number.toString(roundDecimalsCount.coerceAtLeast(0))
}
