/*
 * Describes one chart: titles, paired x and y arrays read by matching index, and optional torque,
 * turn and bound values.
 */
package com.welvavex.wachs

data class ChartPlotModel(
    val title: String,
    val xAxisLabel: String,
    val yAxisLabel: String,
    val chartInputs: Pair<DoubleArray, DoubleArray>,
    var maxTorqueValue: Double? = null,
    var finalTorqueValue: Double? = null,
    var numberOfTurns: Number? = null,
    val turnBounds: Pair<Double?, Double?>? = null,
)
