/*
 * Converts a distance in metres to display text. The sign is set aside, then a metric or imperial
 * unit is chosen by comparing rounded sizes against fixed thresholds. formatNumber turns a
 * significant-figure count into decimal places, and the sign and optional unit suffix are added
 * back last.
 */
package com.welvavex.location

import com.welvavex.shared.resources.SharedRes
import com.welvavex.shared.resources.text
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
/**
 * Derived from METRES_TO_INCHES (39.37 / 12 = 3.2808333...), so feet and inches worked out from
 * the same metre value agree.
 */
const val METRES_TO_FEET = 3.2808333333333333
const val METRES_TO_INCHES = 39.37
/**
 * Also derived from 39.37 inches per metre: 39.37 / 63360 inches per mile.
 */
const val METRES_TO_MILES = 0.0006213699494949494
const val DECIMETRES_TO_INCHES = 3.937
const val CENTIMETRES_TO_INCHES = 0.3937
const val MILLIMETRES_TO_INCHES = 0.039369999999999995
const val KILOMETRES_TO_INCHES = 39370.0

/**
 * Each of these three is the amount of the named unit in one metre, e.g. 1 m is 0.001 km.
 */
const val YARD: Double = 1.09361
const val NAUTICAL_MILE: Double = 0.000539957
const val KILOMETER: Double = 0.001

// long/lat to distance conversions
// 1 decimal degree (dd) latitude is roughly 69.09 miles
const val DECIMAL_DEGREES_TO_MILES = 69.09
/**
 * Equals DECIMAL_DEGREES_TO_MILES times MILES_TO_INCHES: 69.09 × 63360 = 4377542.4.
 */
const val DECIMAL_DEGREES_TO_INCHES = 4.3775424E06

/**
 * Formats a distance as text in metric (cm, m, km) or imperial (in, ft, mi) units, choosing the
 * unit from the size of the distance.
 *
 * digitsOfPrecision is the number of significant figures to round to; -1 selects default
 * precision rules for each unit.
 */
fun getDistanceText(
    /** distance is in metres */
    distanceInMetres: Double,
    metricUnits: Boolean,
    /** 0 for integer values -1 for variable precision */
    digitsOfPrecision: Int,
    showUnits: Boolean,
    insertSpaces: Boolean): String {
  var distance = distanceInMetres
  var distanceString: String
  var distanceUnits: String
  // The code works on the absolute value so that log10 in formatNumber and the threshold checks
  // see a positive number; the minus sign is prepended at the end.
  val isNegative = distance < 0
  if (isNegative) {
    distance = -distance
  }
  if (metricUnits) {
    // -1 indicates variable precision with default precision rules
    val distanceInCentimeters = distance * METRES_TO_CENTIMETRES
    if (distance == 0.0) {
      // distance == 0 means distanceInCentimeters == 0 as well
      distanceUnits = text(SharedRes.strings.units_short_metre)
      val significantFigures = if (digitsOfPrecision == -1) 0 else digitsOfPrecision
      distanceString = formatNumber(distance, significantFigures)
    } else if (Math.rint(distance) >= KILOMETRES_TO_METRES) {
      distanceUnits = text(SharedRes.strings.units_short_kilometre)
      val distanceInKilometers = distance / KILOMETRES_TO_METRES
      val significantFigures = if (digitsOfPrecision == -1) 2 else digitsOfPrecision
      distanceString = formatNumber(distanceInKilometers, significantFigures)
    } else if (Math.rint(distanceInCentimeters) >= METRES_TO_CENTIMETRES) {
      distanceUnits = text(SharedRes.strings.units_short_metre)
      val significantFigures = if (digitsOfPrecision == -1) 2 else digitsOfPrecision
      distanceString = formatNumber(distance, significantFigures)
    } else {
      distanceUnits = text(SharedRes.strings.units_short_centimetre)
      val significantFigures = if (digitsOfPrecision == -1) {
        // With default precision, 10 cm and up gets two figures and 2 to 10 cm gets one, and both
        // give no decimals; under 2 cm gets two figures, so 1.4 cm keeps one decimal place.
        if (Math.rint(distanceInCentimeters) >= 10) {
          2
        } else if (Math.rint(distanceInCentimeters) >= 2) {
          1
        } else {
          2
        }
      } else {
        digitsOfPrecision
      }
      distanceString = formatNumber(distanceInCentimeters, significantFigures)
    }
  } else {
    val distanceInFeet = distance * METRES_TO_FEET
    val distanceInInches = distanceInFeet * FEET_TO_INCHES

    if (distanceInFeet == 0.0) {
      // distanceInFeet == distance == distanceInInches == 0 here
      distanceUnits = text(SharedRes.strings.units_short_foot)
      val significantFigures = if (digitsOfPrecision == -1) 0 else digitsOfPrecision
      distanceString = formatNumber(distanceInFeet, significantFigures)
    } else if (Math.rint(distanceInFeet) >= MILES_TO_FEET) {
      distanceUnits = text(SharedRes.strings.units_short_mile)
      val distanceInMiles = distance * METRES_TO_MILES
      val significantFigures = if (digitsOfPrecision == -1) 2 else digitsOfPrecision
      distanceString = formatNumber(distanceInMiles, significantFigures)
    } else if (Math.rint(distanceInInches) >= YARDS_TO_INCHES) {
      distanceUnits = text(SharedRes.strings.units_short_foot)
      val significantFigures = if (digitsOfPrecision == -1) 2 else digitsOfPrecision
      distanceString = formatNumber(distanceInFeet, significantFigures)
    } else {
      distanceUnits = text(SharedRes.strings.units_short_inch)
      val significantFigures = if (digitsOfPrecision == -1) if (Math.rint(distanceInInches) >= 10) 2 else if (Math.rint(distanceInInches) >= 2) 1 else 2 else digitsOfPrecision
      distanceString = formatNumber(distanceInInches, significantFigures)
    }
  }
  if (isNegative) distanceString = "-" + distanceString
  if (showUnits) {
    if (insertSpaces) distanceString += " "
    distanceString += distanceUnits
  }
  return distanceString
}

private fun formatNumber(value: Double, significantFigures: Int): String {
  // Counts integer digits, with a minimum of 1: 1234.0 gives floor(log10) = 3 and magnitude 4.
  // Values below 1, including 0 where log10 is -Infinity, clamp to 1.
  val magnitude = (1 + Math.max(0.0, floor(log10(value)).toInt().toDouble())).toInt()
  // The significant figures left after the integer digits become decimal places, never negative:
  // 1234.0 with 2 figures gets 0 decimals, and 1.5 with 2 gets 1.
  val decimalPlaces = Math.max(0.0, (significantFigures - magnitude).toDouble()).toInt()
  return value.toString(decimalPlaces)
}
